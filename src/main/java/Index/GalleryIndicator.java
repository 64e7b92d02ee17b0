/*
 * Draws one dot per gallery page inside a given LinearLayout and highlights the current page.
 */
package Index;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlavo.m.android.R;

public class GalleryIndicator {
	private final int normalRId = R.drawable.indicator_normal;
	private final int focusRid = R.drawable.indicator_current;
	private ImageView[] indicatorImgs;
	private Context mContext;
	private int mCount;
	private ImageView mLast;
	private ImageView mCurrent;

	/**
	 * Adds count image views, each with a 10-pixel left margin and each showing the normal
	 * drawable. None is highlighted until Change is first called.
	 */
	public GalleryIndicator(Context context, int count, LinearLayout innerLinearLayout) {
		mCount = count;
		mContext = context;
		indicatorImgs = new ImageView[count];
		for (int i = 0; i < indicatorImgs.length; i++) {
			ImageView img = new ImageView(mContext);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p.setMargins(10, 0, 0, 0);
			img.setImageResource(normalRId);
			img.setLayoutParams(p);
			indicatorImgs[i] = img;
			innerLinearLayout.addView(img);
		}
	}

	/**
	 * Resets the previously highlighted dot before marking the new one, so only one dot shows
	 * focus at a time. The position must lie between 0 and count - 1.
	 */
	public void Change(int position) {
		if (mLast != null) {
			mLast.setImageResource(normalRId);
		}
		mCurrent = indicatorImgs[position];
		mCurrent.setImageResource(focusRid);
		mLast = mCurrent;
	}

	public int getCount() {
		return mCount;
	}
}
