/*
 * Covers the shop's table list (OrderManager) and order screen (OrderDetail) against the test
 * server: returning dishes, checkout and clearing, offline use, and a stale token. The text and
 * confirm helpers, also used by UserRequestsTest, build a row with the adapter's getView and read
 * or tap it directly. They therefore work on rows the ListView has not laid out.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.order.OrderDetail;
import com.lanbetra.xikou.shop.ui.order.OrderManager;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TablesTest extends ShopTestSupport {

    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Taps the row's button and confirms its dialog. */
    static void confirm(ListView list, int position, int button) {
        // The row's button must open an AlertDialog, and its positive button accepts the action.
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pause();
    }

    private OrderManager tables() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        MainActivity main = follow(MainActivity.class);
        tap(main, R.id.layout_show_diancai_manager);
        return follow(OrderManager.class);
    }

    @Test
    public void anOrderedTableGivesBackDishesOneAtATime() throws Exception {
        ListView list = tables().findViewById(R.id.morecomment_listview);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("已下单", text(list, 0, R.id.tv_status));
        list.performItemClick(null, 0, 0);
        OrderDetail detail = follow(OrderDetail.class);
        ListView dishes = detail.findViewById(R.id.morecomment_listview);
        TextView total = detail.findViewById(R.id.tv_totalPrice);
        // Worked numbers from the steps below: 68 = 38 for row 0 + 2 × 2.0 for 米饭 + 26 for the
        // fish. Returning one 米饭 gives 66, dropping row 0 gives 28, and returning the fish leaves
        // 2.0.
        waitFor(() -> total.getText().toString().equals("￥68.0"));
        assertEquals(3, dishes.getAdapter().getCount());
        assertEquals("位置：A1", ((TextView) detail.findViewById(R.id.tv_desk_name)).getText().toString());

        confirm(dishes, 1, R.id.bt_subtraction);
        waitFor(() -> total.getText().toString().equals("￥66.0"));
        assertEquals("× 1", text(dishes, 1, R.id.tv_quantity));
        // Keeps the fish's row view built at position 2 before row 0 is removed. Clicking it
        // later, when the fish sits at position 1, must still return the fish, so a stale row view
        // acts on its own dish and not on its old position.
        View fish = dishes.getAdapter().getView(2, null, dishes);
        confirm(dishes, 0, R.id.bt_subtraction);
        waitFor(() -> dishes.getAdapter().getCount() == 2);
        assertEquals("￥28.0", total.getText().toString());
        assertEquals("米饭", text(dishes, 0, R.id.tv_name));

        fish.findViewById(R.id.bt_subtraction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> total.getText().toString().equals("￥2.0"));
        assertEquals(1, dishes.getAdapter().getCount());
        assertEquals("米饭", text(dishes, 0, R.id.tv_name));
    }

    @Test
    public void offlineTheTablesKeepTheirPageAndTheRecordButtonWaitsForRows() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        follow(MainActivity.class);
        online(false);
        // The first screen is built and tapped while offline with nothing asserted, so it only has
        // to survive the tap. The rows are then loaded on a second screen once back online.
        tap(Robolectric.buildActivity(OrderManager.class).setup().get(), R.id.bt_selectRecord);
        online(true);
        ListView list = Robolectric.buildActivity(OrderManager.class).setup().visible().get().findViewById(R.id.morecomment_listview);
        waitFor(() -> list.getAdapter().getCount() == 4);
        pullUpOfflineThenOnline(list, "dish/desklist");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tablesAreCheckedOutAndClearedFromTheList() throws Exception {
        ListView list = tables().findViewById(R.id.morecomment_listview);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Checking out row 3 must turn its status to 空闲 in the list and set desk 3's status to "0"
        // on the server.
        confirm(list, 3, R.id.bt_paydata);
        waitFor(() -> "空闲".equals(text(list, 3, R.id.tv_status)));
        assertEquals("结账成功!", latestToast());
        List<Map<String, Object>> desks = (List<Map<String, Object>>) server.shop("101").get("desks");
        assertEquals("0", desks.get(3).get("status"));

        assertEquals("点菜中", text(list, 1, R.id.tv_status));
        confirm(list, 1, R.id.bt_cleandata);
        waitFor(() -> "清台成功!".equals(latestToast()));
        waitFor(() -> "空闲".equals(text(list, 1, R.id.tv_status)));
    }

    @Test
    public void aStaleTokenSendsTheTableListToTheLoginScreen() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        follow(MainActivity.class);
        // After login the password is replaced by one the server rejects. Opening the table list
        // must then lead to LoginActivity and clear the user id.
        DE.setUserPassword("stale");
        Robolectric.buildActivity(OrderManager.class).setup();
        follow(LoginActivity.class);
        assertEquals("", DE.getUserId());
    }
}
