/*
 * Keeps a class hierarchy as a tree of maps built from the flat list the server returns for
 * "index/classlist". reload fetches the list directly, and serverCallback rebuilds the tree when
 * that call answers asynchronously. Each node holds classId, className, parentId and a childrens
 * list. getChildrensFromClassId searches the tree depth-first from the root, whose id is "0".
 */
package com.torbebex.mobile.de;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataEngine implements ServerCallback {

	private HashMap<String, Object> class_root = null;

	public DataEngine() {}


	//重新加载class_list
	public void reload() {
		// class_list index/classlist
		List list = (List) ServerEngine.serverCall("index/classlist", null, this, true );		
		// A null result sets class_root to null, so lookups return null until a later successful
		// callback.
		class_root = this.parseClassList(list);
	}

	public void unload() {
		DBArray.unload();		
	}
	
	public List<Object> getChildrensFromClassId( String class_id ) {
		Map<String, Object> class_item = findClass( class_root, class_id );
		return class_item != null ? (List<Object>)class_item.get("childrens") : null; 
	}

	//可处理K-V服务器调用的返回结果
	public boolean serverCallback( String name, Object data, boolean success, int err_code, String err_desc, Map<String, Object> request_param) {
		if(name.equals("index/classlist") && success) {
			List list = (List)data;
			this.class_root = this.parseClassList(list);			
		}
		return true;
	}	
	
	private Map<String, Object> findClass( Map<String, Object> class_item, String class_id ) {
		if( class_item == null ) {
			return null;
		}
		// Relies on every node having a classId and a childrens list, which createClassItem always
		// provides.
		if( class_item.get("classId").equals(class_id) ) {
			return class_item;
		}
		
		List<Map<String, Object> > childrens = (List)class_item.get("childrens");
		
		for( int i = 0; i < childrens.size(); i ++ ) {
			Map<String, Object> madeClass = findClass( childrens.get(i), class_id );
			if( madeClass != null ) {
				return madeClass;
			}
		}
		return null;
	}
	
	//生成一个类
	private HashMap<String, Object> createClassItem(String class_id, String class_name, String parent_class_id ) {
		HashMap<String, Object> class_item = new HashMap<String, Object>();
		class_item.put("classId",  class_id );
		class_item.put("className",  class_name );
		class_item.put("parentId", parent_class_id );
		class_item.put("childrens", new ArrayList<Object> ());
		return class_item;
	}
	
	//解析类（将子类加到父类）
	private HashMap<String, Object>  parseClassList( List<Map<String, String>> class_list ) {
		if( class_list == null || !(class_list instanceof List<?>)) {
			return null;
		}
		
		// Nodes are indexed by id, so a child listed before its parent gets a placeholder parent
		// with an empty name, filled in when the parent's entry arrives. Example: (2 under 1) then
		// (1 under 0) attaches 2 to placeholder 1, then names 1 and adds it under root. A class
		// whose parent chain never reaches "0" is unreachable from root, and a repeated class_id
		// is appended to its parent once per entry.
		HashMap<String, Object> root = this.createClassItem("0", "root", "0");
		HashMap<String, Object> class_map = new HashMap<String, Object>();
		class_map.put("0", root );
		
		for( int i = 0; i < class_list.size(); i ++ ) {
			Map<String, String> class_info = class_list.get(i);
			HashMap<String, Object> class_map_item = (HashMap<String, Object>)class_map.get(class_info.get("class_id"));
			if( class_map_item == null ) {
				class_map_item = this.createClassItem(class_info.get("class_id"), class_info.get("class_name"), class_info.get("parent_class_id"));
				class_map.put( class_info.get("class_id"), class_map_item );
			} else {
				class_map_item.put( "className", class_info.get("class_name"));
				class_map_item.put( "parentId", class_info.get("parent_class_id") );
			}
			
			String parent_class_id = class_info.get("parent_class_id");
			HashMap<String, Object> class_map_parent_item = (HashMap<String, Object>)class_map.get(parent_class_id);				
			if( class_map_parent_item == null ) {
				class_map_parent_item = this.createClassItem( parent_class_id, "", "" );
				class_map.put( parent_class_id, class_map_parent_item );
			}
			((List<Object>)class_map_parent_item.get("childrens")).add(class_map_item);
		}
		
		return root;
	}

	
}
