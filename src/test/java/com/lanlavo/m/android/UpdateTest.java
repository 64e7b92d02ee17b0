/*
 * Tests the about, exit and update features of the options menus. check picks the "更新" item, waits
 * for its "检测更新" progress dialog to close, drains the main looper, and returns whichever dialog
 * followed, or null when none did. Before a check, most tests hand content the version file's path
 * and XML built by ver, sometimes with more paths and bodies; Shared.isExit and the activities'
 * finishing state carry the exit across screens.
 */
package com.lanlavo.m.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlavo.m.android.Activity.IndexActivity;
import com.lanlavo.m.android.Activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import Common.Shared;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {
    private static final String VER = "qqsm/QQSMApp/ver.xml";

    /**
     * For example ver(2, true) gives
     * <ver><verCode>2</verCode><forceUpdate>true</forceUpdate><verName>2.0</verName></ver>; a code
     * of 2 is enough to bring an offer over the app's "1.0".
     */
    private static String ver(int code, boolean force) {
        return "<ver><verCode>" + code + "</verCode><forceUpdate>" + force
                + "</forceUpdate><verName>2.0</verName></ver>";
    }

    /** Picks an item of the screen's options menu by its title. */
    private static void menu(Activity screen, String title) {
        // The activity fills a fresh menu itself; a title that matches no item selects nothing and
        // raises no error, and a title matching several selects each.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                screen.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    private static MainActivity browser() throws Exception {
        // An explicit intent with no extras, unlike the shortcut intent of the title-bar test.
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Checks by the menu, and gives the dialog that follows the check's progress. */
    private static Dialog check(Activity screen) throws Exception {
        menu(screen, "更新");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测更新", shadowOf(progress).getTitle());
        waitFor(() -> !progress.isShowing());
        // Idling runs what the closing check posted to the main thread, such as an offer dialog or
        // a toast, before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        // If the progress dialog is still the latest, nothing followed the check.
        return ShadowDialog.getLatestDialog() == progress ? null : ShadowDialog.getLatestDialog();
    }

    @Test
    public void aboutShowsVersionAndExitClosesEveryScreen() throws Exception {
        // A controller is kept so the home screen can later be paused, resumed and destroyed.
        ActivityController<IndexActivity> home = Robolectric.buildActivity(IndexActivity.class).setup();
        settled(home.get());
        menu(home.get(), "关于");
        assertEquals("1.0", ShadowToast.getTextOfLatestToast());

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity second = browser();
        menu(second, "退出");
        assertTrue(Shared.isExit);
        assertTrue(second.isFinishing());
        // Screens started before the exit are only seen finishing after a pause and resume, so the
        // test drives that cycle for each.
        assertTrue(first.pause().resume().get().isFinishing());
        assertTrue(home.pause().resume().get().isFinishing());
        // Destroying the home screen clears the exit flag, which the fresh launch below relies on
        // to show the splash again.
        home.destroy();
        assertFalse(Shared.isExit);
        assertEquals(View.VISIBLE, launch().findViewById(R.id.index_splashLayout).getVisibility());
    }

    @Test
    public void manualCheckWithoutNewerVersionToasts() throws Exception {
        assertEquals(null, check(browser()));
        assertEquals("您的版本不需要升级", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsPackageAndStartsInstaller() throws Exception {
        // content returns the folder it serves from, used below to read the package bytes; the old
        // download is deleted first so the comparison sees the new file.
        File root = content(VER, ver(2, false), "qqsm/QQSMApp/StudioAndroidApp.apk", "new package");
        new File("/sdcard/studio/StudioAndroidApp.apk").delete();
        AlertDialog offer = (AlertDialog) check(browser());
        assertEquals("升级提示", shadowOf(offer).getTitle());
        // An offer that is not forced has a cancel button, unlike the forced offer below.
        assertEquals("取消", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(download).getProgressStyle());

        Intent[] install = new Intent[1];
        // A one-element array lets the lambda keep the intent it polled for.
        waitFor(() -> (install[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("file:///sdcard/studio/StudioAndroidApp.apk", install[0].getDataString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The saved file must hold the served package byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(root, "qqsm/QQSMApp/StudioAndroidApp.apk").toPath()),
                Files.readAllBytes(new File("/sdcard/studio/StudioAndroidApp.apk").toPath()));
    }

    @Test
    public void failedDownloadClosesItsDialogAndSays() throws Exception {
        // Only the version file is given, so the package download fails.
        content(VER, ver(2, false));
        ((AlertDialog) check(browser())).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "更新包下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the download's progress dialog, which must be closed once the
        // failure toast appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forcedUpdateOffersOnlyUpgradeOrExit() throws Exception {
        content(VER, ver(2, true));
        MainActivity screen = browser();
        AlertDialog offer = (AlertDialog) check(screen);
        assertEquals("升级", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A forced offer gives the negative button no text; its neutral button leaves the app
        // instead.
        assertEquals(0, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().length());
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Shared.isExit);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void versionFileMissingEndsTheCheckQuietlyAndBrokenOneSays() throws Exception {
        content();
        assertEquals(null, check(browser()));
        assertEquals(0, ShadowToast.shownToastCount());
        // An unparsable version file ends the check with exactly one toast, where a missing one
        // ended it with none.
        content(VER, "oops");
        assertEquals(null, check(browser()));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void silentCheckAtStartShowsOnlyTheOffer() throws Exception {
        Activity index = launch();
        LinearLayout dots = index.findViewById(R.id.index_middle);
        waitFor(() -> dots.getChildCount() == 2);
        // The pause and idle give a late dialog time to appear before the check that none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // With a newer version given at launch, the silent check shows the offer alone, with no
        // progress dialog and no toast.
        content(VER, ver(2, false), "qqsm/events/app/app_scroll.xml", "<pics/>");
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("升级提示", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
