/*
 * Holds fixed endpoints, file locations and identifiers. It also reads the installed app's version
 * from the Android package manager and its name from resources.
 */
package Common;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.lanlavo.m.android.R;

public class Config {
		
	public static final String ClassName = "Config";
	public static final String Server = "http://m.portal.example/qqsm/QQSMApp/";
	public static final String Passport = "https://sslpst.portal.example";
	
	/**
	 * Built from Server, so changing Server moves this endpoint too.
	 */
	public static final String Miniblog = Server + "MiniblogList";
	public static final String UserAgent = "ZyAndroid";
	public static final String Package = "com.lanlavo.m.android";
	
	public static final String LocalApkPath = "/sdcard/lanlavo/";
	public static final String APKFileName = "LanlavoAndroidApp.apk";
	
	/* Index Xml */
	public static final String IndexGallay = "http://cdn1.portal.example/qqsm/events/app/app_scroll.xml";
	public static final String IndexNews = "http://cdn1.portal.example/qqsm/events/app/news.xml?r=1";
	
	public static final String IndexUpdatePage = "http://cdn1.portal.example/qqsm/events/app/update.html";
	/* Index Xml */
	
	public static final String VersionFileName = "ver.xml";
	public static final String Signin = "http://cdn1.portal.example/qqsm/events/app/qd.html";//签到
	public static final String BBS = "http://bbs.forum.example/mobile/showforum-4.aspx?from=mobile_android"; // BBS
	public static final String Event = "http://m.portal.example/qqsm/QQSMApp/WeekDailyEvent"; // 活动
		
	/**
	 * Looks up the package named by Package rather than the caller's own package, and reports that
	 * package's versionCode. A result of -1 means the package was not found.
	 */
	public static int getVerCode(Context context) {        
		int verCode = -1;
		try {			
			verCode = context.getPackageManager().getPackageInfo(Package, 0).versionCode; 
		} catch (NameNotFoundException e) {
			Log.e(ClassName, e.getMessage());			
		}
		return verCode;
	}

	/**
	 * Does the same lookup as getVerCode but returns versionName, or an empty string when the
	 * package is not found.
	 */
	public static String getVerName(Context context) {        
		String verName = "";
		try {			
			verName = context.getPackageManager().getPackageInfo(
					Package, 0).versionName;  
		} catch (NameNotFoundException e) {
			Log.e(ClassName, e.getMessage());			
		}
		return verName;
	}

	public static String getAppName(Context context) {
		// Reads the app_name string resource through the given context's resources.
		return context.getResources().getText(R.string.app_name).toString();
	}
}
