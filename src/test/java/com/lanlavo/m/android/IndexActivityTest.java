/*
 * Robolectric tests of the home screen. Each test launches it through the launcher intent and
 * checks what it shows or starts: the splash screen, the no-network alert, the ad gallery with its
 * indicator dots and links, the rotating news line and the shortcut buttons. Tests that need other
 * served files call content() first. This repoints the content folder for that test only, since
 * the base class restores the default before each test.
 */
package com.lanlavo.m.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lanlavo.m.android.Activity.IndexActivity;
import com.lanlavo.m.android.Activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import Index.AdXml;
import Index.IndexGallery;
import Index.IndexLoading;
import Index.IndexXmlAsyncLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class IndexActivityTest extends AppTestBase {
    /**
     * Path of the news list inside the served content folder. The parse-failure test overwrites
     * it, then copies the default file from stubs/data back over it.
     */
    private static final String NEWS = "qqsm/events/app/news.xml";

    /** The text last set: under Robolectric's ViewAnimator shadow the switcher writes to its next view. */
    private static String text(TextSwitcher switcher) {
        return ((TextView) switcher.getNextView()).getText().toString();
    }

    /**
     * Resource id the dot's drawable was created from, which tells the current dot from a normal
     * one.
     */
    private static int resId(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashOnFirstStartHidesOnTouchOrWhenUpdatePageLoaded() throws Exception {
        Activity index = launch();
        WebView page = index.findViewById(R.id.index_upatePageWebView);
        assertTrue(shadowOf(page).getLastLoadedUrl()
                .startsWith("http://cdn1.studio.example/qqsm/events/app/update.html?r="));
        // Progress of 60 leaves the splash up. Only 100 hides it, together with the version label.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 60);
        assertEquals(View.VISIBLE, index.findViewById(R.id.index_splashLayout).getVisibility());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, index.findViewById(R.id.index_splashLayout).getVisibility());
        assertEquals(View.GONE, index.findViewById(R.id.index_version).getVisibility());
        // isFirst is static and was cleared by the first launch, so a second launch shows no
        // splash.
        assertEquals(View.GONE, launch().findViewById(R.id.index_splashLayout).getVisibility());

        // Reset by hand so that the next launch shows the splash again for the touch case.
        setStatic(IndexActivity.class, "isFirst", true);
        index = launch();
        // A bare ACTION_DOWN at (0,0) is enough to dismiss the splash.
        index.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.GONE, index.findViewById(R.id.index_splashLayout).getVisibility());
    }

    @Test
    public void indexLoadingShowsSplashScreenInPopup() throws Exception {
        Activity index = launch();
        // Building the loader shows its popup at once. The first child of the popup's content view
        // holds the app name.
        new IndexLoading(index, index.findViewById(R.id.index_middle));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView name = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertEquals(index.getString(R.string.app_name), name.getText().toString());
    }

    @Test
    public void withoutNetworkAlertExits() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the availability check fails, and launching must raise the
        // system-message alert.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Activity index = launch();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统消息", shadowOf(alert).getTitle());
        assertEquals(app.getString(R.string.networkNotAvailable), shadowOf(alert).getMessage());
        assertEquals("退出", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing the alert's only button and then running the looper must finish the home
        // screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(index.isFinishing());
    }

    @Test
    public void galleryShowsAdsWithDotsAndOpensLinks() throws Exception {
        Activity index = launch();
        LinearLayout dots = index.findViewById(R.id.index_middle);
        IndexGallery gallery = index.findViewById(R.id.IndexGallery);
        // The gallery counts as loaded once its first child is an ImageView scaled FIT_XY. The
        // served list holds two ads, so two dots follow.
        waitFor(() -> gallery.getChildCount() > 0 && ((ImageView) gallery.getChildAt(0))
                .getScaleType() == ImageView.ScaleType.FIT_XY);
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.indicator_current, resId(dots.getChildAt(0)));
        // Selecting position 1 moves the current indicator to the second dot and turns the first
        // back to normal.
        gallery.setSelection(1);
        waitFor(() -> resId(dots.getChildAt(1)) == R.drawable.indicator_current);
        assertEquals(R.drawable.indicator_normal, resId(dots.getChildAt(0)));

        // Clicking item 1 starts a view intent for the second ad's link.
        gallery.performItemClick(gallery.getSelectedView(), 1, 1);
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://m.studio.example/qqsm/QQSMApp/Event/2", link.getDataString());
    }

    @Test
    public void galleryListThatCannotBeFetchedGivesNoDots() throws Exception {
        // content() with no files serves an empty folder. The ad list cannot be fetched, and no
        // dots are added.
        content();
        Activity index = launch();
        assertEquals(0, ((LinearLayout) index.findViewById(R.id.index_middle)).getChildCount());
    }

    @Test
    public void asyncTaskFormYieldsTheSameAds() throws Exception {
        // Runs the AsyncTask form and blocks on get. It must parse the same two ads without any
        // activity.
        AdXml xml = new IndexXmlAsyncLoader()
                .execute("http://cdn1.studio.example/qqsm/events/app/app_scroll.xml").get();
        assertEquals(2, xml.getItems().size());
        assertEquals("http://m.studio.example/qqsm/QQSMApp/Event/2", xml.getItems().get(1).getLinkTo());
    }

    @Test
    public void newsRotateEveryThreeSecondsAndOpenOnTap() throws Exception {
        Activity index = launch();
        TextSwitcher news = index.findViewById(R.id.index_newsSwitcher);
        waitFor(() -> text(news).equals("12-01 新区开放"));
        // The first item is timed from when it is seen. A gap over 2500 ms therefore shows the
        // three-second rotation, allowing for the wait loop's 20 ms steps.
        long first = System.currentTimeMillis();
        waitFor(() -> text(news).equals("12-05 周末双倍经验"));
        assertTrue(System.currentTimeMillis() - first > 2500);
        // Waits for the rotation to wrap back to the first item before tapping, so the tap opens
        // that item.
        waitFor(() -> text(news).equals("12-01 新区开放"));

        news.performClick();
        Intent open = nextStarted();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("新区开放", open.getStringExtra("title"));
        assertEquals("http://m.studio.example/qqsm/QQSMApp/News/1", open.getStringExtra("url"));
        assertEquals(1, open.getIntExtra("mode", 0));
    }

    @Test
    public void newsThatFailToParseReloadOnTap() throws Exception {
        // The news file holds text that is not XML, so the switcher shows the reload prompt.
        File root = content(NEWS, "oops");
        Activity index = launch();
        TextSwitcher news = index.findViewById(R.id.index_newsSwitcher);
        waitFor(() -> text(news).equals("载入失败...点击重新载入"));
        // Restores the well-formed file before tapping, so the tap must fetch again rather than
        // keep the failed result.
        Files.copy(new File("stubs/data", NEWS).toPath(), new File(root, NEWS).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        news.performClick();
        waitFor(() -> text(news).equals("12-01 新区开放"));
    }

    @Test
    public void shortcutsOpenTheirPages() throws Exception {
        Activity index = launch();
        int[] buttons = {R.id.btn_index_miniblog, R.id.btn_index_bbs, R.id.btn_index_event,
                R.id.btn_index_signin};
        String[] titles = {"官方微博", "论坛", "活动日历", "签到"};
        String[] urls = {"http://m.studio.example/qqsm/QQSMApp/MiniblogList",
                "http://bbs.studio.example/mobile/showforum-4.aspx?from=mobile_android",
                "http://m.studio.example/qqsm/QQSMApp/WeekDailyEvent",
                "http://cdn1.studio.example/qqsm/events/app/qd.html"};
        // nextStarted pops one intent per click, so each pass sees only the intent its own button
        // started.
        for (int i = 0; i < buttons.length; i++) {
            index.findViewById(buttons[i]).performClick();
            Intent open = nextStarted();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(titles[i], open.getStringExtra("title"));
            assertEquals(urls[i], open.getStringExtra("url"));
            assertEquals(1, open.getIntExtra("mode", 0));
        }
    }
}
