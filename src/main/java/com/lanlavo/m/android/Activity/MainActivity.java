/*
 * Shows web pages in one WebView inside a custom-title window, with bottom buttons that load fixed
 * pages and a title bar holding refresh and login/logout buttons. onCreate builds the views, then
 * loads the "url" extra from the starting intent and keeps its "title" and "mode" extras in mTitle
 * and mMode. Pages can ask for a login through a JavaScript object named "app"; showLoginWindow
 * acts at once for a logged-in user, or opens a login popup and acts after success. The login
 * cookie is written for each page as it starts loading, and the back key walks the WebView history
 * before finishing the activity.
 */
package com.lanlavo.m.android.Activity;

import Common.Shared;

import Login.LoginPopupWindow;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanlavo.m.android.R;

public class MainActivity extends ActivityBase {

	/**
	 * The single page view; loads go through changeWebViewUrl so the user agent is set before each
	 * one.
	 */
	private WebView web;
	
	/**
	 * Title of the current page; the logout button compares it with the sign-in and forum strings
	 * to choose which login flow to start again.
	 */
	private String mTitle;

	/**
	 * Mode_WebView when the intent has no "mode" extra; in Mode_NewsDetails the refresh button
	 * does nothing.
	 */
	private int mMode;

	public static final int Mode_WebView = 1;
	public static final int Mode_NewsDetails = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, and the custom title layout
		// can only be applied after the content is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// The web view is configured before the intent URL is loaded, so the clients and the
		// JavaScript bridge apply to the first page too.
		initWebView();
		initButton();
		initTitle();

		String url = getIntent().getStringExtra("url");
		mTitle = getIntent().getStringExtra("title");
		mMode = getIntent().getIntExtra("mode", Mode_WebView);

		setTitle(mTitle);

