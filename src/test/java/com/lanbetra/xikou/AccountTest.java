/*
 * Drives the registration and password-reset screens end to end under Robolectric against the test
 * server from ShopTestSupport, checking toasts, dialogs and finished screens, and ends each case
 * by logging in with the new credentials and reaching MainActivity.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.login.ForgetPWDActivity;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.login.RegistActivity;
import com.lanbetra.xikou.shop.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ShopTestSupport {

    /**
     * Starts LoginActivity, taps the given link and returns, through follow, the screen of the
     * given class that the tap opened.
     */
    private static <T extends android.app.Activity> T openFromLogin(int link, Class<T> screen) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, link);
        return follow(screen);
    }

    @Test
    public void registeringCreatesAnAccountThatLogsIn() throws Exception {
        final RegistActivity regist = openFromLogin(R.id.login_regist_pwd, RegistActivity.class);
        type(regist, R.id.regist_usernam_input_et, "13900000009");
        tap(regist, R.id.get_regist_btn);
        // The code exists only after the server has handled the request, so the test waits for it
        // rather than reading it at once.
        waitFor(() -> server.code("13900000009") != null);

        type(regist, R.id.regist_password_input_et, "abcdef");
        type(regist, R.id.regist_yzm_input_et, "wrong");
        tap(regist, R.id.regist_btn);
        // A wrong code must be rejected with a toast before the right one is tried.
        waitFor(() -> "验证码错误".equals(latestToast()));

        type(regist, R.id.regist_yzm_input_et, server.code("13900000009"));
        tap(regist, R.id.regist_btn);
        // Success finishes the screen, and the toast is checked only after that.
        waitFor(regist::isFinishing);
        assertEquals("注册成功", latestToast());

        LoginTest.logIn("13900000009", "abcdef");
        follow(MainActivity.class);
    }

    @Test
    public void resettingThePasswordTakesTheSentCodeOnTheSameScreen() throws Exception {
        ForgetPWDActivity reset = openFromLogin(R.id.login_forget_pwd, ForgetPWDActivity.class);
        type(reset, R.id.regist_usernam_input_et, "13800000001");
        tap(reset, R.id.get_regist_btn);
        waitFor(() -> "验证码已发送".equals(latestToast()));
        assertFalse(reset.isFinishing());
        // Sending a code must leave the screen open and its loading dialog closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String code = server.code("13800000001");
        assertNotNull(code);

        type(reset, R.id.regist_yzm_input_et, code);
        type(reset, R.id.login_forget_password_input_et, "12345");
        tap(reset, R.id.login_forget_pwd);
        // A 5-character password is refused on screen, since the rule wants 6 to 32, and the
        // server's code for the number stays the same.
        assertEquals("输入的密码位数不对！(6-32位密码)", latestToast());
        assertEquals(code, server.code("13800000001"));

        type(reset, R.id.login_forget_password_input_et, "newpass1");
        tap(reset, R.id.login_forget_pwd);
        waitFor(reset::isFinishing);
        assertEquals("密码已重置", latestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LoginTest.logIn("13800000001", "newpass1");
        follow(MainActivity.class);
    }
}
