/*
 * Stand-in for the Tencent location SDK's HTTP reply: its bytes and their charset.
 */
package com.tencent.tencent.map.lbssdk;

public class g {
	public byte[] a;
	public String charset = "UTF-8";
}