		if (web != null) {
			changeWebViewUrl(url);
		}
	}

	/**
	 * Called from onCreate and again after a popup login, so the text of the login/logout button
	 * matches the current state; each call replaces the listeners instead of adding more.
	 */
	private void initTitle() {
		ImageButton refreshBtn = findViewById(R.id.title_btn_refresh);
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mMode != Mode_NewsDetails && web != null) {
					web.reload();
				}
			}
		});

		Button logoutBtn = findViewById(R.id.title_logout);
		if (Shared.getLogininfo().isLogin()) {
			logoutBtn.setText(getResources().getString(R.string.logout));
		} else {
			logoutBtn.setText(getResources().getString(R.string.login));
		}
		logoutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button logs out without checking the current state and always shows the
				// login label afterwards; on the sign-in or forum page it then asks for a login
				// again through showLoginWindow.
				Shared.cleanLoginInfo();
				Button b = (Button) v;
				b.setText(getResources().getString(R.string.login));

				if (getResources().getString(R.string.signin)
						.equalsIgnoreCase(mTitle)) {
					showLoginWindow(MainActivity.RequestCode_Login_Signin, "");
				}

				if (getResources().getString(R.string.bbs)
						.equalsIgnoreCase(mTitle)) {
					// The forum passes its current page URL, so the same page is loaded again once
					// the login succeeds.
					showLoginWindow(MainActivity.RequestCode_Login_BBS, web
							.getUrl());
				}
			}
		});
	}

	/**
	 * The index button swaps this activity for IndexActivity; the other buttons load fixed URLs in
	 * place through the three-argument overload, which never requires a login.
	 */
	private void initButton() {
		// 首页按钮
		ImageButton btnIndex = findViewById(R.id.btn_main_index);
		btnIndex.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ActivityBase.changeActivity(MainActivity.this,
						IndexActivity.class);
				// Finishing here means the back key in IndexActivity does not return to this page.
				MainActivity.this.finish();
			}
		});
		
		// 微博
		initButton(R.id.btn_main_miniblog, "http://m.portal.example/qqsm/QQSMApp/MiniblogList",
				"官方微博");
		// 论坛
		initButton(R.id.btn_main_bbs,
				"http://bbs.portal.example/mobile/showforum-4.aspx?from=mobile_android",
				getResources().getString(R.string.bbs));
		
		// 活动日历
		initButton(R.id.btn_main_event, "http://m.portal.example/qqsm/QQSMApp/WeekDailyEvent",
				"活动日历");
		// 签到
		initButton(R.id.btn_main_signin,
				"http://cdn1.portal.example/qqsm/events/app/qd.html",
				getResources().getString(R.string.signin));

	}

	/**
	 * JavaScript must be on both for the pages and for the "app" bridge below.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		web = findViewById(R.id.webView);
		web.getSettings().setJavaScriptEnabled(true);

		web.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				SetProgress(newProgress);
			}
		});

		web.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error replaces the page with a bundled asset page, loaded through the
				// same path as other pages.
				MainActivity.this.changeWebViewUrl(
						"file:///android_asset/error_networkNotAvailable.html");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Because the cookie is set as each page starts, a login or logout takes effect on
				// the next navigation.
				setWebViewCookie(url);

			}

		});

		// Pages call app.login(requestCode, returnUrl) with RequestCode_Login_Signin (1) or
		// RequestCode_Login_BBS (2); any other code matches neither case in showLoginWindow.
		web.addJavascriptInterface(new Object() {
			// 页面在WebView的线程上调用，登录窗口要在UI线程上打开
			@JavascriptInterface
			public void login(final int requestCode, final String returnUrl) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showLoginWindow(requestCode, returnUrl);
					}
				});
			}
		}, "app");
	}

	/**
	 * For a logged-in user the action runs at once: the forum loads returnUrl, and sign-in shows
	 * the sign-in view anchored on the web view. Otherwise a login popup opens, and after success
	 * the same switch runs and initTitle refreshes the button label.
	 */
	protected void showLoginWindow(final int requestCode, final String returnUrl) {
		if (Shared.getLogininfo().isLogin()) {
			switch (requestCode) {
			case RequestCode_Login_BBS: {
				changeWebViewUrl(returnUrl);
				break;
			}
			case RequestCode_Login_Signin: {
				ActivityBase.showSignin(MainActivity.this,
						findViewById(R.id.webView));
				break;
			}
			}
		} else {
			LoginPopupWindow lpw = new LoginPopupWindow(MainActivity.this, web);
			lpw.setOnLoginSuccess(new LoginPopupWindow.OnLoginSuccess() {

				@Override
				public void onLoginSuccess() {
					// View.post runs the action on the UI thread, whichever thread reports the
					// success.
					web.post(new Runnable() {

						@Override
						public void run() {
							switch (requestCode) {
							case RequestCode_Login_BBS: {
								changeWebViewUrl(returnUrl);
								break;
							}
							case RequestCode_Login_Signin: {
								ActivityBase.showSignin(MainActivity.this,
										findViewById(R.id.webView));
								break;
							}
							}
							initTitle();
						}
					});
				}
			});
			lpw.show();

		}
	}

	private void changeWebViewUrl(String url) {
		// The update download sends the same user agent string, so pages and package downloads
		// identify themselves the same way.
		web.getSettings().setUserAgentString("ZyAndroid");
		web.loadUrl(url);
	}

	/**
	 * Takes the chrome client's 0 to 100 progress: 40 shows the bar at 40, and 100 hides it while
	 * INVISIBLE keeps its space in the title.
	 */
	protected void SetProgress(int newProgress) {
		ProgressBar pBar = findViewById(R.id.title_progress);
		if (newProgress == 100) {// 当进度完成后，隐藏
			pBar.setVisibility(View.INVISIBLE);
		} else {// 显示，同时刷新进度数值
			pBar.setVisibility(View.VISIBLE);
			pBar.setProgress(newProgress);
		}
	}

	private void initButton(int buttonId, final String url,
			final String titleName) {
		initButton(buttonId, url, false, titleName);
	}

	/**
	 * A click sets the title and mTitle first. It then opens the login page when needLogin is set
	 * and no one is logged in; otherwise it loads url if URLUtil.isNetworkUrl accepts it (http or
	 * https) and shows an error toast if not.
	 */
	private void initButton(int buttonId, final String url,
			final boolean needLogin, final String titleName) {
		ImageButton btn = findViewById(buttonId);
		final MainActivity activity = this;
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTitle(titleName);
				mTitle = titleName;

				if (needLogin && !Shared.getLogininfo().isLogin()) {
					ActivityBase.showLoginPage(activity);
				} else {
					if (android.webkit.URLUtil.isNetworkUrl(url)) {
						changeWebViewUrl(url);
					} else {
						Toast.makeText(activity, "对不起， 您输入的网址有错误。",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * When logged out, all cookies are cleared first; the stored login cookie value is then set
	 * for the page URL in both cases and synced. Exceptions are only logged, so a cookie failure
	 * does not stop the page load.
	 */
	private void setWebViewCookie(String url) {
		try {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			if (Shared.getLogininfo().isLogin() == false) {
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
			}
			cookieManager.setCookie(url, Shared.getLogininfo()
					.getCookie_value());
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
			Log.d("LinkButton", e.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (web.canGoBack()) {
				web.goBack();
				returnValue = true;
			} else {
				finish();
			}
		}
		return returnValue;
	}

	/**
	 * Request codes shared by the JavaScript bridge, the title button and the switches in
	 * showLoginWindow.
	 */
	public static final int RequestCode_Login_Signin = 1;
	public static final int RequestCode_Login_BBS = 2;
}
