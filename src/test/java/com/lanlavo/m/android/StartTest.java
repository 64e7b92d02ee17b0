/*
 * Launching the app opens IndexActivity with its splash layout shown and the version name "1.0" in
 * its version text.
 */
package com.lanlavo.m.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanlavo.m.android.Activity.IndexActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launcherShowsSplashWithVersionName() throws Exception {
        Activity activity = launch();
        assertEquals(IndexActivity.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.index_splashLayout).getVisibility());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.index_version)).getText().toString());
    }
}
