/*
 * Exercises the storage layer under Robolectric: DBArray record lists kept in DBArray.db and paged
 * into memory, DBRecord's typed getters and its Parcel and JSON round trips, DE's static user
 * state and per-user folders, StorageEngine's file helpers, and the GPS values ServerEngine sends.
 * Each test starts from DBArray.unload(), and notes() unloads again after writing, so reads go
 * through the stored rows rather than the instance that wrote them.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.torbebex.mobile.de.DBArray;
import com.torbebex.mobile.de.DBRecord;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerEngine;
import com.torbebex.mobile.de.StorageEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends ShopTestSupport {

    private static final long T0 = 1765800000000L;

    @Before
    public void freshDatabase() {
        DBArray.unload();
    }

    /**
     * Note i has id i in decimal, type "even" or "odd" by parity, text "note i" and state "0"; for
     * example, note(7) is id "7" with type "odd".
     */
    private static DBRecord note(int i) {
        Map<String, Object> content = new HashMap<>();
        content.put("text", "note " + i);
        return new DBRecord(String.valueOf(i), i % 2 == 0 ? "even" : "odd", content, "0", new Date());
    }

    /** Appends notes 0 to count-1, a second apart, then reopens the array as a new session would. */
    private static DBArray notes(String name, boolean newestFirst, int count) {
        DBArray array = DBArray.getArrayFromName(name, newestFirst);
        for (int i = 0; i < count; i++) {
            // Every insert must report success. Time grows with i, so a newest-first array lists
            // note count-1 first and note 0 last.
            assertTrue(array.setWithUpdateTime(note(i), new Date(T0 + i * 1000L)));
        }
        DBArray.unload();
        return DBArray.getArrayFromName(name, newestFirst);
    }

    @Test
    public void recordArraysPageTwentyRowsAtATimeNewestFirst() {
        DBArray array = notes("notes", true, 25);
        assertTrue(new File(DE.getDataPath() + "DBArray.db").exists());
        assertEquals(25, array.size());
        // Only the first page of 20 rows is in memory, yet size() counts all 25 stored rows.
        assertEquals(20, array.getList().size());
        assertEquals("24", array.get(0).getId());
        // getFromId reaches note 0, which lies beyond the loaded page. get(20) then loads notes 4
        // to 0, and the identity check below shows that this load reuses the record already
        // fetched by id instead of adding a copy.
        DBRecord oldest = array.getFromId("0");
        assertEquals("note 0", oldest.getString("text"));
        assertEquals("4", array.get(20).getId());
        assertEquals(25, array.getList().size());
        assertTrue(oldest == array.get(24));
        assertNull(array.getFromId("99"));

        // Saving note 3 again with time T0 + 60 s replaces its row: size stays 25, and note 3, now
        // the newest, moves to the front.
        assertTrue(array.setWithUpdateTime(note(3), new Date(T0 + 60000)));
        assertEquals(25, array.size());
        assertEquals("3", array.get(0).getId());
        assertEquals("7", array.getFromIdType("7", "odd").getId());
        assertNull(array.getFromIdType("7", "even"));
        assertEquals(Collections.singletonList("12"), ids(array.queryFromContent("note 12")));

        assertTrue(array.remove(array.getFromId("3")));
        assertEquals(24, array.size());
        assertNull(array.getFromId("3"));
        // empty() gives true when it cleared rows and false when none were left, so the second
        // call returns false.
        assertTrue(array.empty());
        assertEquals(0, array.size());
        assertFalse(array.empty());
    }

    @Test
    public void rowsFetchedByIdAndRemovedLeaveTheNextPageWhereItWas() {
        // Worked case: 45 notes load as page 44..25. Removing notes 24 down to 5, each fetched by
        // id from past that page, leaves 44..25 and 4..0, 25 rows in all. Position 20 must then be
        // note 4, so these removals must not shift where the next page starts.
        DBArray array = notes("many", true, 45);
        for (int i = 24; i >= 5; i--) {
            assertTrue(array.remove(array.getFromId(String.valueOf(i))));
        }
        assertEquals(25, array.size());
        assertEquals("4", array.get(20).getId());
    }

    private static List<String> ids(List<DBRecord> records) {
        List<String> ids = new ArrayList<>();
        for (DBRecord record : records) {
            ids.add(record.getId());
        }
        return ids;
    }

    @Test
    public void ascendingArraysMemoryModeAndModuleNames() {
        DBArray oldestFirst = notes("history", false, 3);
        assertEquals("0", oldestFirst.get(0).getId());
        assertEquals("2", oldestFirst.get(2).getId());
        assertTrue(oldestFirst.removeAll());
        assertEquals(0, oldestFirst.size());

        // This array keeps its rows only in the instance: it still orders newest first, yet
        // isExist finds no stored "scratch" array and a new instance with that name starts empty.
        DBArray memory = new DBArray("scratch", true, true);
        memory.setWithUpdateTime(note(1), new Date(T0));
        memory.setWithUpdateTime(note(2), new Date(T0 + 1000));
        assertEquals("2", memory.get(0).getId());
        assertTrue(memory.remove(memory.getFromId("2")));
        assertEquals(1, memory.size());
        assertFalse(DBArray.isExist("scratch"));
        assertEquals(0, new DBArray("scratch", true, true).size());

        // getModuleName reads MODULE_NAME from the record with that id in "modules"; an id never
        // saved gives "" rather than null.
        DBRecord module = new DBRecord("m1", "module", new HashMap<>(), "0", new Date());
        module.set("MODULE_NAME", "吼一声");
        DBArray.getArrayFromName("modules").setWithUpdateTime(module, new Date());
        assertEquals("吼一声", DE.getModuleName("m1"));
        assertEquals("", DE.getModuleName("m2"));
    }

    @Test
    public void recordsReadTheirTypesMirrorsParcelsAndJson() {
        Map<String, Object> content = new HashMap<>();
        content.put("count", "12");
        content.put("price", 3.0);
        content.put("big", "1234567890123");
        content.put("open", true);
        content.put("day", "2026-12-15");
        content.put("name", "喜扣小店");
        DBRecord record = new DBRecord("7", "shop", content, "1", new Date(T0));
        // The getters convert: "12" reads as int 12, the double 3.0 as int 3, a 13-digit string as
        // a long, and a yyyy-MM-dd string as a Date at local midnight.
        assertEquals(12, record.getInt("count"));
        assertFalse(record.getBoolean("closed"));
        assertEquals(3, record.getInt("price"));
        assertEquals(1234567890123L, record.getLong("big"));
        assertTrue(record.getBoolean("open"));
        assertEquals("2026-12-15 00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(record.getDate("day")));
        // The absent title key must give null from get before setMirrorName. After it, title reads
        // the name value, and the absent missing key gives "" from get, 0 from getInt and getLong,
        // and false from getBoolean.
        assertNull(record.get("title"));
        record.setMirrorName("title", "name");
        assertEquals("喜扣小店", record.getString("title"));
        assertEquals("", record.get("missing"));
        assertEquals(0, record.getInt("missing"));
        assertEquals(0, record.getLong("missing"));
        assertFalse(record.getBoolean("missing"));
        assertEquals(12, record.getLong("count"));
        assertEquals(12, record.getInt("count"));

        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DBRecord copy = DBRecord.CREATOR.createFromParcel(parcel);
        assertEquals("7", copy.getId());
        assertEquals("shop", copy.getType());
        assertEquals("1", copy.getState());
        assertEquals(new Date(T0), copy.getUpdateTime());
        assertEquals("喜扣小店", copy.getString("name"));

        // The JSON from toString() is read back by the String constructor, and its update time is
        // compared only to the second, so that path need not keep milliseconds.
        DBRecord fromJson = new DBRecord(record.toString());
        assertEquals("7", fromJson.getId());
        assertEquals(T0 / 1000, fromJson.getUpdateTime().getTime() / 1000);
        assertEquals("喜扣小店", fromJson.getString("name"));
        assertEquals("7", DBRecord.getDBRecordListFromMapList(Collections.singletonList(record.toMap())).get(0).getId());
    }

    @Test
    public void theEnginesStateFoldersAndFiles() throws Exception {
        DE.setUserId("101");
        DE.setUserPassword("");
        assertFalse(DE.isLogin());
        DE.setUserPassword("token");
        assertTrue(DE.isLogin());
        DE.setShoperId("101");
        DE.setAppId("shop");
        assertEquals("shop", DE.getAppId());
        assertEquals("长沙市", DE.getUserCity());
        DE.setUserCity("株洲市");
        assertEquals("株洲市", DE.getUserCity());

        assertEquals(DE.getAppPath() + "/101/", DE.getMainPath());
        DE.initUserDir();
        for (String folder : new String[] {DE.getDataPath(), DE.getCachePath(), DE.getMediaPath()}) {
            assertTrue(folder, new File(folder).isDirectory());
        }
        String path = DE.getMediaPath() + "note.txt";
        assertTrue(StorageEngine.writeFile(path, "你好"));
        assertEquals("你好", StorageEngine.readFile(path));
        assertTrue(StorageEngine.writeFile(path, new byte[] {'o', 'k'}));
        assertEquals("ok", StorageEngine.readFile(path));
        assertTrue(StorageEngine.removeFile(path));
        assertNull(StorageEngine.readFile(path));
        // Counts open descriptors in /proc/self/fd, then makes 150 writes and 50 reads. Growth
        // under 50 means the file streams are closed rather than one left open per call.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            StorageEngine.writeFile(path, "你好");
            StorageEngine.readFile(path);
            StorageEngine.writeFile(path, new byte[] {'o', 'k'});
        }
        assertTrue(new File("/proc/self/fd").list().length - open < 50);

        // getMediaPath follows the user id. Writes for users 102 and 103 must succeed, both as a
        // String and as bytes, without initUserDir being called for those users.
        DE.setUserId("102");
        assertTrue(StorageEngine.writeFile(DE.getMediaPath() + "first.txt", "写入"));
        assertEquals("写入", StorageEngine.readFile(DE.getMediaPath() + "first.txt"));
        DE.setUserId("103");
        assertTrue(StorageEngine.writeFile(DE.getMediaPath() + "first.bin", new byte[] {'o', 'k'}));
        assertEquals("ok", StorageEngine.readFile(DE.getMediaPath() + "first.bin"));

        assertEquals("12", DE.getStringFromNumber("12.7"));
        assertEquals("abc", DE.getStringFromNumber("abc"));
        assertEquals("", DE.getStringFromNumber(null));
        assertEquals("{\"a\":[1,2]}", DE.toJson(DE.fromJson("{\"a\":[1,2]}", Map.class)));
        assertNull(DE.fromJson("not json", Map.class));

        // DE's setters are static, so the finally block clears the coordinates to keep them out of
        // later tests. The test polls until the server has recorded the citylist call before
        // reading gps_x and gps_y.
        DE.setUserId("0");
        DE.setUserGpsX("112.9388");
        DE.setUserGpsY("28.2282");
        try {
            ServerEngine.serverCall("citylist", new HashMap<>(), null);
            waitFor(() -> server.last("citylist") != null);
            assertEquals("112.9388", server.last("citylist").get("gps_x"));
            assertEquals("28.2282", server.last("citylist").get("gps_y"));
        } finally {
            DE.setUserGpsX(null);
            DE.setUserGpsY(null);
        }
    }
}
