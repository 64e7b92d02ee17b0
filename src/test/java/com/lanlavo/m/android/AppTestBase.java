package com.lanlavo.m.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanlavo.m.android.Activity.IndexActivity;

import Common.Shared;
import stubs.Stubs;

/** Starts the stand-ins of stubs/ and starts the app's screens as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String CONTENT = System.getProperty("stubs.content");

    @BeforeClass
    public static void startStubs() throws Exception {
        Stubs.start();
    }

    @Before
    public void freshApp() throws Exception {
        System.setProperty("stubs.content", CONTENT);
        Shared.cleanLoginInfo();
        Shared.isExit = false;
        // the app's static state outlives a test, as it outlives a screen in the phone's process
        setStatic(IndexActivity.class, "isFirst", true);
        setStatic(IndexActivity.class, "galleryAdapter", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Points the content stand-in at a new folder that holds these files: path, text, path, text... */
    protected static File content(String... files) throws IOException {
        File root = Files.createTempDirectory("content").toFile();
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(root, files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("stubs.content", root.getPath());
        return root;
    }

    /** The launcher activity, started from the manifest's MAIN/LAUNCHER intent. */
    protected static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanlavo.m.android");
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity that the app started, from any of its screens. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, while the app's threads reach the stand-ins. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
