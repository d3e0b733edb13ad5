/*
 * Tests of recording and sending a voice roar. Before each test, external storage is mounted and
 * the microphone is replaced by a source that makes a 440 Hz tone at real speed and counts its
 * reads in heard. press and hold send touch events to the record image while the main looper runs,
 * and sendDialog waits for the send dialog. One test checks the roar's fields and the uploaded MP3
 * on the server. The others check a recording whose raw file is gone, that destroying the screen
 * stops the microphone reads, a count of zero, and a shop without a location.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.lanbetra.xikou.shop.ui.roar.SendAudioActivity;
import com.lanbetra.xikou.utils.MyResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoarMapTest.PlaceNames.class)
public class SendAudioTest extends ShopTestSupport {

    /** The microphone's reads so far. */
    private static volatile int heard;

    /** The device's storage, and a microphone that hears a tone in real time: 8000 16-bit samples a second. */
    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app writes its audio under this root, so the folder is made before any screen
        // records.
        new File(MyResource.getPhoneRootPath()).mkdirs();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A running sample index across reads, so the sine wave carries on from one buffer to
            // the next without a jump.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                heard++;
                // Sleeps as long as the bytes would take to record: 8000 samples a second at 2
                // bytes each is 16 bytes a millisecond, so a 3200-byte buffer takes 200 ms.
                SystemClock.sleep(size / 16);
                // Steps two bytes per sample. The i + 1 bound stops before a trailing odd byte,
                // which is left unwritten.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // An amplitude of 8000 out of 32767, and 440 cycles per second at 8000 samples
                    // per second.
                    short value = (short) (8000 * Math.sin(sample * 2 * Math.PI * 440 / 8000));
                    // Little-endian: the low byte goes first, then the high byte.
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    /**
     * Logs in, opens the started MainActivity, then builds the send screen without making it
     * visible.
     */
    private static SendAudioActivity screen(String account, String password) throws Exception {
        LoginTest.logIn(account, password);
        follow(MainActivity.class);
        return Robolectric.buildActivity(SendAudioActivity.class).setup().get();
    }

    /** Presses the record image and keeps the finger on it for the time given. */
    private static long press(SendAudioActivity screen, long millis) throws Exception {
        // The same down time goes into the matching up event, so both events belong to one
        // gesture.
        long down = SystemClock.uptimeMillis();
        screen.findViewById(R.id.iv_mediaRecorder).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Uses the real clock, because the microphone sleeps in real time. The main looper is
        // idled every 50 ms, so the screen's posted updates run while the finger stays down.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return down;
    }

    /** Holds the record image for the time given, then lets go. */
    private static void hold(SendAudioActivity screen, long millis) throws Exception {
        long down = press(screen, millis);
        screen.findViewById(R.id.iv_mediaRecorder).dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static Dialog sendDialog() throws Exception {
        // The latest dialog may be another one; the wait lasts until the latest one carries the ok
        // button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aHeldRecordingIsSentAsMp3WithItsFields() throws Exception {
        // Runs first, so the location statics hold a city before the send screen is built; the
        // roar's cityname is checked against it below.
        RoarMapTest.locate(27.8274, 113.134, "株洲市");
        SendAudioActivity screen = screen("13800000001", "123456");
        type(screen, R.id.et_maxRobNum, "3");
        hold(screen, 3000);
        Dialog dialog = sendDialog();
        ((TextView) dialog.findViewById(R.id.edit_greetings)).setText("周末特惠");
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        waitFor(() -> "发布成功！".equals(latestToast()));
        assertTrue(screen.isFinishing());

        // The first roar stored for the logged-in shop's server record.
        Map<String, Object> roar = ((List<Map<String, Object>>) server.shop("101").get("roars")).get(0);
        assertEquals("株洲市", roar.get("cityname"));
        assertEquals("3", roar.get("robnum"));
        assertEquals("周末特惠", roar.get("remarkinfo"));
        // The hold lasted 3 s; at least 2 leaves room for timing at the start and end of the hold.
        assertTrue(Integer.parseInt((String) roar.get("audiotime")) >= 2);
        byte[] mp3 = server.upload((String) roar.get("audiofile"));
        assertTrue(mp3.length > 1000);
        // 0xFF followed by a byte with its top three bits set is the MPEG audio frame sync, so the
        // upload begins with a frame.
        assertEquals((byte) 0xFF, mp3[0]);
        assertEquals(0xE0, mp3[1] & 0xE0);
        // After sending, no .mp3 file is left in the app's audio folder.
        File[] left = new File(MyResource.getPhoneRootPath() + "/com.lanbetra.xikou/audio").listFiles((dir, name) -> name.endsWith(".mp3"));
        assertEquals(0, left.length);
    }

    @Test
    public void aRecordingThatCantBeConvertedIsToldAndLeavingReleasesTheMicrophone() throws Exception {
        SendAudioActivity screen = screen("13800000001", "123456");
        type(screen, R.id.et_maxRobNum, "3");
        long down = press(screen, 2500);
        // The raw recordings are deleted while the finger is still down, so the conversion on
        // release has nothing to read. Each delete must succeed.
        for (File raw : new File(MyResource.getPhoneRootPath() + "/com.lanbetra.xikou/audio").listFiles((dir, name) -> name.endsWith(".raw"))) {
            assertTrue(raw.delete());
        }
        screen.findViewById(R.id.iv_mediaRecorder).dispatchTouchEvent(MotionEvent.obtain(down, down + 2500, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> "录制失败，请重试！".equals(latestToast()));
        // After the failure, the state text is back to the screen's idle prompt.
        assertEquals("按住说话，松手即可发送录制内容", ((TextView) screen.findViewById(R.id.tv_recordState)).getText().toString());

        // A second screen is held for 1 s and then torn down without any release event.
        ActivityController<SendAudioActivity> leaving = Robolectric.buildActivity(SendAudioActivity.class).setup();
        press(leaving.get(), 1000);
        leaving.pause().stop().destroy();
        // Waits 500 ms for the recording to stop, then checks that the read count stays still for
        // a second. Any running reader would add to it at least every size/16 ms.
        Thread.sleep(500);
        int reads = heard;
        Thread.sleep(1000);
        assertEquals(reads, heard);
    }

    @Test
    public void aZeroCountIsRefusedAndAShopWithoutALocationIsTold() throws Exception {
        SendAudioActivity screen = screen("13800000002", "654321");
        type(screen, R.id.et_maxRobNum, "0");
        // With a count of zero, release gives the refusal toast and no send dialog: the latest
        // dialog has no ok button.
        hold(screen, 300);
        assertEquals("最大抢单次数输入有误！", latestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok));

        type(screen, R.id.et_maxRobNum, "2");
        hold(screen, 2500);
        // This account's shop is refused with the location toast after confirming, and its server
        // record never gains a roars list.
        sendDialog().findViewById(R.id.dialog_button_ok).performClick();
        waitFor(() -> "发布失败，请先在商家后台填写店铺准确的位置！".equals(latestToast()));
        assertNull(server.shop("102").get("roars"));
    }
}
