package com.lanlavo.m.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import com.lanlavo.m.android.Activity.IndexActivity;
import com.lanlavo.m.android.Activity.MainActivity;

import Common.Shared;
import stubs.SigninService;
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

    /** The launcher activity, started from the manifest's MAIN/LAUNCHER intent, once its ad list came. */
    protected static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanlavo.m.android");
        return settled(start(intent));
    }

    /** Waits for the home screen's ad list, so that its answer lands in this test and not a later one. */
    protected static Activity settled(Activity home) throws InterruptedException {
        AdapterView<?> gallery = home.findViewById(R.id.IndexGallery);
        waitFor(() -> gallery.getAdapter() != null);
        return home;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The in-app browser as a shortcut of the home screen opens it, its page given a frame as on a phone. */
    protected static MainActivity openFromHome(int shortcut) throws Exception {
        launch().findViewById(shortcut).performClick();
        MainActivity main = start(nextStarted());
        View web = main.findViewById(R.id.webView);
        web.setRight(480);
        web.setBottom(640);
        return main;
    }

    /** Calls the page's JavaScript interface "app" as a page would, on a WebView thread: app.login(requestCode, returnUrl). */
    protected static void pageCallsLogin(MainActivity main, int requestCode, String returnUrl) throws Exception {
        Object app = shadowOf((WebView) main.findViewById(R.id.webView)).getJavascriptInterface("app");
        Method login = app.getClass().getMethod("login", int.class, String.class);
        login.setAccessible(true);
        FutureTask<Object> call = new FutureTask<>(() -> login.invoke(app, requestCode, returnUrl));
        new Thread(call).start();
        call.get();
        // runs the UI thread up to the page's call, not to the captcha's answer
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).postSync(() -> { });
    }

    /** The latest popup window's view, once it shows. */
    protected static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Fills the shown login form, with the code that the sign-in stand-in gave for its captcha, and sends it. */
    protected static void typeLogin(View form, String name, String password) throws Exception {
        waitFor(() -> form.findViewById(R.id.vImg).getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.txtLoginName)).setText(name);
        ((EditText) form.findViewById(R.id.txtPwd)).setText(password);
        ((EditText) form.findViewById(R.id.txtValidCode))
                .setText(SigninService.codeFor(Shared.getLogininfo().getSession_Value()));
        form.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs in through the login window that a forum page opens. */
    protected static void logIn(MainActivity main) throws Exception {
        pageCallsLogin(main, MainActivity.RequestCode_Login_BBS, "http://bbs.studio.example/");
        typeLogin(popup(), "player01", "secret01");
        waitFor(() -> Shared.getLogininfo().isLogin());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://bbs.studio.example/",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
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
