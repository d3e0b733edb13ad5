/*
 * Stores keyed records as rows of a per-name SQLite table in one shared database and exposes each
 * table as a paged, sorted list. Each row holds id, type, state, an update_time text stamp and the
 * content map as JSON. An instance counts its rows on construction, then loads them twenty at a
 * time ordered by update_time, with get, getFromId and queryFromContent filling memory lazily.
 * Static maps cache one instance per table name and whether a table is known to exist. In memory
 * mode the insert and delete paths skip the database and only adjust the in-memory lists.
 */
package com.torbebex.mobile.de;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBArray {

    /**
     * Rows fetched per preload call, used as the LIMIT count.
     */
    private static final int preload_count = 20;
    /**
     * Opened lazily by getDB and shared by every instance; unload closes it.
     */
    private static SQLiteDatabase db = null;
    /**
     * One instance per table name, filled by getArrayFromName and dropped by clearCache or unload.
     */
    private static Map<String,DBArray> caches = new HashMap<String,DBArray>();
    /**
     * 1 when a table is known to exist, 0 when a probe failed; isExist answers from here first.
     */
    private static Map<String,Integer> state_map = new HashMap<String,Integer>();

    private String array_name;

    /**
     * Loaded records in display order; index i here is what get(i) returns.
     */
    private SortedArrayList<DBRecord> record_array = new SortedArrayList<DBRecord>();
    /**
     * Id lookup for the records held in record_array.
     */
    private Map<String,DBRecord> record_map = new HashMap<String,DBRecord>();
    /**
     * Records fetched singly by getFromId outside the loaded pages; preload reuses such an entry
     * when its row arrives and then drops it from here.
     */
    private Map<String,DBRecord> query_map = new HashMap<String,DBRecord>();
    /**
     * Keyword results of queryFromContent, kept until clear() runs.
     */
    private Map<String,List<DBRecord>> search_map = new HashMap<String,List<DBRecord>>();
    /**
     * Row count taken by reload and adjusted by append and remove; it can exceed mem_count.
     */
    private int table_count = 0;
    /**
     * Rows loaded into record_array, which is also the offset of the next preload.
     */
    private int mem_count = 0;
    private boolean desc = true;
    private boolean memMode = false;
    
    public DBArray(String name)
    {
        setMemMode(false);
        setDesc(true);
        
        array_name = name;
        // array_name must be set before reload, which counts and loads rows from the table of that
        // name.
        reload();
    }
    
    public DBArray(String name, boolean order)
    {
        setMemMode(false);
        setDesc(order);
        
        array_name = name;
        reload();
    }
    
    /**
     * With memMode true, reload reads nothing, so the array starts empty even if the table has
     * rows.
     */
    public DBArray(String name, boolean order,boolean memMode)
    {
        setMemMode(memMode);
        setDesc(order);
        
        array_name = name;
        reload();
    }

    /**
     * state_map survives, so existence answers stay cached across a reopen.
     */
    public static void unload()
    {
        if ( db!=null ){
            db.close();
            db = null;
        }
        if ( caches!=null ){
            caches.clear();
        }
    }

    public static void removeArrayFromName(String name)
    {
        // The cached instance goes first so a later getArrayFromName builds a fresh one instead of
        // returning dropped rows.
        clearCache(name);
        getDB().execSQL("DROP TABLE IF EXISTS "+name);
    }

    public static void clearCache(String array_name_str)
    {
        caches.remove(array_name_str);
        state_map.remove(array_name_str);
    }

    public static DBArray getArrayFromName(String array_name_str){
        return getArrayFromName(array_name_str,true);
    }

    /**
     * order matters only when no instance is cached; a cached one keeps the order it was built
     * with.
     */
    public static DBArray getArrayFromName(String array_name_str, boolean order)
    {
        DBArray array_obj = caches.get(array_name_str);
        if ( array_obj==null ){
            array_obj = new DBArray(array_name_str, order);
            caches.put(array_name_str, array_obj);
            state_map.put(array_name_str, 1);
        }
        return array_obj;
    }

    public static DBRecord getRecord(String array_name_str, String record_id_str)
    {
        DBArray array_obj = getArrayFromName(array_name_str);

        return array_obj.getFromId(record_id_str);
    }

    public static boolean isExist(String array_name_str)
    {
        boolean result = false;
        if ( state_map.get(array_name_str)!=null ){
            result = state_map.get(array_name_str)>0;
        }
        else{
            // Probe query: it throws when the table is missing, and the outcome is cached either
            // way in state_map.
            String query_str = "select count(*) from " + array_name_str;
            try{
                getDB().rawQuery(query_str, null).close();
                state_map.put(array_name_str,1);
                result = true;
            }
            catch(Exception e){
                state_map.put(array_name_str,0);
            }
        }
        return result;
    }
    
    public void clear(){
    	table_count = 0;
        mem_count = 0;
        
    	record_array.clear();
        record_map.clear();
        query_map.clear();
        search_map.clear();
    }
    
    public boolean empty(){
    	final String where = "";
    	// An empty where clause deletes every row. If the table already had no rows, delete
    	// returns 0, so the method returns false and memory is not cleared; memory mode always
    	// clears.
    	if( isMemMode()||getDB().delete(this.array_name, where, null)>0 ){
    		clear();
    		return true;
    	}
    	return false;
    }
    
    public void reload()
    {
        clear();
        
        if ( !isMemMode() ){
        // calculate number
	        boolean table_invalid = false;
	        String query_str = "select count(*) as count from " + this.array_name;
	        // A failed count is taken as a missing table: it is created, and if that throws, the
	        // code waits 500 ms and tries once more; preload is skipped only when both attempts
	        // fail.
	        try (Cursor cursor = getDB().rawQuery(query_str, null)) {
	            while ( cursor.moveToNext() ){
	                table_count = cursor.getInt(cursor.getColumnIndex("count"));
	            }
	        }
	        catch(Exception e){
	            e.printStackTrace();
	            try{
	                createTable();
	            }
	            catch(Exception e1){
	                e.printStackTrace();
	                try{
	                    Thread.sleep(500);
	                    createTable();
	                }
	                catch(Exception e2){
	                    e.printStackTrace();
	                    table_invalid = true;
	                }
	            }
	        }
	        if ( !table_invalid ){
	            preload();
	        }
        }
    }

    private void preload()
    {
        // The offset is mem_count, so each call fetches the next page: with 20 loaded, "limit
        // 20,20" returns rows 21 to 40. Ties on update_time fall back to id descending.
        String query_str = "select * from " + this.array_name
                + " order by update_time " + (desc?"desc":"asc") + ",id desc limit " + mem_count + "," + preload_count;
        try (Cursor cursor = getDB().rawQuery(query_str, null)) {
            while ( cursor.moveToNext() ){
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String state = cursor.getString(cursor.getColumnIndex("state"));
                String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
                String content = cursor.getString(cursor.getColumnIndex("content"));

                @SuppressWarnings("unchecked")
                Map<String,Object> content_map = (Map<String, Object>)DE.fromJson(content,Map.class);
                // A record already fetched by id is reused, so both maps hold the same object.
                DBRecord record_obj = query_map.get(id);
                if ( record_obj==null ){
                    record_obj = DBRecord.createRecord(id, type, content_map, state, update_time);
                }
                // A negative position from append counts as not added, leaving mem_count
                // unchanged.
                if ( record_obj!=null && record_array.append(record_obj)>=0 ){
                    record_map.put(id, record_obj);
                    query_map.remove(id);
                    mem_count++;
                }
                else{
                    Log.i("woody", "preload read record fail");
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();

            Log.i("woody", "preload read record fail");
        }
    }

    /**
     * Row count of the whole table, not just the loaded records.
     */
    public int size(){
        return table_count;
    }

    public DBRecord get(int pos){
        // Only one page is fetched per call: with mem_count 20, get(45) loads rows 21 to 40 and
        // still returns null.
        if ( pos>=mem_count ){
            preload();
        }
        DBRecord result = (pos>=record_array.size()) ? null : record_array.get(pos);
        return result;
    }

    public DBRecord getFromId(String record_id)
    {
        DBRecord record_obj = record_map.get(record_id);

        // The table is queried only while some rows are unloaded; when all are in memory, a miss
        // in record_map means the id is absent.
        if ( record_obj==null && table_count>mem_count ){
            record_obj = query_map.get(record_id);
            if ( record_obj==null ){
                String query_str = "select * from " + this.array_name + " where id=?";
                // The id is bound as a parameter, and the result is cached in query_map so later
                // lookups skip the query.
                try (Cursor cursor = getDB().rawQuery(query_str, new String[]{ String.valueOf(record_id) })) {
                    while ( cursor.moveToNext() )
                    {
                        String id = cursor.getString(cursor.getColumnIndex("id"));
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        String state = cursor.getString(cursor.getColumnIndex("state"));
                        String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
                        String content = cursor.getString(cursor.getColumnIndex("content"));
    
                        @SuppressWarnings("unchecked")
                        Map<String, Object> content_map = (Map<String,Object>)DE.fromJson(content,Map.class);
                        record_obj = DBRecord.createRecord(id, type, content_map, state, update_time);
                        query_map.put(record_id, record_obj);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        return record_obj;
    }
    
    public DBRecord getFromIdType(String id, String type){
    	DBRecord re_obj = null;
    	// Walks positions 0 to size()-1 through get, so a search for an absent pair pages in the
    	// whole table.
    	for( int i=0; i<size(); i++ ){
    		re_obj = get(i);
    		if( re_obj.getId().equals(id) && re_obj.getType().equals(type) ){
    			return re_obj;
    		}
    	}
    	return null;
    }

    /**
     * Replaces any record with the same id: the old one is removed first, and if that removal
     * fails the new record is not stored. The time is set before append so it is written into the
     * row.
     */
    public boolean setWithUpdateTime(DBRecord record, Date update_time_date){
        boolean result = false;
        if ( record != null ){
            DBRecord old_record = this.getFromId(record.getId());
            if ( old_record==null ){
                record.setUpdateTime(update_time_date);
                result = append(record);
            }
            else{
                result = remove(old_record);
                if ( result ){
                	record.setUpdateTime(update_time_date);
                    result = append(record);
                }
            }
        }
        return result;
    }

    public boolean remove(DBRecord record)
    {
        boolean result = false;
        if ( record != null ){
            String where = "id=?";
            // In memory mode the record is dropped from memory only; otherwise memory changes only
            // when the database delete removed a row.
            if ( isMemMode()||getDB().delete(this.array_name, where, new String[]{ String.valueOf(record.getId()) }) > 0 ){
                record_map.remove(record.getId());
                // Only a loaded row lowers mem_count; one fetched by id lay beyond the loaded pages.
                if ( record_array.remove(record) ){
                    mem_count--;
                }
                query_map.remove(record.getId());
                // table_count drops for any removed row, loaded or not.
                table_count--;
                result = true;
            }
        }
        return result;
    }
    
    public boolean removeAll(){
    	boolean result = false;
    	// Unlike empty, this always deletes from the database, memory mode included.
    	if( getDB().delete(this.array_name, "", null)>0 ){
    		result = true;
    		clear();
    	}
    	return result;
    }
    
    @SuppressLint("SimpleDateFormat")
    private boolean append(DBRecord record)
    {
    	// If the first insert fails, the table is taken as missing, created, and the insert
    	// retried once; a second failure returns false before memory is touched.
    	if ( !isMemMode() ){
	        String content_xml = DE.toJson(record.getContentMap());
	
	        ContentValues values = new ContentValues(5);
	        values.put("id", record.getId());
	        values.put("type", record.getType());
	        values.put("state", record.getState());
	        // The fixed-width yyyy-MM-dd HH:mm:ss text sorts chronologically, which the
	        // update_time ordering in preload relies on.
	        values.put("update_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(record.getUpdateTime()));
	        values.put("content", content_xml);
	
            if ( getDB().insert(array_name, null, values)<0 ){
                createTable();
                if ( getDB().insert(array_name, null, values)<0 ){
                    return false;
                }
            }
    	}
        
        // With every row loaded, the new record always stays in memory.
        if( table_count==mem_count ){
        	record_array.append(record);
            record_map.put(record.getId(), record);
            table_count++;
            mem_count++;
        }
        else{
	        int pos = record_array.append(record);
	        // A record sorted to the last slot lies past the loaded window, so it is taken back
	        // out and counted only in table_count: with 50 rows and 20 loaded, landing at index 20
	        // leaves mem_count at 20 and a later preload reads it from the table. An empty loaded
	        // list keeps it.
	        if ( pos==record_array.size()-1 && pos>0 ){
	            record_array.remove(record);
	            table_count++;
	        }
	        else{
	            record_map.put(record.getId(), record);
	            table_count++;
	            mem_count++;
	        }
        }
        
        return true;
    }

    public void setDesc(boolean order)
    {
        // The flag also picks asc or desc in the preload and search queries.
        desc = order;
        record_array.setDesc(desc);
    }
    
    public void setMemMode(boolean flag){
    	memMode = flag;
    }
    
    public boolean isMemMode(){
    	return memMode;
    }

    private void createTable()
    {
    	if( !isMemMode() ){
	        // id is the primary key, so inserting an existing id fails and append then returns
	        // false.
	        String create_str = "create table " + array_name + "(id varchar primary key,type varchar,state varchar,update_time datetime,content varchar)";
	
	        try
	        {
	            // A failed create is retried once after 200 ms; a second failure is only printed.
	            getDB().execSQL(create_str);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            try{
	                Thread.sleep(200);
	            } catch (InterruptedException e2) {
	                e2.printStackTrace();
	            }
	            try
	            {
	                getDB().execSQL(create_str);
	            }
	            catch (Exception e1)
	            {
	                e.printStackTrace();
	            }
	        }
    	}
    }

    private static SQLiteDatabase getDB()
    {
        if ( db==null ){
            // The file is DBArray.db under DE.getDataPath(); if opening throws, the user directory
            // is initialised and the open retried once, letting a second failure propagate.
            String db_path = DE.getDataPath();
            db_path += "DBArray.db";
            try{
            	db = DE.getApplicationContext().openOrCreateDatabase(db_path, Context.MODE_PRIVATE,null);
            }
            catch( Exception e )
            {
                e.printStackTrace();
                DE.initUserDir();
                db = DE.getApplicationContext().openOrCreateDatabase(db_path, Context.MODE_PRIVATE,null);
            }
        }
        return db;
    }
    
    public List<DBRecord> getList(){
    	// The live list itself is returned, holding only the loaded records.
    	return this.record_array;
    }
    
    /**
     * 查询record 的content对应的value含有keyword的list
     * 
     * @param keyword
     * @return
     */
    
    public List<DBRecord> queryFromContent(String keyword) {

    	// A keyword already searched is answered from the cache without querying until clear()
    	// runs.
    	List<DBRecord> re_list = search_map.get(keyword);
    	if(null != re_list)
    		return re_list;
    	
    	re_list = new ArrayList<DBRecord>();
    	 
        String query_str = "select * from " + this.array_name
                + " where content like ? order by update_time " + (desc?"desc":"asc");
        // The keyword is bound inside % wildcards and matched against the raw JSON text, so it can
        // also hit key names, and % or _ in it act as wildcards. On any error null is returned and
        // nothing is cached.
        try (Cursor cursor = getDB().rawQuery(query_str, new String[]{ "%" + keyword + "%" })) {
            while ( cursor.moveToNext() ){
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String state = cursor.getString(cursor.getColumnIndex("state"));
                String update_time = cursor.getString(cursor.getColumnIndex("update_time"));
                String content = cursor.getString(cursor.getColumnIndex("content"));

                @SuppressWarnings("unchecked")
                Map<String,Object> content_map = (Map<String, Object>)DE.fromJson(content,Map.class);
                DBRecord record_obj = DBRecord.createRecord(id, type, content_map, state, update_time);
                re_list.add(record_obj);
                
            }
            search_map.put(keyword, re_list);
            return re_list;
        }
        catch(Exception e){
        	
        	return null;
        }
        
    }

}
