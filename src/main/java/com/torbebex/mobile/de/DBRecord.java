/*
 * Holds one generic record (id, type, state, update time and a free-form content map) and converts
 * it to and from maps, Gson JSON strings and Android parcels. The typed getters accept content
 * values that arrive as strings, Doubles or other numbers. getLong and getDate write the converted
 * value back into content, so later reads skip the conversion. createRecord uses a subclass
 * registered with DE.setClass for the record's type and otherwise builds a plain DBRecord. Records
 * sort by update time, then by id.
 */
package com.torbebex.mobile.de;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class DBRecord implements Comparable, android.os.Parcelable{
	
	/**
	 * Reads fields in the same order writeToParcel writes them: id, type, content, state, update
	 * time. Changing one order without the other mismatches them. Going through createRecord
	 * restores a registered subclass, but a record with an empty id comes back as null.
	 */
	static public final Creator<DBRecord> CREATOR = new Creator<DBRecord>() {
		public DBRecord createFromParcel(Parcel source) {
			DBRecord item = DBRecord.createRecord( source.readString(),source.readString(),source.readHashMap(Map.class.getClassLoader()),source.readString(),(Date)source.readSerializable());
			return item;
		}

		public DBRecord[] newArray(int size) {
			return new DBRecord[size];
		}
	};
		
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(type);
		dest.writeMap(content);
		dest.writeString(state);
		dest.writeSerializable(update_time);
	}
	
	//----------------------------------------------------------------------------------
	// Basic Function
	//----------------------------------------------------------------------------------
	static private Gson gson = new Gson();
	/**
	 * toMap writes update_time with this format and the map and JSON constructors parse it back,
	 * so a toString result round-trips. getDate tries df2 as a date-only fallback.
	 */
	static private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static private SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
	
	public DBRecord( ) {
		id = "";
		type = "";
		content = new HashMap<String, Object> ();
		state = "";
		update_time = new Date();		
	}
	
	public DBRecord( String id, String type, Map<String, Object> content, String state, Date update_time ) {
		this.id = id;
		this.type = type;
		this.content = content;
		this.state = state;
		this.update_time = update_time;		
	}
	
	/**
	 * Expects a map shaped like toMap's output. If "update_time" is missing or unparsable, the
	 * exception is swallowed and update_time keeps its field initializer, which is the creation
	 * time.
	 */
	public DBRecord( Map<String, Object> data ) {
		this.id = (String)data.get("id");
		this.type = (String)data.get("type");
		this.state = (String)data.get("state");
		this.content = (Map<String, Object>)data.get("content");
		try {
			this.update_time = df.parse((String)data.get("update_time"));
		} catch( Exception e) {}
	}
	
	/**
	 * Gson parses the JSON into a plain Map, so numbers in content come back as Double; this is
	 * why getInt and getLong handle Double. update_time falls back the same way as in the map
	 * constructor.
	 */
	public DBRecord( String data ) {
		Map<String, Object> d = (Map<String, Object>)gson.fromJson( data, Map.class  );
		this.id = (String)d.get("id");
		this.type = (String)d.get("type");
		this.state = (String)d.get("state");
		this.content = (Map<String, Object>)d.get("content");
		try {
			this.update_time = df.parse((String)d.get("update_time"));
		} catch( Exception e) {}
	}
	
	public String toString() {
		return gson.toJson(this.toMap());
	}
	
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>( );
		map.put("id", id );
		map.put("type", type );
		map.put("state", state );
		map.put("update_time", df.format(getUpdateTime()));
		map.put("content", content );
		return map;
	}
	
	
	//----------------------------------------------------------------------------------
	// Field:id
	//----------------------------------------------------------------------------------
	private String id = "";
	public String getId() {
		return id;
	}
	
	//----------------------------------------------------------------------------------
	// Field:type
	//----------------------------------------------------------------------------------
	private String type = "";
	
	public String getType() {
		return type;
	}	
	
	//----------------------------------------------------------------------------------
	// Field:state
	//----------------------------------------------------------------------------------
	private String state = "";
	
	public String getState() {
		return state;
	}
		
	//----------------------------------------------------------------------------------
	// Field:update_time
	//----------------------------------------------------------------------------------
	private Date update_time = new Date();
	
	public Date getUpdateTime() {
		return update_time;
	}

	//----------------------------------------------------------------------------------
	// Field:content
	//----------------------------------------------------------------------------------
	private Map<String, Object> content = new HashMap<String, Object>();
	
	//按栏位名得到栏位内容
	public Object getContent( String attr_name ) {
		// A miss tries the paired mirror name only when some mirror names are registered, and then
		// returns "" if both lookups miss. With no mirror names registered, a miss returns null.
		Object val = content.get(attr_name);
		if( val == null ) {
			if( mirror_names != null ) {
				String mirror_name = mirror_names.get(attr_name);		
				val = content.get(mirror_name);
				if(val == null) {
					val = "";
				}
			}
		}
		return val;
	}	
	//返回整个content
	public Map<String, Object> getContentMap() {
		return content;
	}	
	
	public Object get( String attr_name ) {		
		return this.getContent(attr_name);
	}

	/**
	 * Parses the string form, so a missing value gives false.
	 */
	public boolean getBoolean( String attr_name ) {		
		return Boolean.parseBoolean(String.valueOf(this.get(attr_name)));
	}
	
	/**
	 * Example: "42" gives 42, a Double 3.9 gives 3, and a missing value or "" gives 0. A
	 * non-numeric string throws NumberFormatException.
	 */
	public int getInt( String attr_name ) {
		Object val = this.get(attr_name);
		if( val == null || "".equals(val) ) {
			return 0;
		}
		
		if( val instanceof String) {
			return Integer.parseInt((String)val);
		}
		
		if( val instanceof Double) {
			return ((Double)val).intValue();
		}
		
		return ((Number)val).intValue();
	}
	
	@SuppressLint("UseValueOf")
	public long getLong( String attr_name ) {
		Object val = this.get(attr_name);
		if( val == null || "".equals(val) ) {
			return 0;
		}
		if( val instanceof Long) {
			return (Long)val;			
		}
		// Replaces the string in content with the parsed Long, so the next call takes the Long
		// branch above.
		if( val instanceof String ) {
			set( attr_name, new Long(Long.parseLong((String)val)) );
			return Long.parseLong((String)val);
		} 
		if( val instanceof Double ) {
			set( attr_name, new Long(((Double)val).longValue()) );
			return ((Double)val).longValue();
		}
		if( val instanceof Integer ) {
			set( attr_name, new Long(((Integer)val).longValue()) );
			return ((Integer)val).longValue();
		}
		return (Long)val;
	}
	
	public String getString( String attr_name ) {		
		return (String)this.get(attr_name);
	}
	
	/**
	 * Converts Long milliseconds, or a string in the full-timestamp format or else the date-only
	 * format, and stores the Date back into content. A string matching neither format, or a value
	 * of any other type, returns null and leaves content unchanged.
	 */
	public Date getDate( String attr_name ) {
		Object value = this.get(attr_name);
		if( value == null ) {
			return null;
		}
		if( value instanceof Date ) {
			return (Date)value;
		}
		if( value instanceof Long ) {
			Date d = new Date((Long)value);
			this.set(attr_name, d);
			return d;
		} 
		if( value instanceof String ) {
			Date d = null;
			try {
				d = df.parse((String)value);
			} catch ( Exception e ) {
				try {
					d = df2.parse((String)value);					
				} catch( Exception de ) {
					return null;
				}
			}
			this.set(attr_name, d);
			return d;
		}
		return null;		
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setType(String type) {
		this.type = type;
	}	
	
	public void setState( String state ) {
		this.state = state;
	}
	
	public void setUpdateTime( Date update_time ) {
		// Keeps a copy, so later changes to the caller's Date don't move this record. A null
		// argument throws.
		this.update_time = (Date) update_time.clone();
	}
	
	public void setContent( String attr_name, Object value ) {		
		this.content.put( attr_name, value);
	}

	/**
	 * Adopts the caller's map itself rather than copying it, so the caller and the record see each
	 * other's later changes.
	 */
	public void setContentMap( Map<String, Object> map ) {
		this.content = map;		
	}

	public void put( String attr_name, Object value ) {		
		this.content.put( attr_name, value);
	}
	
	public void set( String attr_name, Object value ) {		
		this.content.put( attr_name, value);
	}
	
	private Map<String, String> mirror_names = null;
	/**
	 * Registers the pair in both directions, so getContent can fall back from either name to the
	 * other.
	 */
	public void setMirrorName( String attr_name_1, String attr_name_2 ) {
		if( this.mirror_names == null ) {
			this.mirror_names = new HashMap<String, String>();
		}
		this.mirror_names.put(attr_name_1, attr_name_2 );
		this.mirror_names.put(attr_name_2, attr_name_1);
	};
	
	//----------------------------------------------------------------------------------
	// 排序
	//----------------------------------------------------------------------------------	
	public int compareTo( Object another ) {
		// Ties on update time are broken by id. Both fields must be non-null and the argument must
		// be a DBRecord, or this throws.
		int comp = this.update_time.compareTo(((DBRecord)another).update_time);
		if( comp == 0 ) {
			comp = this.id.compareTo(((DBRecord)another).id);
		}
		return comp;
	}	
	
	//----------------------------------------------------------------------------------
	// 静态方法
	//----------------------------------------------------------------------------------	
	@SuppressWarnings("rawtypes")
	public static Class getClassFromType( String type ) {
		Class c = DE.getClass(type); 
		return c;
	}
	
	//根据各个栏位构造一个记录类
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static DBRecord createRecord( String id, String type, Map<String, Object> content, String state, Object update_time ) {
		// A null or empty id returns null before anything else is checked.
		if( id == null || id.length() == 0 ) {
			return null;
		}
		
		// An unparsable string falls back to the current time. A non-Date object of another type
		// makes the later cast throw ClassCastException.
		if( update_time instanceof String ) {
			try {
				update_time = df.parse((String) update_time);
			} catch (Exception e) {
				update_time = new Date();
			}
		}

		// A registered class needs a public constructor taking (String id, Map content, String
		// state, Date update_time); type is not passed to it. If construction fails, the exception
		// is swallowed and null is returned, not a plain DBRecord.
		Class c = getClassFromType( type );	
		if( c != null ) {
			DBRecord ret = null;
			try {
				Constructor cc = c.getConstructor(String.class,  Map.class, String.class, Date.class);
				ret = (DBRecord) cc.newInstance( id, content, state,(Date)update_time );			    
			} catch (Exception e) {}
			return ret;
		}	
		return new DBRecord( id, type,content, state,(Date)update_time );
		
	}
	
	/**
	 * Uses the map constructor directly, so the result keeps input order and size, and entries
	 * aren't screened for empty ids the way createRecord screens them.
	 */
	public static List<DBRecord> getDBRecordListFromMapList(List<Map<String, Object>> mapList) {
		List<DBRecord> recordList = new ArrayList<DBRecord>();
		for(int i = 0; i < mapList.size(); i++) {
			DBRecord record = new DBRecord( mapList.get(i));
			recordList.add(record);
		}
		return recordList;
	}
	
}
