/*
 * Converts a coordinate through a remote service and caches the shift it returns. A caller gets
 * the shared instance from a() and then calls a(latitude, longitude, listener). If an earlier
 * reply left non-zero offsets and the point lies within 1500 m of that reply's origin, the offset
 * is added locally. Otherwise a b thread posts requestBody through the static a(url, postData,
 * bytes), reads the "location" object from the JSON reply, stores the new offset and origin, and
 * reports to the listener. Failures report (360, 360), which is outside every valid latitude and
 * longitude.
 */
package com.tencent.tencentmap.lbssdk.service;

import android.location.Location;

import com.tencent.tencent.map.lbssdk.g;
import com.tencent.tencent.map.lbssdk.h;
import com.tencent.tencent.map.lbssdk.j;
import com.tencent.tencent.map.lbssdk.k;

import org.json.JSONException;
import org.json.JSONObject;

public class a$a {

    /**
     * Shared instance returned by a(); it is created on the first call and reused after that.
     */
    private static a$a instance = null;
    private a listener = null;
    /**
     * The request point that the current offsets were measured from; it is set only after a reply
     * parses.
     */
    private double originLatitude = 0;
    private double originLongitude = 0;
    private double requestLatitude = 0;
    private double requestLongitude = 0;
    /**
     * Returned point minus sent point; the local shortcut is used only when both are non-zero.
     */
    private double latitudeOffset = 0;
    private double longitudeOffset = 0;
    private b requestThread = null;
    /**
     * True while a request thread runs; volatile because the b thread writes it and caller threads
     * read it.
     */
    private volatile boolean requesting = false;

    /**
     * JSON that b sends; it is rebuilt for every call that the cached offset does not answer.
     */
    public String requestBody = "";

