/*
 * Receives the reply to one server call made through the loopj async client and decodes it with
 * ServerEngine.decodeCmd. The outcome goes to the ServerCallback set before the request, together
 * with the call name and parameters, which also key the cache. onSuccess does its work on a new
 * thread, so callbacks from it don't run on the thread that delivered the reply.
 */
package com.torbebex.mobile.de;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Http Response Handler Class
// 功能:处理http请求的返回

public class HttpResponseHandler extends AsyncHttpResponseHandler {
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	// loopj's looper handler holds its responder weakly: a handler whose messages are on their way
	// stays here until its finish, so a garbage collection can't drop its reply
	private static final Set<HttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<HttpResponseHandler>());
	
	private ServerCallback callback;
    private String callName;
    private Map<String, Object> callParams;
    public void setCache( boolean flag ) { needCache = flag; };
    private boolean needCache = false;
    
    public HttpResponseHandler() {
        super();
    }
    
    public void setCallback( ServerCallback callback ) {
        this.callback = callback;
    }
    
    public void setCallName( String name ) {
        this.callName = name;
    }
    
    public void setCallParams( Map<String, Object> params ) {
        this.callParams = params;
    }
    
    @Override
    protected void sendMessage(Message msg) {
        // Registering before the message is queued, and removing in onFinish, keeps this handler
        // strongly reachable in between.
        pending.add(this);
        super.sendMessage(msg);
    }
    
    @Override
    public void onFinish() {
        pending.remove(this);
    }
     
    public void onSuccess(String response) {    	
    	Log.i("outputLogss", "response-->..:"+this.callName+":"+response);
    	final String response_string = response;
    	new Thread(new Runnable() {
        @SuppressLint("SimpleDateFormat")
		@Override
        public void run() {
        	boolean success = false;
        	// A reply that can't be decoded is reported with error code -2 and no data.
        	Map<String, Object> responses = ServerEngine.decodeCmd(response_string);
        	Log.i("outputLogss", "response-->"+responses);
    		if( responses == null ) {
    			if(callback != null) {
                    callback.serverCallback(HttpResponseHandler.this.callName, null, false, -2, null, callParams );
                }
    		} else {        			
        		// An err_code of 0 means success. A missing err_code gives -1, and a non-numeric
        		// one throws NumberFormatException.
        		if( responses.get("err_code") != null && Integer.parseInt(responses.get("err_code")+"") == 0 ) {
        			success = true;
        		}
        		
        		int err_code = -1;
        		if( responses.get("err_code") != null ) {
        			err_code = Integer.parseInt(responses.get("err_code")+"");
        		}
        		
        		String err_desc = "";
        		if( responses.get("err_msg") != null ) {
        			err_desc = (String)responses.get("err_msg");
        		}

        		// Error 1001 clears the stored login. Either write is skipped if an upload is
        		// marked, although setUserPassword clears that mark.
        		if( err_code == 1001 ) {
        			DE.setUserId("");
            		DE.setUserPassword("");
        		}
        		// The reply ends an upload: later replies may log the user out again.
        		DE.isUpLoad = false;
        		
        		if(callback != null) {
                	callback.serverCallback(HttpResponseHandler.this.callName, responses.get("data"), success, err_code, err_desc, HttpResponseHandler.this.callParams );
                }
        		
        		// Writes the cache only after the callback has run, and only for successful
        		// replies.
        		if(success && needCache) {
        			ServerEngine.writeDataToCache( callName, callParams, response_string);
        		}  			
        	}       	     	
        }
    	}).start();
    }
    
    public void onFailure(Throwable error) {
    	Log.i("outputLog","response error:" + error.toString()+"..."+callback ); 
    	DE.isUpLoad = false;
    	if(callback != null) {
    		// Transport failures report -1, the same code as a decoded reply that has no err_code.
    		callback.serverCallback(callName, null, false, -1, null, callParams );
    	}
    }
}
