/*
 * Builds a popup login form over a parent view and runs the login round trip. show() opens it and
 * starts a code-image download, which also stores a session cookie in the shared LoginInfo. The
 * login button stores the MD5 of the password in LoginInfo and runs AsyncLogin. AsyncLogin posts
 * the typed password along with that cookie, keeps any returned cookies and parses the XML reply
 * into LoginInfo. A "success" result closes the popup and notifies the optional OnLoginSuccess
 * listener; any other result shows the server's message and fetches a fresh code image.
 */
package Login;

import Common.HttpHelper;
import Common.Md5;
import Common.Shared;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.lanlavo.m.android.Activity.ActivityBase;
import com.lanlavo.m.android.R;

import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoginPopupWindow {
	public interface OnLoginSuccess {
		void onLoginSuccess();
	}
	
	

	private Context mContext;
	private View mParent;
	private View mLoginView;
	private PopupWindow mWindow;
	private EditText loginName, pwd, validCode;
	/**
	 * The same object is handed to DownloadValidCode, so the session cookie it stores is the one
	 * AsyncLogin sends.
	 */
	protected LoginInfo loginInfo = Shared.getLogininfo();
	private OnLoginSuccess onLoginSuccess;
	
	public LoginPopupWindow(Context context, View parent) {
		super();
		this.mContext = context;
		this.mParent = parent;
		if (mWindow == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLoginView = inflater.inflate(R.layout.login, null);
			loginName = mLoginView.findViewById(R.id.txtLoginName);
			pwd = mLoginView.findViewById(R.id.txtPwd);
			validCode = mLoginView.findViewById(R.id.txtValidCode);
			Button btnRefresh = mLoginView
					.findViewById(R.id.btnRefresh);
			btnRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getValidCode();
				}
			});
			ImageButton btnLogin = mLoginView.findViewById(R.id.btnLogin);
			btnLogin.setClickable(true);
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String password = pwd.getText().toString();
					// Lowercase hex MD5 of the typed password; AsyncSignin later posts this stored
					// value as its password field.
					loginInfo.setPassword(Md5.ToMd5(password).toLowerCase());
					// The code and login name travel in the query string, encoded with Uri.encode;
					// the password goes in the POST body.
					String loginUrl = "https://sso.gamesite.example/LoginXml?validCode="
							+ Uri.encode(validCode.getText().toString())
							+ "&loginName="
							+ Uri.encode(loginName.getText().toString());
					AsyncLogin al = new AsyncLogin(mContext);
					// Argument 0 is the URL and argument 1 is the form body, matching what
					// doInBackground reads.
					al.execute(loginUrl, "LoginPassWord=" + Uri.encode(password));
				}
			});
			Button btnClose = mLoginView
					.findViewById(R.id.btnLoginClose);
			btnClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mWindow.dismiss();
				}
			});

			mWindow = new PopupWindow(mContext);
			mWindow.setBackgroundDrawable(new BitmapDrawable());
			mWindow.setContentView(mLoginView);
			// Sizes are taken from the parent now, so the parent must already be laid out; before
			// layout both are 0.
			mWindow.setWidth(mParent.getWidth());
			mWindow.setHeight(mParent.getHeight());

			mWindow.setFocusable(true);
			mWindow.setOutsideTouchable(false);
			mWindow.update();
		}

	}

	public void show() {
		mWindow.showAtLocation(mParent, Gravity.CENTER, 0, 0);
		// Each show fetches a new image and with it a new session cookie.
		getValidCode();
	}

	private void getValidCode() {
		String path = "https://sso.gamesite.example/GetValidataImgBySize?width=62&height=33";
		new DownloadValidCode(mContext,loginInfo,mLoginView).execute(path);
	}

	protected void loginSuccess() {
		mWindow.dismiss();
		ActivityBase.showInfo(mContext,"登录成功");
		if(onLoginSuccess!=null){
			onLoginSuccess.onLoginSuccess();
		}
	}

	public void setOnLoginSuccess(OnLoginSuccess onLoginSuccess) {
		this.onLoginSuccess = onLoginSuccess;
	}

	/**
	 * Reloading the code image must run on the UI thread, because the DownloadValidCode
	 * constructor changes view visibility.
	 */
	final Runnable mGetValidCodeResults = new Runnable() {
		@Override
		public void run() {
			getValidCode();
		}
	};
	/**
	 * Bound to the thread that constructs the popup, so posted runnables run there.
	 */
	final Handler reGetValidCodeHandler=new Handler();

	public void loginFailed() {
		Thread t=new Thread(){
			

			@Override
			public void run() {
				// The worker thread only posts; the actual reload happens on the handler's thread.
				reGetValidCodeHandler.post(mGetValidCodeResults);
			}
		};
		t.start();
	}

	public class AsyncLogin extends AsyncTask<String, Void, String> {
		private ProgressDialog mDialog;

		public AsyncLogin(Context context) {
			super();
			mDialog = new ProgressDialog(context, 0);
			mDialog.setCancelable(false);
			mDialog.setMessage("正在登录，请稍候...");
			// The later call wins, so the dialog can be cancelled with back while the request
			// keeps running.
			mDialog.setCancelable(true);
			// Shown from the constructor, before execute is called.
			mDialog.show();

		}

		@Override
		protected String doInBackground(String... loginUrl) {
			String content=null;
			try{
			HttpURLConnection conn= HttpHelper.getConn(loginUrl[0]);
			conn.setRequestProperty("User-Agent", "ZyAndroid");
			// Sends the session cookie from the code download so the server can check the typed
			// code against it.
			conn.setRequestProperty("Cookie", loginInfo.getSession_Value());
			HttpHelper.post(conn, loginUrl[1]);
			content=HttpHelper.getContent(conn);
			String cookieStr = HttpHelper.getCookieString(conn);
			if (cookieStr != null&&cookieStr.length()>0){
				// Path and domain attributes are appended before storing; AsyncSignin sends the
				// stored value as its Cookie header.
				cookieStr+="path=/; domain=.gamesite.example;";
				loginInfo.setCookie_value(cookieStr);
			}
			}catch(Exception e){
				Log.e("AysncLogin", e.toString());
			}
			// Null if any step throws, including a null connection, which surfaces as an exception
			// here.
			return content;
		}

		private RootElement getRootElement() {

			// Each named child of root writes its text into LoginInfo when the element ends.
			// Elements missing from a reply leave earlier values in LoginInfo untouched.
			RootElement rootElement = new RootElement("root");
			Element resultElement = rootElement.getChild("result");
			resultElement
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String result) {
							loginInfo.setResult(result);
						}
					});

			Element errorMessageElement = rootElement.getChild("errorMessage");
			errorMessageElement
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String errorMessage) {
							loginInfo.setErrorMessage(errorMessage);
						}
					});
			Element userIDElement = rootElement.getChild("userID");
			userIDElement.setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String userID) {
					// Empty text maps to 0. Non-numeric text throws out of the parse and is shown
					// as an error in onPostExecute.
					if(userID!=null&&userID.length()>0)
						loginInfo.setUserID(Long.parseLong(userID));
					else
						loginInfo.setUserID(0L);
				}
			});
			Element loginNameElement = rootElement.getChild("loginName");
			loginNameElement
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String loginName) {
							loginInfo.setLoginName(loginName);
						}
					});
			Element userEmailElement = rootElement.getChild("userEmail");
			userEmailElement
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String userEmail) {
							loginInfo.setUserEmail(userEmail);
						}
					});
			Element nickNameElement = rootElement.getChild("nickName");
			nickNameElement
					.setEndTextElementListener(new EndTextElementListener() {

						@Override
						public void end(String nickName) {
							loginInfo.setNickName(nickName);
						}
					});
			return rootElement;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// no response body (request failed)
			if (result == null) {
				// With no body the dialog simply closes, and the popup stays open without a
				// message.
				mDialog.dismiss();
				return;
			}
			StringReader sr = new StringReader(result);
			InputSource is = new InputSource(sr);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				reader.setContentHandler(getRootElement().getContentHandler());
				reader.parse(is);
				// The comparison ignores case, so "SUCCESS" also counts as a successful login.
				if (loginInfo.getResult().equalsIgnoreCase("success")) {
					mDialog.dismiss();
					loginSuccess();
				} else {
					ActivityBase.showInfo(mContext, loginInfo.getErrorMessage());
					mDialog.dismiss();
					// Failure triggers a new code image, since the old code is not reused.
					loginFailed();
				}
			} catch (Exception e) {
				ActivityBase.showInfo(mContext,e.getMessage());
				mDialog.dismiss();
			}
		}

	}

}
