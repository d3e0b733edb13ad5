/*
 * Covers small helpers: SharedPreferencesConfig values and defaults, MyResource's folder, file,
 * resource and bitmap helpers on Robolectric's external storage, ProgressUtil's dialog, and
 * CustomViewPager's touch interception, which the static Constant.ISITEMSCROLL switches. Tests are
 * independent; the one that changes the static flag puts it back in finally so other tests see
 * false.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanbetra.xikou.application.SharedPreferencesConfig;
import com.lanbetra.xikou.comstant.Constant;
import com.lanbetra.xikou.shop.R;
import com.lanbetra.xikou.shop.ui.views.CustomViewPager;
import com.lanbetra.xikou.shop.ui.welcome.SplashActivity;
import com.lanbetra.xikou.utils.MyResource;
import com.lanbetra.xikou.utils.ProgressUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends ShopTestSupport {

    @Test
    public void preferencesKeepTheirValuesAndDefaults() {
        // Keys never saved come back with defaults: "" for the last user name, "0" for the save
        // flag, and "false" from getConfig for an unknown key.
        Map<String, String> config = SharedPreferencesConfig.config(app());
        assertEquals("", config.get(Constant.LAST_USER_NAME));
        assertEquals("0", config.get(Constant.IS_SAVE_LAST_USER_INFO));
        assertEquals("false", SharedPreferencesConfig.getConfig(app(), "never_saved"));
        SharedPreferencesConfig.saveConfig(app(), Constant.LAST_USER_NAME, "13800000001");
        assertEquals("13800000001", SharedPreferencesConfig.config(app()).get(Constant.LAST_USER_NAME));
        assertEquals("13800000001", SharedPreferencesConfig.getConfig(app(), Constant.LAST_USER_NAME));
    }

    @Test
    public void filesFoldersAndBitmapsOnTheStorage() throws Exception {
        // Before external storage is mounted, createFile answers "error1" instead of creating
        // anything.
        assertEquals("error1", MyResource.createFile("xikou", "notes"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String root = MyResource.getPhoneRootPath();
        // Creates the storage root so the calls below have a place to create their folders.
        new File(root).mkdirs();
        assertEquals("请输入一级目录名称", MyResource.createFile("", "notes"));
        assertEquals("请输入二级目录名称", MyResource.createFile("xikou", ""));
        assertEquals("success", MyResource.createFile("xikou", "notes"));
        assertTrue(new File(root + "/xikou/notes").isDirectory());
        // The one-argument form creates the missing folders and the file; a bare file name with no
        // folder answers "sys error".
        assertEquals("success", MyResource.createFile("xikou/logs/a/today.txt"));
        assertTrue(new File(root + "/xikou/logs/a/today.txt").isFile());
        assertEquals("sys error", MyResource.createFile("today.txt"));

        // false overwrites and true appends; readFileContent returns the lines, and an empty list
        // for a file that does not exist.
        MyResource.writeFileData("xikou/logs/a/today.txt", "第一行\n", false);
        MyResource.writeFileData("xikou/logs/a/today.txt", "第二行", true);
        assertEquals(Arrays.asList("第一行", "第二行"), MyResource.readFileContent(root + "/xikou/logs/a/today.txt"));
        assertTrue(MyResource.readFileContent(root + "/none.txt").isEmpty());

        // Resources are looked up by drawable name, with -1 for a name that does not exist.
        assertEquals(R.drawable.mark_location, MyResource.getResourse("mark_location"));
        assertEquals(-1, MyResource.getResourse("no_such_picture"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1600;
        options.outHeight = 1200;
        // 1600×1200 toward 400×300 gives 4; 300×400 toward 150×100 gives 2; when the request is
        // larger than the image the result stays 1.
        assertEquals(4, MyResource.calculateInSampleSize(options, 400, 300));
        options.outWidth = 300;
        options.outHeight = 400;
        assertEquals(2, MyResource.calculateInSampleSize(options, 150, 100));
        assertEquals(1, MyResource.calculateInSampleSize(options, 400, 400));

        // The decoded width is 12 for a 10×10 request, so the requested size is not an exact
        // output size.
        assertEquals(12, MyResource.getBitmapResourse(app().getResources(), R.drawable.mark_location, 10, 10).getWidth());
        File picture = new File(root + "/xikou/notes/dot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An 8×8 PNG requested at 4×4 comes back 4 wide.
        assertEquals(4, MyResource.getBitmapResourse(picture.getPath(), 4, 4).getWidth());
    }

    @Test
    public void theProgressDialogShowsAndGoes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressUtil.showProgress(activity, "正在加载...");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在加载...", shadowOf(dialog).getMessage().toString());
        // dismissProgress takes no argument, so it closes the dialog that showProgress opened
        // last.
        ProgressUtil.dismissProgress();
        assertFalse(dialog.isShowing());
    }

    /** Drags across the pager and tells whether it took the gesture from its pages. */
    private static boolean intercepts(CustomViewPager pager) {
        // Both events share one down time; the move comes 50 ms later, 200 px to the left on the
        // same row, a clear horizontal drag.
        long time = SystemClock.uptimeMillis();
        pager.onInterceptTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250, 100, 0));
        return pager.onInterceptTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
    }

    @Test
    public void theIntroPagerLeavesSwipesToItsPagesWhileItemsScroll() {
        CustomViewPager pager = Robolectric.buildActivity(SplashActivity.class).setup().visible().get()
                .findViewById(R.id.vPage_introduce);
        try {
            // While items scroll, the pager must not take the drag, leaving it to its page.
            Constant.ISITEMSCROLL = true;
            assertFalse(intercepts(pager));
            Constant.ISITEMSCROLL = false;
            assertTrue(intercepts(pager));
        } finally {
            // Restored even when an assertion fails, since the flag is static and shared with
            // other tests.
            Constant.ISITEMSCROLL = false;
        }
    }
}
