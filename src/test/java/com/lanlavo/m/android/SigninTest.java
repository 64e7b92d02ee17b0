/*
 * Drives the sign-in popup from the home screen's sign-in button, through the login it asks for,
 * to a list of three game areas whose rows the tests pick by item clicks. signIn presses the
 * popup's sign-in button, checks the progress dialog, and returns the message of the result dialog
 * that replaces it. The adapter's static isSelected map must agree with the checked rows, and a
 * second sign-in on the same day is refused per area.
 */
package com.lanlavo.m.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlavo.m.android.Activity.MainActivity;

import Common.GameAreaAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SigninTest extends AppTestBase {
    /** Logs in for the sign-in, as the sign-in page asks, and gives the sign-in window that then opens. */
    private static View signinWindow() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_signin);
        pageCallsLogin(main, MainActivity.RequestCode_Login_Signin, "");
        typeLogin(popup(), "player01", "secret01");
        // The list is polled rather than read at once, so the rows exist before any test indexes
        // them; every test below assumes exactly three rows, at positions 0 to 2.
        waitFor(() -> popup().findViewById(R.id.listSignin) != null
                && ((ListView) popup().findViewById(R.id.listSignin)).getChildCount() == 3);
        return popup();
    }

    /**
     * Returns the whole result text, one line per chosen area in list order and each ending in
     * "\n", so callers compare it with one string.
     */
    private static String signIn(View window) throws Exception {
        window.findViewById(R.id.btnPopSignin).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在签到...", shadowOf(progress).getMessage());
        // Waiting until the latest dialog differs from the progress dialog is what shows the
        // result dialog has opened; only then can the progress dialog be checked as dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("签到结果", shadowOf(result).getTitle());
        return shadowOf(result).getMessage().toString();
    }

    @Test
    public void signsInChosenAreasOnceADay() throws Exception {
        View window = signinWindow();
        ListView list = window.findViewById(R.id.listSignin);
        assertEquals("网通一区", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText());
        // Clicking rows 0 and 2 chooses the first and third areas, which the result lists in that
        // order as 电信一区 then 电信二区, skipping row 1, 网通一区.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.cb)).isChecked());
        // The static map is keyed by list position, so position 2 must read true just as its
        // checkbox does.
        assertEquals(true, GameAreaAdapter.isSelected.get(2));
        assertEquals("电信一区签到成功!\n电信二区签到成功!\n", signIn(window));
        // The same two areas asked again on the same day each fail with their own line, so the
        // refusal is per area, not per account.
        assertEquals("电信一区签到失败：今天已经签到过了\n电信二区签到失败：今天已经签到过了\n", signIn(window));
    }

    @Test
    public void signsInAnAreaScrolledIntoView() throws Exception {
        View window = signinWindow();
        ListView list = window.findViewById(R.id.listSignin);
        // A 64-pixel-high list shows only part of the rows, so scrolling changes which child index
        // holds which position.
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, 64));
        list.setSelection(1);
        waitFor(() -> list.getFirstVisiblePosition() == 1);
        // After the scroll child 0 holds position 1; the result naming 网通一区, the title of row 1,
        // shows the clicked position, not the child index, chooses the area.
        list.performItemClick(list.getChildAt(0), 1, 1);
        assertEquals("网通一区签到成功!\n", signIn(window));
    }

    @Test
    public void noAreaChosenAsksForOneAndCloseDismisses() throws Exception {
        View window = signinWindow();
        ListView list = window.findViewById(R.id.listSignin);
        // Two clicks on the same row toggle it on and back off, leaving no area chosen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(false, GameAreaAdapter.isSelected.get(1));
        // With nothing chosen the button gives a toast and no progress dialog.
        window.findViewById(R.id.btnPopSignin).performClick();
        assertEquals("至少要选择一个游戏区", ShadowToast.getTextOfLatestToast());
        window.findViewById(R.id.btnClose).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
