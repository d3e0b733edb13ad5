/*
 * Test screen that sets up the DE client with the application context and user id "0". It then
 * requests "citylist" with id 26 and registers itself as the receiver. Its serverCallback accepts
 * every reply, error or not, without reading the data.
 */
package com.torbebex.de.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.torbebex.de.R;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements ServerCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		DE.setApplicationContext(getApplicationContext());
		DE.setUserId("0");
		DE.getUserId();
		
		Map<String,Object> params = new HashMap<String,Object>();
		
		params.put("id", 26);

		DE.serverCall("citylist", params, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean serverCallback(
	    String path,
	    Object data,
	    boolean err_flag,
	    int err_code,
	    String err_desc,
	    Map<String,Object> request_params
	)
	{
		return true;
	}
	
}
