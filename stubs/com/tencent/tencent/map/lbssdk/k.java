/*
 * Stand-in for the Tencent location SDK's error for a failed request.
 */
package com.tencent.tencent.map.lbssdk;

public class k extends Exception {
	private static final long serialVersionUID = 1L;
}
