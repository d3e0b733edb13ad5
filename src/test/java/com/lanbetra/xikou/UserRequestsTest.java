/*
 * Tests FavorableListActivity, the list of requests posted in the shop's city, which a shop can
 * grab or report. RoarMapTest.PlaceNames is installed as a Robolectric shadow, and logIn() places
 * the device in 株洲市 through RoarMapTest.locate. The tests switch cities by setting the static
 * LocationService.locationCity, and requests() builds a fresh screen on each call.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.roar.FavorableListActivity;
import com.lanbetra.xikou.utils.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoarMapTest.PlaceNames.class)
public class UserRequestsTest extends ShopTestSupport {

    private static FavorableListActivity requests() {
        return Robolectric.buildActivity(FavorableListActivity.class).setup().get();
    }

    /** The requests of the city the shop is in, once they have loaded. */
    private static ListView loaded(FavorableListActivity screen, int rows) throws Exception {
        ListView list = screen.findViewById(R.id.morecomment_listview);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private void logIn() throws Exception {
        RoarMapTest.locate(27.8274, 113.134, "株洲市");
        LoginTest.logIn("13800000001", "123456");
        follow(MainActivity.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theCitysRequestsAreListedAndGrabbedOnce() throws Exception {
        logIn();
        FavorableListActivity screen = requests();
        ListView list = loaded(screen, 3);
        // The publish time is shown as hours, minutes and seconds only.
        assertEquals("发布时间：10:20:30", TablesTest.text(list, 0, R.id.tv_ordertime));
        play(list, 0);
        // A successful grab shows a toast, finishes the screen and records shop 101 as the first
        // taker of request 501 on the server.
        TablesTest.confirm(list, 0, R.id.bt_getCoupon);
        waitFor(() -> "抢单成功".equals(latestToast()));
        assertTrue(screen.isFinishing());
        List<Map<String, Object>> takers = (List<Map<String, Object>>) server.request("501").get("takers");
        assertEquals("101", takers.get(0).get("storeid"));

        // Grabbing the same request again from a new screen must fail: the screen stays open and
        // the taker list still has one entry.
        FavorableListActivity again = requests();
        TablesTest.confirm(loaded(again, 3), 0, R.id.bt_getCoupon);
        waitFor(() -> "抢单失败了，再试一次!".equals(latestToast()));
        assertFalse(again.isFinishing());
        assertEquals(1, takers.size());
    }

    @Test
    public void aReportSendsTheChosenReason() throws Exception {
        logIn();
        ListView list = loaded(requests(), 3);
        // The row's operate view opens a list dialog. Choosing item 1 must send reporttype "2",
        // and the complaint names request 502 and user 2002.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tv_operate).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> "举报成功".equals(latestToast()));
        Map<String, String> complaint = server.complaints().get(0);
        assertEquals("502", complaint.get("roarid"));
        assertEquals("2002", complaint.get("userid"));
        assertEquals("2", complaint.get("reporttype"));
    }

    @Test
    public void aCityWithoutRequestsShowsThePanelUntilAReloadFindsSome() throws Exception {
        logIn();
        // 岳阳市 has no requests, so the failure panel shows. After switching back, a reload must
        // bring 3 rows and hide the panel.
        LocationService.locationCity = "岳阳市";
        FavorableListActivity screen = requests();
        waitFor(() -> screen.findViewById(R.id.linear_showFail).getVisibility() == View.VISIBLE);
        LocationService.locationCity = "株洲市";
        tap(screen, R.id.iv_reloadData);
        assertEquals(View.VISIBLE, loaded(screen, 3).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linear_showFail).getVisibility());
    }

    @Test
    public void offlineTheNetworkPanelShows() {
        // This test does not log in. Without an active network, the panel, its hint and the toast
        // must appear right after setup.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FavorableListActivity screen = requests();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_showFail).getVisibility());
        assertEquals("网络连接失败,请设置网络!", ((TextView) screen.findViewById(R.id.tv_showhintinfo)).getText().toString());
        assertEquals("网络连接失败！", latestToast());
    }
}
