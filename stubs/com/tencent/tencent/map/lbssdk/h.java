/*
 * Stand-in for the Tencent location SDK's error for a request made before the SDK was started.
 */
package com.tencent.tencent.map.lbssdk;

public class h extends Exception {
	private static final long serialVersionUID = 1L;
}
