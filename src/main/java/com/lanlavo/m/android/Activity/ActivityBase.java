/*
 * Base activity for the app's screens: it builds a shared options menu for update, about and exit,
 * and routes each pick to an update check, a version toast or shutdown. It also offers static
 * helpers for toasts and for moving between screens. The static exit flag in Shared links the
 * screens: shutDown sets it and finishes, and any screen that resumes while the flag is set
 * finishes too.
 */
package com.lanlavo.m.android.Activity;

import Common.Config;
import Common.Shared;

import Signin.SignInPopWindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlavo.m.android.R;
import com.lanlavo.m.android.Update.UpdateManager;

public class ActivityBase extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 must match the cases in onOptionsItemSelected. Exit is placed in
		// group 1, apart from the other two items.
		menu.add(0, 0, 0, "更新");
		menu.add(0, 1, 1, "关于");
		menu.add(1, 2, 2, "退出");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// 重新进入的时候关闭自己
		if (Shared.isExit) {
			this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any unknown id does nothing but still returns true, so the selection counts as handled.
		switch (item.getItemId()) {
		case 2:
			shutDown();
			break;
		case 0:
			checkUpdate(false);
			break;
		case 1:
			showAbout();
			break;
		}

		return true;
	}

	public void shutDown() {
		Shared.isExit = true;
		this.finish();
	}

	public void showInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	public static void showInfo(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	private void showAbout() {
		showInfo(Config.getVerName(this));
	}

	/**
	 * The flag is passed unchanged to UpdateManager.CheckUpdate. The menu passes false, and
	 * IndexActivity passes true when it is created.
	 */
	protected void checkUpdate(boolean slienceCheck) {

		String verUrl = "https://m.studio.example/qqsm/QQSMApp/ver.xml";
		String apkUrl = "https://m.studio.example/qqsm/QQSMApp/StudioAndroidApp.apk";
		String savePath = "/sdcard/studio/";
		String saveFileName = savePath + "StudioAndroidApp.apk";
		UpdateManager um = new UpdateManager(this, verUrl, apkUrl, savePath,
				saveFileName);
		um.CheckUpdate(slienceCheck);
	}

	public static void changeActivity(Context context, Class<?> activity) {
		Intent intent = new Intent();
		// CLEAR_TOP reuses an existing instance of the target and finishes the activities above
		// it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, activity);
		context.startActivity(intent);
	}

	public static void showLoginPage(Context context) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent);
	}

	public static void gotoMainPage(Context context) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, MainActivity.class);
		context.startActivity(intent);
	}

	public static void showSignin(Context context, View v) {
		// A user who is not logged in gets LoginActivity instead of the popup anchored to v.
		if (!Shared.getLogininfo().isLogin()) {
			showLoginPage(context);
		} else {
			SignInPopWindow pop = new SignInPopWindow(context, v);
			pop.show();
		}
	}

	protected void setTitle(String title) {
		
		TextView titleView = getWindow().findViewById(R.id.title);
		titleView.setText(title);
	}
}
