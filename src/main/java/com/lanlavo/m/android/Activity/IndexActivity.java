/*
 * Home screen. On creation it shows a splash on the first creation in the process, checks the
 * network, runs a silent update check, and wires four image buttons to open MainActivity in web
 * view mode with a page and a title. It also loads an update web page, an ad gallery with dot
 * indicators and a sliding news ticker. The splash is hidden once the update page reaches full
 * progress, on any touch, or at once on later creations. The loaders are static and are shared
 * across instances, and the exit flag from Shared is reset here when the screen is destroyed.
 */
package com.lanlavo.m.android.Activity;

import Common.AsyncAdXmlLoader;
import Common.AsyncImageLoader;
import Common.Config;
import Common.HttpHelper;
import Common.Shared;

import Index.AdXml;
import Index.GalleryIndicator;
import Index.IndexGallery;
import Index.IndexGalleryAdapter;
import Index.IndexNews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanlavo.m.android.R;

public class IndexActivity extends ActivityBase implements ViewSwitcher.ViewFactory {

	public static AsyncImageLoader mAsyncImageLoader = new AsyncImageLoader();

	private TextView versionTxt;
	private LinearLayout index_splashLayout;

	private IndexGallery mGallery;
	private IndexGalleryAdapter galleryAdapter;
	private GalleryIndicator galleryIndicator;
	private IndexNews mIndexNews;
	private static boolean isFirst = true;
	/**
	 * Static, so one loader serves every instance; the constructor creates it only when none
	 * exists yet.
	 */
	private static AsyncAdXmlLoader adLoader;

	public IndexActivity() {
		if (adLoader == null) {
			adLoader = new AsyncAdXmlLoader();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index);

		versionTxt = findViewById(R.id.index_version);
		index_splashLayout = findViewById(R.id.index_splashLayout);
		// isFirst is static, so the splash shows once per process until onResume resets the flag
		// after an exit.
		if (IndexActivity.isFirst) {
			showSplashScreen();
			IndexActivity.isFirst = false;
		} else {
			hideSplashScreen();
		}

		checkNetwork();
		checkUpdate(true);
		
		// 初始化各按钮
		InitButton();
		
		// 初始化更新页面
		InitUpdatePage();
		
		loadGallery(); // 加载图片gallery
		initIndexNews(); // 加载快讯
	}

	private void InitUpdatePage() { // 初始化更新页面
		// The current time in milliseconds is appended as a query value, so each load requests a
		// different URL.
		String url = "http://cdn1.studio.example/qqsm/events/app/update.html?r="
				+ System.currentTimeMillis();

		WebView updatePageWeb = findViewById(R.id.index_upatePageWebView);
		updatePageWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		updatePageWeb.loadUrl(url);
		updatePageWeb.setWebChromeClient(new WebChromeClient() { 
			public void onProgressChanged(WebView view, int newProgress) {
				// Hiding on 100 percent keeps the splash up until the page has loaded, unless a
				// touch hides it first. Hiding twice is harmless.
				if (newProgress == 100) {
					hideSplashScreen();
				}
			}
		});
	}

	private void initIndexNews() {
		TextSwitcher newsSwitcher = findViewById(R.id.index_newsSwitcher);

		// setFactory makes the switcher build its child views through makeView below, so it must
		// run before any text is set.
		newsSwitcher.setFactory(this);

		Animation in = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_in_left);
		Animation out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		newsSwitcher.setInAnimation(in);
		newsSwitcher.setOutAnimation(out);

		mIndexNews = new IndexNews(this, "http://cdn1.studio.example/qqsm/events/app/news.xml?r=1",
				newsSwitcher);
	}

	private void checkNetwork() {
		if (!HttpHelper.checkNetworkIsAvailable(this)) { // 如果网络不可用
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("系统消息");
			dialog.setMessage(getResources().getString(
					R.string.networkNotAvailable));
			dialog.setCancelable(false);
			// The dialog cannot be cancelled, and its single button finishes the screen, so
			// without a network the user can only leave.
			dialog.setButton("退出",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							IndexActivity.this.finish();
						}
					});
			dialog.show();
		}
	}

	private void loadGallery() {
		// The callback runs once the ad XML arrives. The indicator gets one dot per ad item. The
		// adapter is created once and reused, and only its picture list is replaced on later
		// loads.
		adLoader.getXml(
				"http://cdn1.studio.example/qqsm/events/app/app_scroll.xml",
				new AsyncAdXmlLoader.XmlCallback() {
					@Override
					public void xmlLoaded(AdXml adXml, String url) {
						LinearLayout indicatorContainer = IndexActivity.this
								.findViewById(R.id.index_middle); // 三个点点点

						galleryIndicator = new GalleryIndicator(
								IndexActivity.this, adXml.getItems().size(),
								indicatorContainer);
						if (galleryAdapter == null)
							galleryAdapter = new IndexGalleryAdapter(
									IndexActivity.this);
						galleryAdapter.setmPics(adXml.getItems());

						mGallery = IndexActivity.this
								.findViewById(R.id.IndexGallery);
						mGallery.setAdapter(galleryAdapter);

						mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {
								// A tap hands its position to the adapter. A selection change
								// below moves the indicator to the same position, so dot and
								// picture stay in step.
								galleryAdapter.JumpTo(position);
							}
						});

						mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View v, int position, long id) {
								galleryIndicator.Change(position);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					}
				});
	}

	private void showSplashScreen() {
		versionTxt.setVisibility(View.VISIBLE);
		versionTxt.setText(Config.getVerName(this));

		index_splashLayout.setVisibility(View.VISIBLE);
	}

	private void hideSplashScreen() {
		versionTxt.setVisibility(View.GONE);
		index_splashLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the finger-down action hides the splash. Returning true consumes every touch event
		// that reaches the activity.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideSplashScreen();
		}
		return true;
	}

	private void InitButton() {
		initMainButton(R.id.btn_index_miniblog,
				"http://m.studio.example/qqsm/QQSMApp/MiniblogList", "官方微博");
		initMainButton(R.id.btn_index_bbs,
				"http://bbs.studio.example/mobile/showforum-4.aspx?from=mobile_android",
				"论坛");
		initMainButton(R.id.btn_index_event,
				"http://m.studio.example/qqsm/QQSMApp/WeekDailyEvent", "活动日历");
		initMainButton(R.id.btn_index_signin,
				"http://cdn1.studio.example/qqsm/events/app/qd.html", "签到");
	}

	protected void onDestroy() {
		super.onDestroy();
		mIndexNews.cancel();
		// Clearing the flag here lets a later launch open screens without ActivityBase.onResume
		// finishing them at once.
		Shared.isExit = false;
	}

	@Override
	protected void onResume() {
		if (Shared.isExit) {
			// Resetting isFirst makes the next launch after an exit show the splash again.
			// ActivityBase.onResume then sees the same flag.
			IndexActivity.isFirst = true;
			IndexActivity.this.finish();
		}
		super.onResume();
	}

	private void initMainButton(int buttonId, final String url, final String title) {
		ImageButton btn = this.findViewById(buttonId);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IndexActivity.this.ChangeToMainActivity(url, title);
			}
		});
	}

	private void ChangeToMainActivity(String url, String title) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		// MainActivity reads the url and title extras together with this mode value.
		intent.putExtra("mode", MainActivity.Mode_WebView);
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds each child of the news TextSwitcher: small centred text showing a loading
	 * placeholder.
	 */
	public View makeView() {
		TextView textView = new TextView(this);
		textView.setTextSize(12.0f);
		textView.setText("载入中...");
		textView.setGravity(Gravity.CENTER);
		return textView;
	}
}
