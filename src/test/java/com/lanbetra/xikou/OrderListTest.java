/*
 * Tests OrderListActivity against shop 101's orders held by the server: loading, paging by pulling
 * up, a failed page, the end of the list, search by phone, confirming and deleting through the
 * item dialog, and the menu's logout. pullUpAtTheEnd is shared: it brings the last row's bottom to
 * the list's bottom before pulling.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.orderlist.OrderListActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest extends ShopTestSupport {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(ListView list, int position) {
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls to the end of the list's last row, then pulls up. */
    static void pullUpAtTheEnd(ListView list, View refresh) {
        // setSelection first lays out the last row, then setSelectionFromTop puts its top at the
        // list height minus its own height; a list 800 high with a row 120 high puts the top at
        // 680.
        int last = list.getAdapter().getCount() - 1;
        list.setSelection(last);
        pause();
        list.setSelectionFromTop(last, list.getHeight() - list.getChildAt(list.getChildCount() - 1).getHeight());
        pause();
        pull(refresh, false);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ordersLoadPageSearchConfirmAndDelete() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        follow(MainActivity.class);
        // The second order loses both times on the server before the screen loads, so its row must
        // show "无".
        Map<String, Object> undated = ((List<Map<String, Object>>) server.shop("101").get("orders")).get(1);
        undated.remove("create_time");
        undated.remove("handel_time");
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().visible().get();
        final ListView list = orders.findViewById(R.id.morecomment_listview);
        // The first page holds five orders.
        waitFor(() -> list.getAdapter().getCount() == 5);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("未确认", text(first, R.id.item_order_state));
        assertEquals("外卖", text(first, R.id.item_order_eattype));
        assertTrue(text(first, R.id.item_order_content).contains("菜名:宫保鸡丁"));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("到店消费", text(second, R.id.item_order_eattype));
        assertEquals("无", text(second, R.id.item_record_time));
        assertEquals("无", text(second, R.id.item_order_eattime));

        View refresh = orders.findViewById(R.id.morecomment_refresh_layout);
        String base = System.getProperty("shop.server");
        // Port 1 refuses, so this pull fails with a toast; after restoring the address, the next
        // pull adds a sixth row and the third finds no more.
        System.setProperty("shop.server", "http://127.0.0.1:1/");
        pullUpAtTheEnd(list, refresh);
        waitFor(() -> "获取数据失败，请稍候再试!".equals(latestToast()));
        System.setProperty("shop.server", base);
        pullUpAtTheEnd(list, refresh);
        waitFor(() -> list.getAdapter().getCount() == 6);
        pullUpAtTheEnd(list, refresh);
        waitFor(() -> "没有更多信息".equals(latestToast()));
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.GONE, orders.findViewById(R.id.linear_showFail).getVisibility());

        tap(orders, R.id.common_searcher);
        type(orders, R.id.img_main_search_et, "13700000001");
        tap(orders, R.id.img_main_searcher);
        // Searching by this mobile number leaves three rows, each checked below.
        waitFor(() -> list.getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals("13700000001", row(list, i).get("u_mobile"));
        }

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Confirming sets ops_status to "1" on the first row and closes the dialog.
        waitFor(() -> "1".equals(row(list, 0).get("ops_status")));
        assertFalse(dialog.isShowing());

        pause();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The same dialog object is clicked again; deleting the first order leaves two rows, and
        // the first is no longer id "1".
        dialog.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertFalse("1".equals(row(list, 0).get("id")));
    }

    @Test
    public void theMenusLogOutClearsTheUserAndOpensLogin() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        follow(MainActivity.class);
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().visible().get();
        // PopupMenu gives a real Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(orders, orders.getWindow().getDecorView()).getMenu();
        assertTrue(orders.onCreateOptionsMenu(menu));
        assertEquals("退出登录", menu.findItem(R.id.menu_settings).getTitle());
        // Runs the menu item the way a tap in the options panel would.
        orders.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_settings, 0);
        assertEquals("", DE.getUserId());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(orders.isFinishing());
    }
}
