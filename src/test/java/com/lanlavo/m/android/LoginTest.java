/*
 * Robolectric tests of logging in, both through the popup window that a browser page opens via its
 * JavaScript interface and through the separate login screen. typeLogin waits for the captcha
 * image and fills in the code matching the current captcha session. This lets the tests cover
 * success, a wrong password, a wrong code, a captcha refresh, closing the window and a missing
 * network. Results are read back from the shared LoginInfo, which the base class clears before
 * each test.
 */
package com.lanlavo.m.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanlavo.m.android.Activity.ActivityBase;
import com.lanlavo.m.android.Activity.LoginActivity;
import com.lanlavo.m.android.Activity.MainActivity;

import Common.Shared;
import Login.LoginInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    /**
     * Fixed 32-character hex value that the stored password must equal after login, in place of
     * the typed text.
     */
    private static final String SECRET01_MD5 = "cc36ef7277bc1e62fd9fd5a7e700ea26";

    @Test
    public void loginWindowLogsInThenOpensSignin() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_signin);
        // The sign-in request code with an empty return address. After login, the popup is
        // expected to turn into the sign-in list.
        pageCallsLogin(main, MainActivity.RequestCode_Login_Signin, "");
        View form = popup();
        // Until the captcha arrives, the progress bar shows and the captcha image stays hidden.
        assertEquals(View.VISIBLE, form.findViewById(R.id.pb_login).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.vImg).getVisibility());
        typeLogin(form, "player01", "secret01");
        assertEquals(View.GONE, form.findViewById(R.id.pb_login).getVisibility());
        assertNotNull(((ImageView) form.findViewById(R.id.vImg)).getDrawable());
        // popup() is called again because the latest popup's content is expected to become the
        // sign-in list.
        waitFor(() -> popup().findViewById(R.id.listSignin) != null);

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("注销", ((Button) main.getWindow().findViewById(R.id.title_logout)).getText().toString());
        LoginInfo info = Shared.getLogininfo();
        assertEquals("player01", info.getLoginName());
        assertEquals(10001L, info.getUserID());
        assertEquals(SECRET01_MD5, info.getPassword());
        // The cookie must be a single UserToken pair followed by path and domain attributes.
        assertTrue(info.getCookie_value().matches("UserToken=[-0-9a-f]+; path=/; domain=.gamesite.example;"));
    }

    @Test
    public void loginWindowRejectsWrongPasswordOrCodeWithNewCaptcha() throws Exception {
        MainActivity main = openFromHome(R.id.btn_index_bbs);
        // Nobody is logged in yet, so the title's button opens the login window.
        main.getWindow().findViewById(R.id.title_logout).performClick();
        View form = popup();
        typeLogin(form, "player01", "wrong");
        // The session is captured after the failed attempt is sent, so the wait below can see a
        // new captcha session replace it.
        String session = Shared.getLogininfo().getSession_Value();
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !session.equals(Shared.getLogininfo().getSession_Value()));

        ((EditText) form.findViewById(R.id.txtValidCode)).setText("wrong");
        // The code field gets a value that cannot match. Login must fail, and the state must stay
        // logged out.
        form.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Shared.getLogininfo().isLogin());

        String before = Shared.getLogininfo().getSession_Value();
        // The refresh button by itself must also fetch a new captcha session.
        form.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> !before.equals(Shared.getLogininfo().getSession_Value()));
        form.findViewById(R.id.btnLoginClose).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void loginScreenLogsInAndFinishesThenLeadsToBrowser() throws Exception {
        Activity index = launch();
        // With nobody logged in, showSignin starts the login screen, which the test builds from
        // the started intent.
        ActivityBase.showSignin(index, index.findViewById(R.id.index_middle));
        LoginActivity login = start(nextStarted());
        // The activity's content view serves as the form root for typeLogin.
        typeLogin(login.findViewById(android.R.id.content), "player02", "secret02");
        waitFor(login::isFinishing);
        assertEquals(LoginActivity.Result_LoginOk, shadowOf(login).getResultCode());
        assertEquals("player02", Shared.getLogininfo().getLoginName());
        // This account's cookie ends with a different domain than the popup test's account.
        assertTrue(Shared.getLogininfo().getCookie_value().endsWith("path=/; domain=.studio.example;"));

        // Now logged in, showLoginPage starts a screen that itself goes on to start the in-app
        // browser.
        ActivityBase.showLoginPage(index);
        start(nextStarted());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginScreenClearsCodeAndToastsOnFailure() throws Exception {
        Activity index = launch();
        ActivityBase.showLoginPage(index);
        LoginActivity login = start(nextStarted());
        typeLogin(login.findViewById(android.R.id.content), "nobody", "secret02");
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the code field is emptied, and the screen stays open for another try.
        assertEquals("", ((EditText) login.findViewById(R.id.txtValidCode)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginScreenWithoutNetworkToastsAndFinishes() throws Exception {
        Activity index = launch();
        Context app = RuntimeEnvironment.getApplication();
        // The network is removed only after the home screen launched, so only the login screen
        // finds it missing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ActivityBase.showLoginPage(index);
        LoginActivity login = start(nextStarted());
        assertEquals(app.getString(R.string.networkNotAvailable), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }
}
