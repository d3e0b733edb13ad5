/*
 * Tests of the screens where a shop manages its own roars and the users who accepted them. open
 * logs in and builds the shop's request list; requests waits for its rows. roars and users read
 * the server's stored data back so that the tests can check what a cancel or complaint changed.
 * The first test covers the list, its guide image, its menu and cancelling a request. The second
 * opens one request's users and complains about one user and cancels another through
 * OrderManageActivity.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.roar.AcceptUserOrderListActivity;
import com.lanbetra.xikou.shop.ui.roar.OrderManageActivity;
import com.lanbetra.xikou.shop.ui.roar.ShopOrderListActivity;
import com.lanbetra.xikou.shop.ui.roar.ShopOrderReportActivity;
import com.lanbetra.xikou.shop.ui.roar.ShoperAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShopRequestsTest extends ShopTestSupport {

    /** The shop's own requests, once loaded. */
    private static ListView requests(ShopOrderListActivity screen) throws Exception {
        ListView list = screen.findViewById(R.id.morecomment_listview);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private ShopOrderListActivity open() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        follow(MainActivity.class);
        return Robolectric.buildActivity(ShopOrderListActivity.class).setup().visible().get();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> roars() {
        return (List<Map<String, Object>>) server.shop("101").get("roars");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> users(int roar) {
        return (List<Map<String, Object>>) roars().get(roar).get("users");
    }

    @Test
    public void theShopsRequestsAreListedAndCancelled() throws Exception {
        ShopOrderListActivity screen = open();
        ListView list = requests(screen);
        // The shop has two requests, and the first shows two accepting users.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("接单用户：2", TablesTest.text(list, 0, R.id.tv_acceptUserNum));
        pullUpOfflineThenOnline(list, "rora/shops_order_list");

        // The guide image shows at first, and a tap hides it. A screen built afterwards starts
        // with it hidden, so the dismissal is kept beyond the first screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_zhiyin).getVisibility());
        tap(screen, R.id.iv_zhiyin);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.iv_zhiyin).getVisibility());
        ShopOrderListActivity later = Robolectric.buildActivity(ShopOrderListActivity.class).setup().get();
        assertEquals(View.INVISIBLE, later.findViewById(R.id.iv_zhiyin).getVisibility());

        // The title opens a popup menu; its report entry starts the report screen.
        tap(screen, R.id.tv_showtitle);
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.text_report).performClick();
        assertEquals(ShopOrderReportActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        tap(screen, R.id.tv_account);
        assertEquals(ShoperAccountActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Cancelling row 1 leaves one row on screen. The server still holds both roars, and the
        // second is "903".
        list.getAdapter().getView(1, null, list).findViewById(R.id.tv_cancel).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("取消订单成功", latestToast());
        assertEquals(2, roars().size());
        assertEquals("903", roars().get(1).get("roraid"));
    }

    /** Opens OrderManageActivity for the row's user, as the row's order-state handler does. */
    private static OrderManageActivity manage(ListView users, int row) throws Exception {
        // The row is built fresh, so the click runs the handler the adapter binds for this row.
        users.getAdapter().getView(row, null, users).findViewById(R.id.tv_orderState).performClick();
        return follow(OrderManageActivity.class);
    }

    @Test
    public void aUserOfARequestIsComplainedAboutAndCancelled() throws Exception {
        ListView list = requests(open());
        // A click on row 0 starts AcceptUserOrderListActivity; the test builds it from the started
        // intent, so the screen gets the request's extras.
        list.performItemClick(null, 0, 0);
        ListView users = Robolectric.buildActivity(AcceptUserOrderListActivity.class, shadowOf(app()).getNextStartedActivity())
                .setup().visible().get().findViewById(R.id.morecomment_listview);
        waitFor(() -> users.getAdapter().getCount() == 2);
        pullUpOfflineThenOnline(users, "rora/shops_order_list_userinfo");

        OrderManageActivity manage = manage(users, 0);
        // The second radio button shows the complaint panel.
        manage.findViewById(R.id.radioButton2).performClick();
        assertEquals(View.VISIBLE, manage.findViewById(R.id.linear_complain).getVisibility());
        type(manage, R.id.et_reason, "差");
        // The panel's second child is the submit control.
        View complain = ((ViewGroup) manage.findViewById(R.id.linear_complain)).getChildAt(1);
        complain.performClick();
        assertEquals("请仔细描述下原因！", latestToast());
        pause();
        type(manage, R.id.et_reason, "多次爽约不到店");
        complain.performClick();
        waitFor(() -> "投诉已受理！".equals(latestToast()));
        // An accepted complaint starts ShopOrderListActivity; following it also checks that this
        // was the screen started.
        follow(ShopOrderListActivity.class);
        assertEquals(1, server.complaints().size());
        assertEquals("多次爽约不到店", server.complaints().get(0).get("reason"));
        // On the server, the complained user of the first roar gets sp "1".
        assertEquals("1", users(0).get(0).get("sp"));

        OrderManageActivity cancel = manage(users, 1);
        ((ViewGroup) cancel.findViewById(R.id.linear_undo)).getChildAt(1).performClick();
        waitFor(() -> "订单取消成功！".equals(latestToast()));
        assertEquals(1, users(0).size());
        // Cancelling the second user leaves the first roar with one user, member "2001".
        assertEquals("2001", users(0).get(0).get("member_id"));
    }
}
