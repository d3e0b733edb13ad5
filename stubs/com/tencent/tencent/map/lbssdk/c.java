/*
 * Stand-in for the Tencent location SDK's codec: compresses request bytes and decompresses replies
 * (gzip).
 */
package com.tencent.tencent.map.lbssdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class c {

	public static byte[] a(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	public static byte[] b(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		byte[] plain = in.readAllBytes();
		in.close();
		return plain;
	}
}
