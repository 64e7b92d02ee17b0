/*
 * Robolectric tests of the in-app browser screen, opened from a home-screen shortcut through
 * openFromHome. They cover its title, WebView settings, progress bar, refresh, bottom buttons,
 * back-key history, error page, cookies given to pages while logged in, page-triggered login and
 * the title's login and logout button. Logging in goes through the base class's logIn, which
 * drives the popup that a forum page opens.
 */
package com.lanlavo.m.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlavo.m.android.Activity.IndexActivity;
import com.lanlavo.m.android.Activity.MainActivity;

import Common.Shared;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    /**
     * Forum page that the forum shortcut opens. It also serves as the page address in the error
     * and cookie checks.
     */
    private static final String BBS = "http://bbs.studio.example/mobile/showforum-4.aspx?from=mobile_android";

    private static String title(MainActivity main) {
        return ((TextView) main.getWindow().findViewById(R.id.title)).getText().toString();
    }

    private static WebView web(MainActivity main) {
        return main.findViewById(R.id.webView);
    }

    @Test
    public void titlePageProgressAndRefresh() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_bbs);
        WebView web = web(main);
        assertEquals("论坛", title(main));
        assertEquals(BBS, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("ZyAndroid", web.getSettings().getUserAgentString());

        ProgressBar progress = main.getWindow().findViewById(R.id.title_progress);
        // Progress below 100 shows the bar with that value. At 100 the bar turns INVISIBLE, which
        // keeps its layout space.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        main.findViewById(R.id.title_btn_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A second screen opened with mode 2 must ignore refresh, so its own WebView records no
        // reload.
        MainActivity details = start(new Intent(main, MainActivity.class).putExtra("mode", 2));
        details.findViewById(R.id.title_btn_refresh).performClick();
        assertEquals(0, shadowOf(web(details)).getReloadInvocations());
        details.findViewById(R.id.title_logout).performClick();
    }

    @Test
    public void bottomButtonsLoadTheirPagesOrGoHome() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_event);
        int[] buttons = {R.id.btn_main_miniblog, R.id.btn_main_bbs, R.id.btn_main_event, R.id.btn_main_signin};
        String[] titles = {"官方微博", "论坛", "活动日历", "签到"};
        // The bottom buttons are expected to load these addresses on other hosts than the home
        // shortcuts, each also setting the matching title.
        String[] urls = {"http://m.portal.example/qqsm/QQSMApp/MiniblogList",
                "http://bbs.portal.example/mobile/showforum-4.aspx?from=mobile_android",
                "http://m.portal.example/qqsm/QQSMApp/WeekDailyEvent",
                "http://cdn1.portal.example/qqsm/events/app/qd.html"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(titles[i], title(main));
            assertEquals(urls[i], shadowOf(web(main)).getLastLoadedUrl());
        }
        // The home button starts the home screen and finishes this one.
        main.findViewById(R.id.btn_main_index).performClick();
        assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backKeyGoesBackInHistoryThenFinishes() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_event);
        // Two history entries are pushed so that the first back press has a page to go back to.
        shadowOf(web(main)).pushEntryToHistory(shadowOf(web(main)).getLastLoadedUrl());
        main.findViewById(R.id.btn_main_bbs).performClick();
        shadowOf(web(main)).pushEntryToHistory(shadowOf(web(main)).getLastLoadedUrl());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed by one goBack. The second press, with nothing further back,
        // finishes the screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedPageShowsErrorAsset() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_event);
        WebView web = web(main);
        // A load error for the forum page must replace the page with the bundled error asset,
        // which the last line checks exists.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", BBS);
        assertEquals("file:///android_asset/error_networkNotAvailable.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(main.getAssets().open("error_networkNotAvailable.html"));
    }

    @Test
    public void pagesGetTheLoginCookieWhileLoggedIn() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_bbs);
        WebView web = web(main);
        CookieManager cookies = CookieManager.getInstance();
        // A stale cookie set beforehand must be cleared when a page starts while nobody is logged
        // in.
        cookies.setCookie(BBS, "stale=1");
        shadowOf(web).getWebViewClient().onPageStarted(web, BBS, null);
        assertEquals(null, cookies.getCookie(BBS));

        // After logIn, starting the same page hands it the UserToken cookie.
        logIn(main);
        shadowOf(web).getWebViewClient().onPageStarted(web, BBS, null);
        assertTrue(cookies.getCookie(BBS).startsWith("UserToken="));
    }

    @Test
    public void pageLoginWhileLoggedInLoadsReturnUrlOrOpensSignin() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_bbs);
        logIn(main);
        // While logged in, a page's login call opens no window. The forum code loads the return
        // address, and the sign-in code shows the sign-in list.
        pageCallsLogin(main, MainActivity.RequestCode_Login_BBS, "http://bbs.studio.example/post/1");
        assertEquals("http://bbs.studio.example/post/1", shadowOf(web(main)).getLastLoadedUrl());
        pageCallsLogin(main, MainActivity.RequestCode_Login_Signin, "");
        assertNotNull(popup().findViewById(R.id.listSignin));
    }

    @Test
    public void logoutButtonFollowsLoginStateAndLogsOut() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_event);
        main.findViewById(R.id.btn_main_signin).performClick();
        Button logout = main.getWindow().findViewById(R.id.title_logout);
        // The button text follows the login state: 登录 before login, 注销 after.
        assertEquals("登录", logout.getText().toString());
        logIn(main);
        assertEquals("注销", logout.getText().toString());

        // Logging out clears the state, resets the text and shows the login window at once.
        logout.performClick();
        assertFalse(Shared.getLogininfo().isLogin());
        assertEquals("登录", logout.getText().toString());
        assertTrue(popup().isShown());
        assertNotNull(popup().findViewById(R.id.txtLoginName));
    }
}