    /**
     * True for null, empty or whitespace-only text, so "  " gives true.
     */
    public static boolean a(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static g a(String serverUrl, String postData,byte[] gzipBytes)
            throws h, k,
            Exception {

        // Throws h before any network work when e.getContext() returns null.
        if (com.tencent.tencent.map.lbssdk.e.getContext() == null) {
            throw new h();
        }

        g response = null;

        try {
            response = j.a(false, serverUrl, postData, null,
                    gzipBytes, false, true);
        } catch (Exception e) {
            throw e;
        }

        return response;
    }

    public static a$a a() {
        if (instance == null) {
            instance = new a$a();
        }
        return instance;
    }

    public final void a(double latitude, double longitude, a listener) {
        // The listener is replaced before any early return, so a thread that is already running
        // reports to the newest listener, not to the one that started it.
        this.listener = listener;
        // If offset is still valid, return value
        if (latitudeOffset != 0 && longitudeOffset != 0) {
            float[] result = new float[10];
            Location.distanceBetween(latitude, longitude, originLatitude, originLongitude, result);
            // result[0] is the distance in metres. For example, with a latitude offset of 0.0010
            // and a point 800 m from the origin, input 39.9 comes back as 39.901 at once, with no
            // request.
            if (result[0] < 1500) {
                // Return values to the original caller method
                this.listener.a(latitude + latitudeOffset, longitude + longitudeOffset);
                return;
            }
        }

        // A call made while a request runs gets no callback of its own; it only swaps the
        // listener.
        if (this.requesting) {
            return;
        }

        this.requestBody = "{\"source\":101,\"access_token\":\"YOUR_ACCESS_TOKEN\",\"location\":{\"latitude\":"
                + latitude + ",\"longitude\":" + longitude + "}\t}";

        // Kept so the thread can subtract the sent point from the returned one.
        this.requestLatitude = latitude;
        this.requestLongitude = longitude;

        // Set before start() so that a second call cannot launch another thread in between.
        this.requesting = true;
        requestThread = new b();
        requestThread.start();
    }

    public interface a {
        void a(double latitude, double longitude);
    }

    public final class b extends Thread {
        @Override
        public void run() {
            byte[] gzipBytes;
            try {
                // 编码请求数据
                gzipBytes = com.tencent.tencent.map.lbssdk.c.a(requestBody.getBytes());
                // 发送请求
                requesting = true;
                // Any exception from encoding, sending or decoding, thrown before the reply text
                // is built, falls through to the retry block below.
                g response = a$a.a(
                        "http://ls.map.soso.com/deflect?c=1",
                        "SOSO MAP LBS SDK",gzipBytes);
                requesting = false;
                // 取得返回的字串
                byte[] gzipPack = com.tencent.tencent.map.lbssdk.c.b(response.a);
                StringBuffer sb = new StringBuffer();
                try {
                    sb.append(new String(gzipPack, response.charset));
                } catch (Exception e) {
                    if (listener != null) {
                        listener.a(360, 360);
                    }
                    return;
                }
                // 解析返回的JSON字串
                try {
                    JSONObject jsonResponse = new JSONObject(sb.toString());
                    jsonResponse = jsonResponse.getJSONObject("location");
                    double newly_latitude = jsonResponse
                            .getDouble("latitude");
                    double newly_longitude = jsonResponse
                            .getDouble("longitude");
                    // Calculate new offset
                    latitudeOffset = newly_latitude - requestLatitude;
                    longitudeOffset = newly_longitude - requestLongitude;
                    originLatitude = requestLatitude;
                    originLongitude = requestLongitude;
                    // Send back the result if the deflect callback is available
                    if (listener != null) {
                        listener.a(newly_latitude, newly_longitude);
                    }
                } catch (JSONException e) {
                	// Return compatible result if the SoSo returns garbage
                    if (listener != null) {
                        listener.a(360, 360);
                    }
                }
            } catch (Exception e) {
                // Give it some retry
                int tryCount = 0;
                // tryCount takes the values 1, 2 and 3, so there are at most three retries, each
                // after a 2000 ms pause, about 6 s of waiting in all.
                while (++tryCount <= 3) {
                    try {
                        sleep(2000);
                        g response;
                        // 发送请求
                        response = a$a.a(
                                "http://ls.map.soso.com/deflect?c=1",
                                "SOSO MAP LBS SDK",
                                com.tencent.tencent.map.lbssdk.c.a(requestBody.getBytes()));
                        // Cleared as soon as a reply arrives, before the reply is parsed.
                        requesting = false;
                        // 取得返回的字串
                        byte[] gzipPack = com.tencent.tencent.map.lbssdk.c
                                .b(response.a);
                        StringBuffer sb = new StringBuffer();
                        try {
                            sb.append(new String(gzipPack, response.charset));
                        } catch (Exception ex) {
                            if (listener != null) {
                                listener.a(360, 360);
                            }
                            return;
                        }
                        // 解析返回的JSON字串
                        try {
                            JSONObject jsonResponse = new JSONObject(sb.toString());
                            jsonResponse = jsonResponse.getJSONObject("location");
                            double newly_latitude = jsonResponse.getDouble("latitude");
                            double newly_longitude = jsonResponse.getDouble("longitude");
                            // Calculate new offset
                            latitudeOffset = newly_latitude - requestLatitude;
                            longitudeOffset = newly_longitude - requestLongitude;
                            originLatitude = requestLatitude;
                            originLongitude = requestLongitude;
                            // Send back the result if the deflect callback is available
                            if (listener != null) {
                                listener.a(newly_latitude, newly_longitude);
                            }
                        } catch (JSONException ex) {
                        	// Return compatible result if the SoSo returns garbage
                            if (listener != null) {
                                listener.a(360, 360);
                            }
                        }
                        // Any reply ends the retries, whether it parsed or not; only an exception
                        // from sleep, sending or decoding moves on to the next try.
                        return;	// Done after a successful run
                    } catch (Exception e2) {
                    	continue;
                    }
                }
                // Reset the requesting flag
                requesting = false;
                // Return compatible result if the SoSo connection fail
                if (listener != null) {
                    // Reached only after all three retries threw.
                    listener.a(360, 360);
                }
            }
        }
    }
}
