/*
 * Reports a named server call's result, error details and original request parameters.
 */
package com.torbebex.mobile.de;

import java.util.Map;

// Server Callback Interface
// 功能:服务器调用回调接口

public interface ServerCallback {
	public boolean serverCallback( String name, Object data, boolean successed, int err_code, String err_desc, Map<String, Object> request_params);
}
