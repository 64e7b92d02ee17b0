/*
 * Supplies the gallery's image views from a list of AdXmlItem set through setmPics. Each view
 * shows a loading drawable until a shared AsyncImageLoader delivers the picture. JumpTo opens an
 * item's link through HttpHelper.
 */
package Index;

import Common.AsyncImageLoader;
import Common.HttpHelper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanlavo.m.android.R;

import java.util.HashMap;
import java.util.List;

public class IndexGalleryAdapter extends BaseAdapter{

	private Context mContext; 
	/**
	 * Static, so every adapter instance shares one image loader.
	 */
	private static final AsyncImageLoader mAsyncImageLoader = new AsyncImageLoader();
	private List<AdXmlItem> mPics;
		
	private HashMap<String, ImageView> mLoadedImg;
	
	public IndexGalleryAdapter(Context c){
		mContext = c;
		if (mLoadedImg == null)
			mLoadedImg = new HashMap<String, ImageView>();
	}
	
	/**
	 * setmPics must be called before the gallery queries the adapter. While mPics is unset, this
	 * method, getItem and getView throw NullPointerException.
	 */
	public int getCount() {
		return getmPics().size();
	}

	@Override
	public Object getItem(int pos) {
		return getmPics().get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String imageUrl = getmPics().get(position).getImgUrl();
		final ImageView iv = new ImageView(mContext);
		iv.setImageResource(R.drawable.loading);
		iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		iv.setScaleType(ImageView.ScaleType.CENTER);
		
		mAsyncImageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback(){

			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// On delivery, the placeholder's centered scaling is replaced by FIT_XY, which
				// stretches the picture to fill the gallery cell.
				iv.setImageDrawable(imageDrawable);
				iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}});
		
		return iv;
	}

	public final class ViewHolder {
		public ImageView image;
	}

	public List<AdXmlItem> getmPics() {
		return mPics;
	}

	public void setmPics(List<AdXmlItem> mPics) {
		this.mPics = mPics;
	}
	
	public void JumpTo(int position){
		// The position indexes mPics directly, so it must be a valid index into that list.
		final String linkTo = getmPics().get(position).getLinkTo();
		HttpHelper.LoadUrl(mContext, linkTo);
	}
}
