package com.tencent.tencentmap.lbssdk.service;

import android.location.Location;

import com.tencent.tencent.map.lbssdk.g;
import com.tencent.tencent.map.lbssdk.h;
import com.tencent.tencent.map.lbssdk.j;
import com.tencent.tencent.map.lbssdk.k;

import org.json.JSONException;
import org.json.JSONObject;

public class a$a {

    private static a$a a_3 = null;
    private a a_4 = null;
    private double a_5 = 0;
    private double b = 0;
    private double c_3 = 0;
    private double d = 0;
    private double e_2 = 0;
    private double f = 0;
    private b a_6 = null;
    private volatile boolean a_7 = false;

    public String a_8 = "";

    public static boolean a(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static g a(String serverUrl, String postData,byte[] gzipBytes)
            throws h, k,
            Exception {

        if (com.tencent.tencent.map.lbssdk.e.a_4() == null) {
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
        if (a_3 == null) {
            a_3 = new a$a();
        }
        return a_3;
    }

    public final void a(double mercatorX, double mercatorY, a listener) {
        this.a_4 = listener;
        // If offset is still valid, return value
        if (e_2 != 0 && f != 0) {
            float[] result = new float[10];
            Location.distanceBetween(mercatorX, mercatorY, a_5, b, result);
            if (result[0] < 1500) {
                // Return values to the original caller method
                this.a_4.a(mercatorX + e_2, mercatorY + f);
                return;
            }
        }

        if (this.a_7) {
            return;
        }

        this.a_8 = "{\"source\":101,\"access_token\":\"YOUR_ACCESS_TOKEN\",\"location\":{\"latitude\":"
                + mercatorX + ",\"longitude\":" + mercatorY + "}\t}";

        this.c_3 = mercatorX;
        this.d = mercatorY;

        this.a_7 = true;
        a_6 = new b();
        a_6.start();
    }

    public interface a {
        void a(double latitude, double longitude);
    }

    public final class b extends Thread {
        private a$a a_3 = null;

        public b() {
            this.a_3 = a$a.this;
        }

        @Override
        public void run() {
            byte[] gzipBytes;
            try {
                // 编码请求数据
                gzipBytes = com.tencent.tencent.map.lbssdk.c.a(a_3.a_8.getBytes());
                // 发送请求
                a_3.a_7 = true;
                g response = a$a.a(
                        "http://ls.map.soso.com/deflect?c=1",
                        "SOSO MAP LBS SDK",gzipBytes);
                a_3.a_7 = false;
                // 取得返回的字串
                byte[] gzipPack = com.tencent.tencent.map.lbssdk.c.b(response.a);
                StringBuffer sb = new StringBuffer();
                try {
                    sb.append(new String(gzipPack, response.a_4));
                } catch (Exception e) {
                    if (a_3.a_4 != null) {
                        a_3.a_4.a(360, 360);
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
                    a_3.e_2 = newly_latitude - a_3.c_3;
                    a_3.f = newly_longitude - a_3.d;
                    a_3.a_5 = a_3.c_3;
                    a_3.b = a_3.d;
                    // Send back the result if the deflect callback is available
                    if (a_3.a_4 != null) {
                        a_3.a_4.a(newly_latitude, newly_longitude);
                    }
                } catch (JSONException e) {
                	// Return compatible result if the SoSo returns garbage
                    if (a_3.a_4 != null) {
                        a_3.a_4.a(360, 360);
                    }
                }
            } catch (Exception e) {
                // Give it some retry
                int tryCount = 0;
                while (++tryCount <= 3) {
                    try {
                        sleep(2000);
                        g response;
                        // 发送请求
                        response = a$a.a(
                                "http://ls.map.soso.com/deflect?c=1",
                                "SOSO MAP LBS SDK",
                                com.tencent.tencent.map.lbssdk.c.a(a_3.a_8.getBytes()));
                        a_3.a_7 = false;
                        // 取得返回的字串
                        byte[] gzipPack = com.tencent.tencent.map.lbssdk.c
                                .b(response.a);
                        StringBuffer sb = new StringBuffer();
                        try {
                            sb.append(new String(gzipPack, response.a_4));
                        } catch (Exception ex) {
                            if (a_3.a_4 != null) {
                                a_3.a_4.a(360, 360);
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
                            a_3.e_2 = newly_latitude - a_3.c_3;
                            a_3.f = newly_longitude - a_3.d;
                            a_3.a_5 = a_3.c_3;
                            a_3.b = a_3.d;
                            // Send back the result if the deflect callback is available
                            if (a_3.a_4 != null) {
                                a_3.a_4.a(newly_latitude, newly_longitude);
                            }
                        } catch (JSONException ex) {
                        	// Return compatible result if the SoSo returns garbage
                            if (a_3.a_4 != null) {
                                a_3.a_4.a(360, 360);
                            }
                        }
                        return;	// Done after a successful run
                    } catch (Exception e2) {
                    	continue;
                    }
                }
                // Reset the requesting flag
                a_3.a_7 = false;
                // Return compatible result if the SoSo connection fail
                if (a_3.a_4 != null) {
                    a_3.a_4.a(360, 360);
                }
            }
        }
    }
}
