/*
 * Downloads a verification-code image on a worker thread and shows it in the login view. The
 * constructor hides the image and shows the progress bar right away. doInBackground loads the
 * bytes from the URL passed as the first argument into datas and returns the Set-Cookie header.
 * onPostExecute stores that header as the session value in LoginInfo, then posts a runnable to the
 * parent view that swaps the bar for the decoded image. datas is written on the worker thread and
 * read later on the UI thread.
 */
package Login;

import Common.HttpHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanlavo.m.android.R;

import java.net.HttpURLConnection;

public class DownloadValidCode extends AsyncTask<String, Integer, String> {
@Override
	protected String doInBackground(String... path) {
		// Stays null if the connection is null or any step throws, which onPostExecute treats as
		// failure.
		String sessionValue=null;
		try{
		// Cleared first so a download that fails before the body is read leaves no bytes to
		// decode.
		datas=null;
		HttpURLConnection conn=HttpHelper.getConn(path[0]);
		if(conn!=null){
		conn.setRequestProperty("User-Agent","ZyAndroid");
		datas=HttpHelper.getByte(conn.getInputStream());
		// This cookie ties the code image to a server session; LoginPopupWindow sends it back as
		// the Cookie header when logging in.
		sessionValue=conn.getHeaderField("Set-Cookie");
		}
		}
		catch(Exception e){
			Log.e("DownloadValidCode", e.toString());
		}
		return sessionValue;
	}
@Override 
protected void onPostExecute(String result){
	if(result ==null){ 
		Log.e("DownloadValidCode","获取验证码失败");
	}
	else {
		// The session is stored even when no image bytes arrived; in that case the progress bar
		// stays visible.
		_loginInfo.setSession_Value(result);
		try{
			if(datas != null && datas.length > 0 && getVCodeImg()!=null){
			mParent.post(new Runnable()
			{

				@Override
				public void run() {
					showVImg();
					Bitmap bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
					getVCodeImg().setImageBitmap(bitmap);
				}
			});
			}
		}
		catch(Exception e){
			Log.d("DownloadValidCode", e.getMessage());
		}
		super.onPostExecute(result);
	}
}

private byte[] datas;
private LoginInfo _loginInfo;
private View  mParent;
public DownloadValidCode(Context context,LoginInfo loginInfo,View parent) {
	super();
	_loginInfo=loginInfo;
	mParent=parent;
	// Touches views, so the task must be constructed on the thread that owns mParent.
	hideVImg();
}
private void hideVImg(){
	getVCodeImg().setVisibility(View.GONE);
	getVCodeLoginBar().setVisibility(View.VISIBLE);
}
private void showVImg(){
	getVCodeImg().setVisibility(View.VISIBLE);
	getVCodeLoginBar().setVisibility(View.GONE);
}

private ProgressBar getVCodeLoginBar(){
	return mParent.findViewById(R.id.pb_login);
}

private ImageView getVCodeImg(){
	return mParent.findViewById(R.id.vImg);
}

}
