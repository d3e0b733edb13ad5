/*
 * Base class for the shop app's Robolectric tests. Before each test, startServer starts a new
 * ShopServer and puts its address in the shop.server system property. It also keeps the device's
 * network info for online() and registers a listener that records each media player the app
 * creates. The helpers drive the main looper and touch input: waitFor polls a condition while
 * moving the looper on, and follow, play and pullUpOfflineThenOnline build on it. player and
 * connection are static and set in startServer, so the helpers that use them need it to have run
 * first.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Map;

import java.time.Duration;
import java.util.concurrent.Callable;

import shopserver.ShopServer;

/** Starts the stand-in shop server for each test and points the app at it. */
public abstract class ShopTestSupport {

    /**
     * A new server for each test; tests read recorded requests and stored data back from it.
     */
    protected ShopServer server;

    /** The media player that the app made last; a call that a real player refuses in its state fails. */
    private static ShadowMediaPlayer player;

    /** The device's network connection. */
    private static NetworkInfo connection;

    @Before
    public void startServer() throws Exception {
        server = new ShopServer(false);
        System.setProperty("shop.server", server.start());
        // Kept so that online(true) can restore the same network info after online(false) cleared
        // it.
        connection = app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Runs for every player the app creates and overwrites player each time, so play checks
        // the most recent one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            player = shadow;
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, for at most thirty seconds (a cold sandbox is
     * slow). The app's clock moves on as the wait goes, so a frame that a new window asked for is
     * drawn and stops holding back the replies queued behind it. A list that the app refills on a
     * thread of its own can be read mid-way: a condition that throws then counts as not yet.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock limit, since the condition may wait on work the app does on its own threads.
        long end = System.currentTimeMillis() + 30000;
        while (!holds(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // idleFor moves the looper's clock on by 20 ms as well as running due tasks, so each
            // round advances both clocks by about 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Any exception counts as false. A null result is unboxed inside the try, so it also counts as
     * false and does not escape.
     */
    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    /** Lets time pass on the main looper, as between two taps of a user. */
    protected static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns true only when a click listener ran, so a view that nothing handles
        // fails here.
        assertTrue(view.performClick());
        pause();
    }

    /** Drags a finger down (or up) across the view and lets go. */
    protected static void pull(View view, boolean down) {
        // Starts 20 px inside the starting edge and moves 300 px in two steps of 150, 50 ms apart,
        // then lets go. For an 800 px tall view pulled up: 780 to 630 to 480.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float from = down ? 20 : view.getHeight() - 20;
        float to = down ? from + 300 : from - 300;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, x, to, 0));
        pause();
    }

    /**
     * Taps the row's play button as a user would. The tap returns at once while the recording,
     * slow to load, is prepared; it then plays until the dialog's button stops it. A recording
     * that can't be opened leaves the same dialog, and its button closes it as well.
     */
    @SuppressWarnings("unchecked")
    protected static void play(ListView list, int position) throws Exception {
        Map<String, Object> row = (Map<String, Object>) list.getAdapter().getItem(position);
        // Registers the row's audio source with a 9000 ms duration and a 3000 ms preparation
        // delay, so preparing takes 3 s of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) row.get("audiofile")), new ShadowMediaPlayer.MediaInfo(9000, 3000));
        long tapped = SystemClock.uptimeMillis();
        list.getAdapter().getView(position, null, list).findViewById(R.id.bt_openMedia).performClick();
        // The tap must return within a second of real time, so preparing does not block it.
        assertTrue(SystemClock.uptimeMillis() - tapped < 1000);
        // Four seconds of looper time passes the 3 s preparation, after which the player must have
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pause();
        assertNotEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // The row map is changed in place, so the adapter's item now points to a new source; an
        // IOException is registered for that source to make opening it fail.
        row.put("audiofile", row.get("audiofile") + "?gone");
        ShadowMediaPlayer.addException(DataSource.toDataSource((String) row.get("audiofile")), new IOException("gone"));
        list.getAdapter().getView(position, null, list).findViewById(R.id.bt_openMedia).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pause();
        // After its failure dialog is closed, the player is left idle.
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
    }

    /** Takes the device off the network, or puts it back on. */
    protected static void online(boolean on) {
        // With no active network info, the app sees the device as offline.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? connection : null);
    }

    /**
     * Pulls up at the end of the loaded list while offline: the spinner stops. Back online, the
     * next pull asks the server for the page after the loaded ones.
     */
    protected void pullUpOfflineThenOnline(ListView list, String command) throws Exception {
        // The list's parent is the refresh layout that holds the spinner.
        View refresh = (View) list.getParent();
        // Read before pulling, so the wait below can tell when a new request arrives.
        String page = server.last(command).get("page");
        online(false);
        OrderListTest.pullUpAtTheEnd(list, refresh);
        assertEquals(View.GONE, refresh.findViewById(R.id.pull_to_load_progress).getVisibility());
        online(true);
        OrderListTest.pullUpAtTheEnd(list, refresh);
        waitFor(() -> !page.equals(server.last(command).get("page")));
        // The new request asks for the next page: for example "1" becomes "2".
        assertEquals(String.valueOf(Integer.parseInt(page) + 1), server.last(command).get("page"));
    }

    protected static String latestToast() {
        // Runs pending main-looper tasks first, so a toast posted by one of them is shown before
        // the text is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the screen that the activity starts and opens it as the host would. */
    protected static <T extends Activity> T follow(Class<T> screen) throws Exception {
        // A one-element array lets the lambda hand the intent out of the wait.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        // On a mismatch, the message is the class that was started.
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(screen.getName()));
        // Built from the started intent, so the screen receives its extras as the host would give
        // them.
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }
}
