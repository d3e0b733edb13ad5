/*
 * Exercises the request engine reached through DE and ServerEngine against the ShopServer in the
 * inherited field server: reply codes, delivery while the garbage collector runs, logout on a
 * stale token, encrypted replies, the reply cache keyed by an MD5 of the request, the class tree
 * loaded after login, and file uploads. Each call is handed a Reply, which records what its
 * callback received; await polls that Reply's done flag through waitFor from ShopTestSupport.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanbetra.xikou.shop.ui.main.MainActivity;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.torbebex.mobile.de.ServerEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class DataEngineTest extends ShopTestSupport {

    /** What a server call handed its callback. */
    static class Reply implements ServerCallback {
        /**
         * volatile because the callback and the polling test may run on different threads; done is
         * written after the other fields, so once it reads true they are visible too.
         */
        volatile boolean done;
        Object data;
        boolean success;
        int code;
        String message;

        @Override
        public boolean serverCallback(String name, Object data, boolean success, int code, String message,
                Map<String, Object> params) {
            this.data = data;
            this.success = success;
            this.code = code;
            this.message = message;
            done = true;
            return true;
        }

        /**
         * Returns this so a call can be chained, as in unknown.await().code.
         */
        Reply await() throws Exception {
            waitFor(() -> done);
            return this;
        }
    }

    /**
     * The tests expect the server to answer province(26) with three cities, the first of them 长沙市.
     */
    private static Map<String, Object> province(int id) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        return params;
    }

    @SuppressWarnings("unchecked")
    private static String firstCity(Reply reply) {
        // Assumes the data is a list of maps with a name key; any other reply throws
        // ClassCastException.
        return (String) ((List<Map<String, Object>>) reply.data).get(0).get("name");
    }

    @Test
    public void aReplyReachesTheCallbackAndFailuresHaveTheirCodes() throws Exception {
        Reply cities = new Reply();
        DE.serverCall("citylist", province(26), cities);
        cities.await();
        assertTrue(cities.success);
        assertEquals(0, cities.code);
        assertEquals("成功", cities.message);
        assertEquals(3, ((List<?>) cities.data).size());
        assertEquals("长沙市", firstCity(cities));

        Reply unknown = new Reply();
        // Null params are accepted; a command the server does not know comes back with its HTTP
        // status 404 as the code.
        DE.serverCall("nothing/here", null, unknown);
        assertEquals(404, unknown.await().code);
        assertFalse(unknown.success);

        Reply notJson = new Reply();
        DE.serverCall("files/roar.mp3", null, notJson);
        // A file whose body is not JSON gives -2, kept apart from -1 for a failed connection.
        assertEquals(-2, notJson.await().code);

        // Nothing listens on port 1 at loopback, so the connection is refused; the test expects
        // the new property to apply to the very next call.
        System.setProperty("shop.server", "http://127.0.0.1:1/");
        Reply refused = new Reply();
        DE.serverCall("citylist", province(26), refused);
        assertEquals(-1, refused.await().code);
        assertFalse(refused.success);
    }

    @Test
    public void aReplyWaitingWhileTheCollectorRunsStillArrives() throws Exception {
        // Robolectric's paused queue lets the test count messages waiting for the main looper.
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        int before = queue.internalGetSize();
        Reply cities = new Reply();
        DE.serverCall("citylist", province(26), cities);
        // loopj's start, reply and finish wait on the main looper, which runs only when the test idles it.
        for (int i = 0; i < 500 && queue.internalGetSize() < before + 3; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // A collection runs while the reply is still queued; the assertion then expects the
        // callback to be reached anyway.
        System.gc();
        assertEquals("长沙市", firstCity(cities.await()));
    }

    /** Logs in; the user id read after it reloads the class tree (past the engine's two-second pause between reloads). */
    private static void logInAndReloadTheClassTree() throws Exception {
        LoginTest.logIn("13800000001", "123456");
        follow(MainActivity.class);
        DE.setUserId("101");
        // 2100 ms is past the two-second pause, so the getUserId call below can trigger the
        // reload.
        Thread.sleep(2100);
        DE.getUserId();
    }

    @Test
    public void aStaleTokenLogsOutExceptDuringAnUpload() throws Exception {
        logInAndReloadTheClassTree();
        // The class tree has come, so no other reply ends the upload.
        waitFor(() -> ServerEngine.readDataFromCache("index/classlist", new HashMap<>()) != null);
        // A password the server does not accept as a token, so its replies carry code 1001.
        DE.setUserPassword("stale");
        File picture = File.createTempFile("logo", ".png");
        Reply upload = new Reply();
        // For an upload, code 1001 reaches the callback but the stored id and password stay as
        // they were.
        ServerEngine.uploadFile("upload", "file", picture, upload);
        assertEquals(1001, upload.await().code);
        assertEquals("101", DE.getUserId());
        assertEquals("stale", DE.getUserPassword());

        Reply call = new Reply();
        // The same code on an ordinary call clears the id and password and leaves the user logged
        // out.
        DE.serverCall("citylist", province(26), call);
        assertEquals(1001, call.await().code);
        assertEquals("", DE.getUserId());
        assertEquals("", DE.getUserPassword());
        assertFalse(DE.isLogin());
    }

    @Test
    public void encryptedRepliesAreRead() throws Exception {
        ShopServer encrypting = new ShopServer(true);
        System.setProperty("shop.server", encrypting.start());
        try {
            DE.setEncryption("true");
            Reply cities = new Reply();
            DE.serverCall("citylist", province(26), cities);
            assertEquals("长沙市", firstCity(cities.await()));
        } finally {
            // In finally, so later tests get plain replies even when the assertion above fails.
            DE.setEncryption("false");
            encrypting.stop();
        }
    }

    @Test
    public void theLastGoodReplyIsCachedUnderTheRequestsMd5() throws Exception {
        Map<String, Object> params = province(26);
        // Removing first means an earlier run's cache cannot answer, which the null on the next
        // line confirms.
        ServerEngine.removeRequestCache("citylist", params);
        Reply first = new Reply();
        // With true, the call returns any cached data at once (null when there is none) and still
        // sends the request, whose reply reaches the callback.
        assertNull(ServerEngine.serverCall("citylist", params, first, true));
        first.await();
        File cached = new File(DE.getCachePath() + ServerEngine.getMD5FromRequest("citylist", params));
        // The cache file may appear after the callback, so the test waits for it rather than
        // checking once.
        waitFor(cached::exists);
        assertTrue(cached.getPath().startsWith(DE.getAppPath() + "/" + DE.getUserId() + "/CACHE/"));

        Reply second = new Reply();
        // The second call returns the three cities from the cache at once, and second.await shows
        // the request still went out.
        List<?> fromCache = (List<?>) ServerEngine.serverCall("citylist", params, second, true);
        assertEquals(3, fromCache.size());
        second.await();
        assertTrue(ServerEngine.removeRequestCache("citylist", params));
        assertNull(ServerEngine.readDataFromCache("citylist", params));
        assertNull(ServerEngine.readDataFromCache("citylist", province(19)));

        Map<String, Object> inChangsha = new HashMap<>();
        inChangsha.put("city", "长沙市1");
        // The map is changed after writing; the lookup with the new value finds nothing, showing
        // values, not only keys, feed the MD5.
        ServerEngine.writeDataToCache("citylist", inChangsha, "{\"data\":[\"岳麓区\"]}");
        inChangsha.put("city", "长沙市2");
        assertNull(ServerEngine.readDataFromCache("citylist", inChangsha));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loggingInLoadsTheClassTree() throws Exception {
        logInAndReloadTheClassTree();
        // Waits both for the server to have seen the class list request and for the tree to be
        // readable.
        waitFor(() -> server.last("index/classlist") != null && DE.getChildrensFromClassId("1") != null);
        List<Object> chinese = DE.getChildrensFromClassId("1");
        assertEquals(2, chinese.size());
        assertEquals("湘菜", ((Map<String, Object>) chinese.get(0)).get("className"));
        // Id "0" has two children, the known id "11" an empty list, and an unknown id like "99"
        // null.
        assertEquals(2, DE.getChildrensFromClassId("0").size());
        assertTrue(DE.getChildrensFromClassId("11").isEmpty());
        assertNull(DE.getChildrensFromClassId("99"));
    }

    /**
     * Matches the shape of ServerEngine's upload methods, so they can be listed as method
     * references below.
     */
    @FunctionalInterface
    interface Upload {
        void send(String command, String field, File file, ServerCallback callback);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void uploadsAreStoredAndAnswerTheirUrls() throws Exception {
        ShopServer images = new ShopServer(false);
        System.setProperty("shop.image.server", images.start());
        try {
            File picture = File.createTempFile("picture", ".jpg");
            Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});
            Upload[] toImages = {ServerEngine::uploadFillLog, ServerEngine::uploadFillImage,
                    ServerEngine::uploadFillLicense, ServerEngine::uploadFilltaxpic, ServerEngine::uploadFillOrganization};
            for (Upload upload : toImages) {
                Reply reply = new Reply();
                upload.send("upload", "file", picture, reply);
                String url = (String) ((Map<String, Object>) reply.await().data).get("url");
                assertArrayEquals(new byte[] {1, 2, 3, 4}, images.upload(url));
            }
            // The five image uploads went to the image server only, so the main server recorded no
            // upload.
            assertNull(server.last("upload"));

            LoginTest.logIn("13800000001", "123456");
            follow(MainActivity.class);
            Reply mine = new Reply();
            ServerEngine.uploadFile("upload", "file", picture, mine);
            // After login, uploadFile goes to the main server and the request carries the shop's
            // user id 101.
            assertArrayEquals(new byte[] {1, 2, 3, 4}, server.upload((String) ((Map<String, Object>) mine.await().data).get("url")));
            assertEquals("101", server.last("upload").get("userid"));
        } finally {
            // Cleared in finally so later tests do not send uploads to the stopped image server.
            System.clearProperty("shop.image.server");
            images.stop();
        }
    }

    @Test
    public void theLibrarysDemoAsksForTheCitiesOfProvince26() throws Exception {
        // Building the library's demo activity is enough for it to request citylist; the server
        // records the id as the string "26".
        Robolectric.buildActivity(com.torbebex.de.test.MainActivity.class).setup();
        waitFor(() -> server.last("citylist") != null);
        assertEquals("26", server.last("citylist").get("id"));
    }
}
