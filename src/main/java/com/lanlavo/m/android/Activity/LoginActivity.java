/*
 * Login screen. It fetches a captcha image, then posts the entered credentials on a background
 * task. It parses the XML reply into the LoginInfo held by Shared, and on success it finishes with
 * Result_LoginOk. The request sends the session value stored in LoginInfo as its Cookie, and the
 * cookies from the reply are saved back into LoginInfo. On failure the captcha field is cleared
 * and the server's error message is shown as a toast. When no network is available, the screen
 * shows a toast and finishes at once.
 */
package com.lanlavo.m.android.Activity;

import Common.HttpHelper;
import Common.Md5;
import Common.Shared;

import Login.DownloadValidCode;
import Login.LoginInfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lanlavo.m.android.R;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LoginActivity extends ActivityBase {

	public static final int Result_LoginOk = 1;
	public static final int Result_LoginFailed = 0;

	private EditText loginName;
	private EditText pwd;
	private EditText validCode;

	/**
	 * This is the instance returned by Shared, so values that the parser writes here are seen by
	 * other screens through Shared.getLogininfo.
	 */
	protected LoginInfo loginInfo = Shared.getLogininfo();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (!HttpHelper.checkNetworkIsAvailable(this)) {
			showInfo(getResources().getString(R.string.networkNotAvailable));
			this.finish();
		} else {
			// A user who is already logged in is sent on to the main page; the layout setup below
			// still runs.
			if (Shared.getLogininfo().isLogin()) {
				ActivityBase.gotoMainPage(this);
			}

			setContentView(R.layout.login);
			loginName = findViewById(R.id.txtLoginName);
			pwd = findViewById(R.id.txtPwd);
			validCode = findViewById(R.id.txtValidCode);

			showLoginPage();
		}
	}

	private void showLoginPage() {
		getValidCode();

		Button btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getValidCode();
			}
		});

		ImageButton btnLogin = findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// loginInfo keeps the lowercase MD5 hex of the password, while the plain text goes
				// URL-encoded in the POST body. The captcha and the login name travel in the query
				// string.
				String pwd_plain_text = pwd.getText().toString();
				LoginActivity.this.loginInfo.setPassword(Md5.ToMd5(pwd_plain_text)
						.toLowerCase());
				String loginUrl = "https://passport.studio.example/LoginXml?validCode="
						+ encodeParam(validCode.getText().toString())
						+ "&loginName="
						+ encodeParam(loginName.getText().toString());
				// Argument 0 is the URL and argument 1 is the form body; doInBackground reads them
				// by these positions.
				new AsyncLogin(LoginActivity.this).execute(loginUrl,
						"LoginPassWord=" + encodeParam(pwd_plain_text));
			}
		});
	}

	// 对查询参数进行URL编码
	private static String encodeParam(String value) {
		try {
			// Form encoding keeps a value from splitting the query: a space becomes "+" and "a&b"
			// becomes "a%26b". UTF-8 is a charset that every Java platform must support.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	protected void loginSuccess() {
		// 如果登录成功，直接关闭自己。
		this.setResult(Result_LoginOk);
		this.finish();
	}

	private void loginFailed() {

	}

	/**
	 * Builds a SAX handler for a root element. When a listed child's end tag is read, its text is
	 * copied into loginInfo. Elements that are not listed are ignored, and listed ones that are
	 * missing from the reply leave their earlier values in place.
	 */
	private RootElement getRootElement() {
		RootElement rootElement = new RootElement("root");

		Element resultElement = rootElement.getChild("result");

		resultElement
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String result) {
						LoginActivity.this.loginInfo.setResult(result);
					}
				});
		Element errorMessageElement = rootElement.getChild("errorMessage");
		errorMessageElement
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String errorMessage) {
						LoginActivity.this.loginInfo
								.setErrorMessage(errorMessage);
					}
				});
		Element userIDElement = rootElement.getChild("userID");
		userIDElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String userID) {
				// Empty or missing text is stored as 0. Non-numeric text throws
				// NumberFormatException, which the catch in onPostExecute shows as a toast.
				if (userID != null && !userID.equals(""))
					LoginActivity.this.loginInfo.setUserID(Long
							.parseLong(userID));
				else
					LoginActivity.this.loginInfo.setUserID(0L);
			}
		});
		Element loginNameElement = rootElement.getChild("loginName");
		loginNameElement
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String loginName) {
						LoginActivity.this.loginInfo.setLoginName(loginName);
					}
				});
		Element userEmailElement = rootElement.getChild("userEmail");
		userEmailElement
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String userEmail) {
						LoginActivity.this.loginInfo.setUserEmail(userEmail);
					}
				});
		Element nickNameElement = rootElement.getChild("nickName");
		nickNameElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String nickName) {
				LoginActivity.this.loginInfo.setNickName(nickName);
			}
		});

		return rootElement;
	}

	private void getValidCode() {

		String path = "https://passport.studio.example/GetValidataImgBySize?width=62&height=33";

		// The captcha download receives the shared loginInfo and the root content view.
		new DownloadValidCode(this, this.loginInfo, findViewById(android.R.id.content))
				.execute(path);
	}

	public interface OnLoginSucceed {
		void onLoginSucceed();
	}

	public void showInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	public class AsyncLogin extends AsyncTask<String, Void, String> {

		private ProgressDialog mDialog;

		public AsyncLogin(Context context) {
			// The dialog is shown in the constructor, so it appears before the request starts.
			// Every path through onPostExecute dismisses it.
			mDialog = new ProgressDialog(context, 0);
			mDialog.setCancelable(false);
			mDialog.setMessage("正在登录，请稍候...");
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... loginUrl) {

			String content = null;
			try {
				HttpURLConnection conn = HttpHelper.getConn(loginUrl[0]);

				conn.setRequestProperty("Cookie",
						LoginActivity.this.loginInfo.getSession_Value());
				HttpHelper.post(conn, loginUrl[1]);
				content = HttpHelper.getContent(conn);
				String cookieStr = HttpHelper.getCookieString(conn)
						+ "path=/; domain=.studio.example;";
				LoginActivity.this.loginInfo.setCookie_value(cookieStr);
			} catch (Exception ex) {
				content = null;
			}
			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 请求失败时没有可解析的内容
			if (result == null) {
				LoginActivity.this.showInfo(getResources().getString(
						R.string.networkNotAvailable));
				mDialog.dismiss();
				return;
			}
			StringReader sr = new StringReader(result);
			InputSource is = new InputSource(sr);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				reader.setContentHandler(LoginActivity.this.getRootElement()
						.getContentHandler());
				reader.parse(is);

				// The result text comes from the result element, and "success" is matched in any
				// letter case.
				if (LoginActivity.this.loginInfo.getResult().equalsIgnoreCase(
						"success")) {
					mDialog.dismiss();
					LoginActivity.this.loginSuccess();
				} else {
					// On failure the captcha input is emptied, and the errorMessage text from the
					// reply is shown.
					LoginActivity.this.validCode.setText("");
					LoginActivity.this.showInfo(LoginActivity.this.loginInfo
							.getErrorMessage());
					LoginActivity.this.loginFailed();
					mDialog.dismiss();
				}
			} catch (Exception ex) {
				LoginActivity.this.showInfo(ex.getMessage());
				mDialog.dismiss();
			}
		}
	}
}
