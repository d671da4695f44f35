/*
 * Fetches the lists from a configured URL on a new background thread and hands the whole reply
 * body, decoded as UTF-8, to the listener on the main thread. A static flag admits one fetch at a
 * time and is cleared when the thread ends, whether the fetch worked or failed.
 */
package com.quanodor.dolphinnet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the server and tweak lists from R.string.server_list_url, one fetch at a time.
 */
public class ServerListUpdater {
    public interface UpdateListener {
        void onServersReceived(String data);
    }

    /**
     * Static, so the one-at-a-time rule holds across every ServerListUpdater in the process, not
     * only within one instance.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private final Context context;
    private final UpdateListener listener;

    public ServerListUpdater(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns false, and fetches nothing, while an earlier fetch is still running. The reply body
     * goes to the listener on the main thread; a failed fetch is only logged.
     */
    public boolean refresh() {
        // The check and the claim happen in one atomic step, so two callers racing on different
        // threads cannot both start a fetch.
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        // The URL is read on the calling thread, before the worker starts.
        final String url = context.getString(R.string.server_list_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Each timeout is 15 seconds. A server that stalls makes the connect or a read
                    // throw, which ends in the catch below.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // HttpURLConnection throws here for an error status, so a 4xx or 5xx reply is
                    // logged like any other failure and never reaches the listener.
                    try (InputStream in = connection.getInputStream()) {
                        byte[] chunk = new byte[4096];
                        int count;
                        while ((count = in.read(chunk)) != -1) {
                            body.write(chunk, 0, count);
                        }
                    }
                    final String data = body.toString("UTF-8");
                    // The flag is cleared in the finally block, which can run before this posted
                    // task does. A new refresh may therefore start before the listener has seen
                    // this reply.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onServersReceived(data);
                        }
                    });
                } catch (Exception e) {
                    Log.d("SERVER_LIST", "refresh failed", e);
                } finally {
                    // The flag is cleared on every path. If it stayed set, every later refresh
                    // would return false.
                    running.set(false);
                }
            }
        }).start();
        return true;
    }
}
