/*
 * Stand-in for the maker's library: finds NAS units on the LAN over UDP. It sends one datagram,
 * ASCII "FIND_NAS", to the system properties sylib.findhost.address (default 255.255.255.255) and
 * sylib.findhost.port (default 9999), collects the JSON answers {"name","port","https_port"} for 2
 * seconds, then calls onComplete on the main thread.
 */
package com.zalvono.sylib.history.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class FindHost {
    private static final String TAG = "FindHost";
    private static final long COLLECT_MILLIS = 2000;

    private final Map<String, NASInfo> mDSInfoList = Collections.synchronizedMap(new HashMap<String, NASInfo>());
    private volatile boolean mEnded;
    private volatile DatagramSocket mSocket;

    public abstract void onComplete();

    public Map<String, NASInfo> getDSInfoList() {
        return mDSInfoList;
    }

    public void startWork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                find();
                if (!mEnded) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mEnded) {
                                onComplete();
                            }
                        }
                    });
                }
            }
        }, TAG).start();
    }

    /**
     * Stops collecting; onComplete is then not called.
     */
    public void endThread() {
        mEnded = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    private void find() {
        Charset utf8 = Charset.forName("UTF-8");
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            mSocket = socket;
            socket.setBroadcast(true);
            byte[] question = "FIND_NAS".getBytes(utf8);
            InetAddress address = InetAddress.getByName(System.getProperty("sylib.findhost.address", "255.255.255.255"));
            int port = Integer.parseInt(System.getProperty("sylib.findhost.port", "9999"));
            socket.send(new DatagramPacket(question, question.length, address, port));

            long end = System.currentTimeMillis() + COLLECT_MILLIS;
            byte[] buffer = new byte[4096];
            long left;
            while (!mEnded && (left = end - System.currentTimeMillis()) > 0) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                try {
                    JSONObject json = new JSONObject(new String(answer.getData(), 0, answer.getLength(), utf8));
                    String ip = answer.getAddress().getHostAddress();
                    long adminPort = json.optLong("port", 0);
                    mDSInfoList.put(ip + ":" + adminPort, new NASInfo(ip, json.optString("name", ip), adminPort));
                } catch (JSONException e) {
                    Log.w(TAG, "not an answer: " + e.getMessage());
                }
            }
        } catch (IOException | NumberFormatException e) {
            if (!mEnded) {
                Log.e(TAG, "find", e);
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
