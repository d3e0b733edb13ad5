/*
 * Tests of location handling and the roar map screen. PlaceNames replaces Geocoder so that any
 * reverse lookup returns the address a test sets. locate drives the login screen's chain of
 * services: LoginActivity starts LocationService, which starts MyLocationService. It then feeds
 * GPS fixes until LocationService records the city. pollers counts the threads running
 * LocationService's nested classes, to check that only one polls and that it ends on destroy.
 * SendAudioTest reuses both locate and PlaceNames, and so shares the static address list.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanbetra.xikou.myservice.MyLocationService;
import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.login.LoginActivity;
import com.lanbetra.xikou.shop.ui.roar.FavorableListActivity;
import com.lanbetra.xikou.shop.ui.roar.RoarMainActivity;
import com.lanbetra.xikou.shop.ui.roar.SendAudioActivity;
import com.lanbetra.xikou.shop.ui.roar.ShopOrderListActivity;
import com.lanbetra.xikou.utils.LocationService;
import com.tencent.tencentmap.lbssdk.TencentMapLBSApi;
import com.tencent.tencentmap.mapsdk.map.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric uses PlaceNames wherever the app calls Geocoder, for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoarMapTest.PlaceNames.class)
public class RoarMapTest extends ShopTestSupport {

    /** The platform's geocoder, answering every Geocoder with the address a test gives. */
    @Implements(Geocoder.class)
    public static class PlaceNames {
        /**
         * Static, so the value carries over between tests in the same JVM; locate sets it again
         * each time. It starts empty, so a lookup made before any locate finds no address.
         */
        static List<Address> found = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and the limit, so every lookup returns the same list.
            return found;
        }
    }

    /** Starts the login screen's two location services as the platform would, then feeds a fix. */
    static void locate(double latitude, double longitude, String city) throws Exception {
        TencentMapLBSApi.getInstance().removeLocationUpdate();
        // Both city fields are static. Clearing them makes the loop below wait for this call's
        // fix, instead of returning at once on a city that an earlier test left.
        LocationService.locationCity = LoginActivity.cityName = "";
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("湖南省");
        address.setLocality(city);
        // Whatever fix arrives, geocoding yields this city. The loop's exit therefore depends only
        // on the fix reaching LocationService.
        PlaceNames.found = Collections.singletonList(address);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent located = shadowOf(app()).getNextStartedService();
        // Resolves the started intent through the package manager, so the check covers how the
        // intent is declared as well as its target.
        Class<?> service = Class.forName(app().getPackageManager().resolveService(located, 0).serviceInfo.name);
        assertEquals(LocationService.class, service);
        // Start id 1 here and 2 for MyLocationService below; the started service's own intent is
        // passed on, so it sees the extras LoginActivity sent.
        Robolectric.buildService(LocationService.class, located).create().startCommand(0, 1);
        // LocationService starts MyLocationService when it is started; the test reads that intent
        // next.
        Intent mine = shadowOf(app()).getNextStartedService();
        assertEquals(MyLocationService.class.getName(), mine.getComponent().getClassName());
        Robolectric.buildService(MyLocationService.class, mine).create().startCommand(0, 2);

        LocationManager manager = app().getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The same fix, again and again, with the clock held: LocationService's listener comes on a
        // thread of its own, and each listener hears a fix once, so neither counts four and stops.
        long end = System.currentTimeMillis() + 30000;
        // Exits only once LocationService has stored the expected city. Each round idles the main
        // looper, so callbacks that the listeners posted there get to run.
        while (!city.equals(LocationService.locationCity)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(manager).simulateLocation(fix);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The threads that location services poll on. */
    private static long pollers() {
        // A thread counts when any frame of its stack belongs to a class whose name starts with
        // LocationService's name plus "$", that is, one of its nested or anonymous classes.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue())
                .anyMatch(frame -> frame.getClassName().startsWith(LocationService.class.getName() + "$"))).count();
    }

    @Test
    public void theLocationServicePollsOnOneThreadUntilItIsDestroyed() throws Exception {
        // Taken first, since pollers left by earlier tests in the same JVM may still be running.
        long before = pollers();
        // Two start commands on one instance; the assertion below allows just one new thread, so
        // the second start must not add a poller.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        Thread.sleep(300);
        assertEquals(before + 1, pollers());
        service.destroy();
        // Destroy need not end the thread at once; the loop gives it up to five seconds to drop
        // back to the baseline.
        long end = System.currentTimeMillis() + 5000;
        while (pollers() > before) {
            assertTrue("still polling", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void theMapCentresOnTheFixAndItsButtonsOpenTheirScreens() throws Exception {
        locate(27.8274, 113.134, "株洲市");
        // The coordinates are kept as strings, so 113.134 must come back as "113.134" and not in a
        // padded or rounded form.
        assertEquals("27.8274", LocationService.latitude);
        assertEquals("113.134", LocationService.longitude);
        assertEquals("27.8274", LoginActivity.latitude);
        assertEquals("株洲市", LoginActivity.cityName);

        RoarMainActivity roar = Robolectric.buildActivity(RoarMainActivity.class).setup().visible().get();
        MapView map = roar.findViewById(R.id.mapviewOverlay);
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        // GeoPoint takes millionths of a degree: 27.8274 × 1,000,000 = 27827400 and 113.134 ×
        // 1,000,000 = 113134000.
        Point fix = map.getProjection().toPixels(new GeoPoint(27827400, 113134000), null);
        // The first circle drawn on the canvas must lie within half a pixel of the fix's screen
        // point.
        assertEquals(fix.x, shadowOf(canvas).getDrawnCircle(0).centerX, 0.5f);
        assertEquals(fix.y, shadowOf(canvas).getDrawnCircle(0).centerY, 0.5f);
        // The fix's point is also the map view's centre, which shows that the map is centred on
        // the fix.
        assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), fix);

        tap(roar, R.id.bt_roarClass3);
        int white = roar.getResources().getColor(R.color.white);
        // Only the chosen button has a white ColorDrawable background and text in the title
        // colour; the other three must have neither.
        for (int id : new int[] {R.id.bt_roarClass1, R.id.bt_roarClass2, R.id.bt_roarClass3, R.id.bt_roarClass4}) {
            Button button = roar.findViewById(id);
            boolean chosen = id == R.id.bt_roarClass3;
            assertEquals(chosen, button.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) button.getBackground()).getColor() == white);
            assertEquals(chosen, button.getCurrentTextColor() == roar.getResources().getColor(R.color.roar_title_color));
        }

        ViewGroup bottom = roar.findViewById(R.id.layout_bottom);
        Class<?>[] screens = {SendAudioActivity.class, FavorableListActivity.class, ShopOrderListActivity.class};
        // The bottom bar's first three children, in order, start these three screens.
        for (int i = 0; i < 3; i++) {
            bottom.getChildAt(i).performClick();
            assertEquals(screens[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
