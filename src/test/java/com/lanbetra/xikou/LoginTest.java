/*
 * Logs in through the real LoginActivity form; logIn is also used by other test classes and only
 * submits the form, so callers follow the app to MainActivity themselves. The tests check that a
 * good login stores the shop id and the server's token, that the next login screen shows the
 * account without the password, and that empty fields and a wrong password are refused.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.lanbetra.xikou.application.SharedPreferencesConfig;
import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ShopTestSupport {

    /**
     * Returns straight after the tap without waiting for the server's reply.
     */
    static LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_usernam_input_et, account);
        type(login, R.id.login_password_input_et, password);
        tap(login, R.id.login_btn);
        return login;
    }

    @Test
    public void loggingInOpensTheHomeScreenAndKeepsTheAccount() throws Exception {
        logIn("13800000001", "123456");
        MainActivity main = follow(MainActivity.class);
        assertEquals("1", main.getIntent().getStringExtra("check_is_roar"));
        assertEquals("101", DE.getShoperId());
        // The stored password is the server's token for shop 101, not the typed password.
        assertEquals(server.token("101"), DE.getUserPassword());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000001", ((EditText) again.findViewById(R.id.login_usernam_input_et)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.login_password_input_et)).getText().toString());
        // No saved preference holds the plain password.
        assertFalse(app().getSharedPreferences(SharedPreferencesConfig.CONFIG_NAME, 0).getAll().containsValue("123456"));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        // Empty fields are refused locally, so the toast is there at once; the wrong password
        // needs the server's reply, hence waitFor.
        logIn("", "123456");
        assertEquals("请输入商家帐号", latestToast());
        logIn("13800000001", "");
        assertEquals("请输入商家密码", latestToast());
        logIn("13800000001", "000000");
        waitFor(() -> "密码错误".equals(latestToast()));
        // A refused login starts no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
