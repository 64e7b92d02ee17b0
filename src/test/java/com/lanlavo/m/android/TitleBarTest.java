/*
 * Opens MainActivity from an intent carrying a url, a title and a mode, with native graphics so
 * text is measured by real font metrics, and checks that the title bar's login button is at least
 * as tall as its laid-out text plus its top and bottom padding, so the word is not clipped.
 */
package com.lanlavo.m.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.lanlavo.m.android.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The in-app browser's title bar with the phone's real text metrics (its own sandbox, so no stand-ins). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleBarTest {
    @Test
    public void loginButtonHasRoomForItsWholeWord() {
        // These extras are what a home-screen shortcut would carry; about:blank keeps the page
        // from loading anything.
        Intent shortcut = new Intent().putExtra("url", "about:blank").putExtra("title", "活动日历").putExtra("mode", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        Button login = main.getWindow().findViewById(R.id.title_logout);
        assertEquals("登录", login.getText().toString());
        // The layout height is the measured text block; adding total padding gives the least
        // height that shows it whole.
        assertTrue(login.getHeight()
                >= login.getLayout().getHeight() + login.getTotalPaddingTop() + login.getTotalPaddingBottom());
    }
}
