/*
 * Runs SplashActivity twice under Robolectric. On the first launch it must show a four-page intro
 * instead of the splash image, register for push and broadcast a launcher shortcut. Clicking the
 * intro's last page must then open LoginActivity and store intro version "23" in the app's
 * preferences. A second launch, made after that value is stored, must wait before opening login.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanbetra.xikou.application.SharedPreferencesConfig;
import com.lanbetra.xikou.comstant.Constant;
import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.views.CustomViewPager;
import com.lanbetra.xikou.shop.ui.welcome.SplashActivity;
import com.tencent.android.tpush.XGPushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends ShopTestSupport {

    @Test
    public void firstLaunchShowsTheIntroAndItsLastPageOpensLogin() throws Exception {
        // visible() attaches the activity's window, so the pager's page views exist as children
        // for the click loop below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        CustomViewPager pager = splash.findViewById(R.id.vPage_introduce);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, splash.findViewById(R.id.spalsh_img).getVisibility());
        // With the XGPushConfig stub, the token stays "" until XGPushManager.registerPush stores
        // one. A non-empty token therefore shows that the launch registered.
        assertFalse(XGPushConfig.getToken(splash).isEmpty());
        Intent shortcut = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());

        pager.setCurrentItem(3, false);
        pause();
        // Clicks every child that has a listener instead of one chosen by index, because a pager's
        // child order need not follow page order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick();
            }
        }
        assertEquals("23", SharedPreferencesConfig.getConfig(splash, Constant.LOOK_INTRDOUCE_VERSION));
        follow(LoginActivity.class);

        // The second launch shows the splash image and opens login after two seconds.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Bounds the delay: after 1.9 s of looper time nothing has started, and 0.2 s more (2.1 s
        // in all) must start LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
