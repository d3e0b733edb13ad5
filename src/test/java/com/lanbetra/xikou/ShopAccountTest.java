/*
 * Tests of the shop account screen: its balance, a purchases list that loads page by page as it is
 * pulled, and complaining about a purchase. open logs in, builds the screen visible and waits for
 * the balance text. It keeps the list and its refresh layout in fields, which pullTo and complain
 * use, so open must run first in every test.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.roar.ShoperAccountActivity;
import com.lanbetra.xikou.shop.ui.views.PullToRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShopAccountTest extends ShopTestSupport {

    private ShoperAccountActivity account;
    private ListView purchases;
    private PullToRefreshView refresh;

    /**
     * Waits for the balance text, so the screen's first load has arrived before a test pulls.
     */
    private void open() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        follow(MainActivity.class);
        account = Robolectric.buildActivity(ShoperAccountActivity.class).setup().visible().get();
        purchases = account.findViewById(R.id.purchese_list);
        refresh = account.findViewById(R.id.more_purchese_list_layout);
        TextView balance = account.findViewById(R.id.tv_account_money);
        waitFor(() -> balance.getText().toString().equals("账户余额：1280"));
    }

    /** Pulls, and waits for the list to hold the first purchase id given with the rows given. */
    private void pullTo(boolean down, String firstId, int rows) throws Exception {
        if (down) {
            pull(refresh, true);
        } else {
            OrderListTest.pullUpAtTheEnd(purchases, refresh);
        }
        waitFor(() -> purchases.getAdapter().getCount() == rows
                && firstId.equals(((Map<?, ?>) purchases.getAdapter().getItem(0)).get("purchese_id")));
    }

    @Test
    public void pullsLoadThePurchasesPageByPage() throws Exception {
        open();
        // The first page holds 10 rows.
        pullTo(true, "7001", 10);
        pullUpOfflineThenOnline(purchases, "company/purcheselist");
        waitFor(() -> purchases.getAdapter().getCount() == 20);
        // 23 rows means a last page of 3 after two pages of 10; row 10 starts the second page,
        // whose first id is "7011".
        pullTo(false, "7001", 23);
        assertEquals("7011", ((Map<?, ?>) purchases.getAdapter().getItem(10)).get("purchese_id"));
        // One more pull at the end finds nothing further and only shows a toast.
        OrderListTest.pullUpAtTheEnd(purchases, refresh);
        assertEquals("喜扣君没发现更多数据！", latestToast());
    }

    private void complain(String reason) {
        // A fresh row view from getView, so the click runs the listener the adapter binds for row
        // 0.
        purchases.getAdapter().getView(0, null, purchases).findViewById(R.id.item_pur_complain).performClick();
        pause();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pause();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPurchaseIsComplainedAboutWithAGoodReason() throws Exception {
        open();
        pullTo(true, "7001", 10);
        // A one-character reason is refused with a toast, and no complaint reaches the server.
        complain("差");
        assertEquals("请仔细描述下原因！", latestToast());
        assertEquals(0, server.complaints().size());

        complain("重复扣费");
        waitFor(() -> server.complaints().size() == 1);
        // On the server, the complained purchase's purchese_type becomes "2".
        assertEquals("2", ((List<Map<String, Object>>) server.shop("101").get("purchases")).get(0).get("purchese_type"));
        waitFor(() -> "已投诉".equals(TablesTest.text(purchases, 0, R.id.item_pur_state)));
        // Pulling up after the complaint still gives 20 rows, with row 10 again "7011", so the
        // complaint neither reset nor shifted the list.
        pullTo(false, "7001", 20);
        assertEquals("7011", ((Map<?, ?>) purchases.getAdapter().getItem(10)).get("purchese_id"));
    }
}
