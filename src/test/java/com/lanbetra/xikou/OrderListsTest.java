/*
 * Robolectric tests of three order-list screens, run against the server that ShopTestSupport
 * starts for each test. Each test logs in, opens the MainActivity that login starts, then builds a
 * list screen and waits for its adapter to hold an exact number of rows. The first test plays a
 * row's recording on each screen and checks that an offline pull-up loads nothing while the next
 * online pull-up asks for the next page. It also checks that a row's call button dials the row's
 * number once its dialog is confirmed. The second test checks the screen a shop sees when it has
 * no orders.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.roar.RobUserOrderListActivity;
import com.lanbetra.xikou.shop.ui.roar.ShopOrderComplaintActivity;
import com.lanbetra.xikou.shop.ui.roar.ShopOrderReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderListsTest extends ShopTestSupport {

    /**
     * Login must come first: the list screens are built only after the started MainActivity has
     * been opened.
     */
    private static void logIn(String account, String password) throws Exception {
        LoginTest.logIn(account, password);
        follow(MainActivity.class);
    }

    /**
     * Waits for the exact row count rather than any rows. Until the first load arrives, the
     * adapter can be null; waitFor counts the thrown exception as not yet, so the test keeps
     * waiting instead of failing.
     */
    private static ListView loaded(Class<? extends Activity> screen, int rows) throws Exception {
        ListView list = Robolectric.buildActivity(screen).setup().visible().get().findViewById(R.id.morecomment_listview);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void theRobListPagesAndCallsTheUser() throws Exception {
        logIn("13800000001", "123456");
        ListView robbed = loaded(RobUserOrderListActivity.class, 20);
        assertEquals("李四", TablesTest.text(robbed, 1, R.id.nickname));
        play(robbed, 1);
        pullUpOfflineThenOnline(robbed, "rora/shops_rob_order_list");
        // The online pull-up appends the next page: 20 rows of the first page plus 1 row gives 21.
        waitFor(() -> robbed.getAdapter().getCount() == 21);

        // getView with a null convertView builds a fresh row, so the click runs the listener the
        // adapter binds for row 1.
        robbed.getAdapter().getView(1, null, robbed).findViewById(R.id.call).performClick();
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tel:13700000002", shadowOf(call).getMessage().toString());
        call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handler start the call before the started activity is read.
        pause();
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13700000002", dial.getDataString());

        ListView complained = loaded(ShopOrderComplaintActivity.class, 2);
        assertEquals("订单时间：1765800000", TablesTest.text(complained, 0, R.id.tv_addtime));
        play(complained, 0);
        pullUpOfflineThenOnline(complained, "rora/shops_rob_order_list");
        ListView reported = loaded(ShopOrderReportActivity.class, 1);
        assertEquals("9'", TablesTest.text(reported, 0, R.id.tv_mediatime));
        play(reported, 0);
        pullUpOfflineThenOnline(reported, "rora/shops_order_list");
    }

    @Test
    public void anEmptyListShowsTheNoDataPanel() throws Exception {
        logIn("13800000002", "654321");
        // The screen is only set up, not made visible; the wait is on the no-data panel instead of
        // a row count.
        Activity report = Robolectric.buildActivity(ShopOrderReportActivity.class).setup().get();
        waitFor(() -> report.findViewById(R.id.linear_showFail).getVisibility() == View.VISIBLE);
        // While the no-data panel shows, the refresh layout that holds the list is gone.
        assertEquals(View.GONE, report.findViewById(R.id.morecomment_refresh_layout).getVisibility());
    }
}
