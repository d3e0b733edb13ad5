/*
 * Drives MainActivity's tiles, the coupon dialog and SettingActivity. home builds the home screen
 * with the check_is_roar extra that login passes, and opened reads and removes the next started
 * activity's class name, so each tap checks its own launch. Update checks go through
 * UmengUpdateAgent, set here to report either no update or a given UpdateResponse.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.order.OrderManager;
import com.lanbetra.xikou.shop.ui.orderlist.OrderListActivity;
import com.lanbetra.xikou.shop.ui.pay.UserPayActivity;
import com.lanbetra.xikou.shop.ui.roar.RoarMainActivity;
import com.lanbetra.xikou.shop.ui.setting.SettingActivity;
import com.torbebex.mobile.de.DE;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ShopTestSupport {

    private static MainActivity home(String checkIsRoar) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("check_is_roar", checkIsRoar)).setup().get();
    }

    private static String opened() {
        // Throws a NullPointerException if nothing was started, since getNextStartedActivity then
        // returns null.
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aCouponIsAcceptedOnceForItsShop() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        MainActivity main = follow(MainActivity.class);
        tap(main, R.id.layout_show_coupon_manager);
        Dialog input = ShadowDialog.getLatestDialog();
        input.findViewById(R.id.btn_card_up).performClick();
        // An empty coupon number is refused at once with a toast, with no server call.
        assertEquals("请输入优惠卷编号", latestToast());

        ((TextView) input.findViewById(R.id.card_num)).setText("XK1001");
        input.findViewById(R.id.btn_card_up).performClick();
        // A dialog holding btn_card_ok takes the input's place once the server accepts the coupon.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_ok) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        tap(main, R.id.user_coupon_verify);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_up).performClick();
        // Entering the same coupon again ends in the toast saying it is used, after the server
        // replies.
        waitFor(() -> "该优惠券已使用".equals(latestToast()));
    }

    @Test
    public void tilesOpenTheirScreensAndRoarNeedsItsGrant() {
        MainActivity main = home("1");
        tap(main, R.id.layout_show_caipin_order);
        assertEquals(OrderListActivity.class.getName(), opened());
        tap(main, R.id.layout_show_diancai_manager);
        assertEquals(OrderManager.class.getName(), opened());
        tap(main, R.id.user_money_pay);
        assertEquals(UserPayActivity.class.getName(), opened());
        tap(main, R.id.layout_show_roar_manager);
        assertEquals(RoarMainActivity.class.getName(), opened());

        // With "0" the roar tile only toasts; the null check works because opened has already
        // removed the earlier intents.
        tap(home("0"), R.id.layout_show_roar_manager);
        assertEquals("您暂未开通吼一声功能，请先开通！", latestToast());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void settingsCheckForUpdatesAndLogOut() throws Exception {
        MainActivity main = home("1");
        // shoperSet is called directly with a null view to open the settings screen.
        main.shoperSet(null);
        SettingActivity setting = follow(SettingActivity.class);
        // Lets the update check run without a Wi-Fi connection.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        tap(setting, R.id.update);
        assertEquals("没有更新", latestToast());

        UmengUpdateAgent.setAvailableUpdate(new UpdateResponse("2.4", "新功能"));
        tap(setting, R.id.update);
        // Cleared before the assertion, so later update checks report no update even when the
        // assertion fails.
        UmengUpdateAgent.setAvailableUpdate(null);
        assertEquals("发现新版本 2.4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Known values are set first so that logout clearing them can be seen.
        DE.setUserId("101");
        DE.setUserPassword("token");
        tap(setting, R.id.exit_btn);
        assertEquals("", DE.getUserId());
        assertEquals("", DE.getUserPassword());
        assertEquals(LoginActivity.class.getName(), opened());
    }
}
