/*
 * Runs a TunnelClient VPN connection on a background ConnectTask, driven by an in-process client
 * through LocalBinder. The client first passes its context with setContext; that context is cast
 * to ConnectionCallback and MainActivity. It then calls startConnection. The task retries
 * connecting, and while offline it waits on networkLock until ConnectivityReceiver signals a
 * connected network. Tunnel events become StatusUpdate objects, which are delivered on the main
 * thread as callbacks and toasts, and the static traffic counters are polled every 1.5 s. A
 * foreground notification tracks each state, and onDestroy and onRevoke tear the connection down.
 */
package com.quanodor.dolphinnet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public class QuanoDorService extends VpnService implements Handler.Callback, TunnelClient.SocketProtector, TunnelClient.BuilderProvider {
    /**
     * Shared monitor: doInBackground waits on it while no network is available, and
     * ConnectivityReceiver calls notifyAll on it once a network connects.
     */
    public static final Object networkLock = new Object();
    /**
     * Current connection task; startConnection replaces it after it has finished, and disconnect
     * clears it.
     */
    private ConnectTask connectTask;
    /**
     * Context supplied by the bound client, read and written only under stateLock through
     * LocalBinder.
     */
    private Context context;
    /**
     * Together with uploadBytes, these static counters keep accumulating across ConnectTask runs
     * and are reset only in onDestroy.
     */
    private static long downloadBytes;
    /**
     * Created in onCreate with this service as its callback, so the messages it receives reach
     * handleMessage on the main thread.
     */
    private Handler handler;
    NotificationCompat.Builder notificationBuilder;
    private ConnectivityReceiver connectivityReceiver;
    public IBinder binder = new LocalBinder();
    private static long uploadBytes;
    /**
     * Chooses long rather than short toasts for string messages in handleMessage.
     */
    public volatile boolean showToasts = false;
    private Object stateLock = new Object();

    public interface ConnectionCallback {
        void onConnected();

        void onDisconnected();

        void updateDownload(long bytes);

        void updateUpload(long bytes);
    }

    /**
     * One progress event. onProgressUpdate acts on every flag that is set and shows the message
     * only when it is non-empty, so the default empty string means no toast.
     */
    public static class StatusUpdate {
        boolean connected = false;
        boolean disconnected = false;
        String message = "";
        boolean refreshStats = false;
    }

    /**
     * Background connection job that also listens to the TunnelClient's status, lifecycle and
     * traffic callbacks. It is executed once per instance, which is why startConnection creates a
     * new one after the old one finishes.
     */
    private class ConnectTask extends AsyncTask<TunnelClient.ConnectionConfig, StatusUpdate, String> implements TunnelClient.TrafficListener, TunnelClient.LifecycleListener, TunnelClient.StatusListener {
        ProgressDialog progressDialog;
        /**
         * Budget for connect attempts. Each loop pass decrements it, and a failure while it is at
         * or below zero ends the task; stopConnection sets it to 0.
         */
        int retriesLeft = 30;
        boolean running = true;
        /**
         * After onStarted schedules it, publishes a stats refresh every 1500 ms; onProgressUpdate
         * forwards the counters only if statsChanged is set.
         */
        Timer statsTimer = new Timer();
        TimerTask statsTask = new TimerTask() {
            @Override
            public void run() {
                StatusUpdate statusUpdate = new StatusUpdate();
                statusUpdate.refreshStats = true;
                ConnectTask.this.publishProgress(statusUpdate);
            }
        };
        volatile boolean statsChanged = false;
        Object statsLock = new Object();
        /**
         * Set by onStopped, so onCancelled can tell whether disconnecting the client already
         * produced a stop event.
         */
        private boolean disconnectedFlag = false;
        TunnelClient vpnClient;
        /**
         * False only between onStarted and the next stop request or loop exit; onStopped posts the
         * disconnected notification only while it is true.
         */
        volatile boolean connecting = true;

        /**
         * The progress dialog's Cancel button: it stops the connection, cancels the task, then
         * dismisses the dialog.
         */
        class CancelClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ((LocalBinder) binder).stopConnection(true);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        public void onStatus(final String status) {
            // May be called from the tunnel's thread, so the work is posted to the main handler.
            // The status goes on to handleMessage as a toast only while MainActivity is not
            // paused, and any exception, such as a context of another type, is swallowed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!((MainActivity) ((LocalBinder) binder).getContext()).isPausedState()) {
                            Message message = Message.obtain();
                            message.obj = status;
                            message.setTarget(handler);
                            message.sendToTarget();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void onStopped() {
            StatusUpdate statusUpdate;
            // The timer is cancelled only on a requested stop (running is false). A cancelled
            // timer can't be scheduled again, which is why onStarted ignores
            // IllegalStateException.
            if (!this.running) {
                this.statsTimer.cancel();
            }
            if (this.connecting) {
                showNotification(R.string.disconnected);
            }
            onError("Disconnected!");
            statusUpdate = new StatusUpdate();
            // onDisconnected reaches the client only when the loop is no longer running; while it
            // still runs, only the toast goes out.
            if (!this.running) {
                statusUpdate.disconnected = true;
            }
            publishProgress(statusUpdate);
            // Must come after the publish so onCancelled sees that this stop has been reported.
            this.disconnectedFlag = true;

        }

        @Override
        public void onStarted() {
            this.connecting = false;
            try {
                // The first refresh runs at once, then every 1500 ms. Scheduling the same task a
                // second time, for example on a reconnect, throws IllegalStateException; it is
                // ignored and the existing schedule continues.
                this.statsTimer.schedule(this.statsTask, 0, 1500);
            } catch (IllegalStateException e) {
            }
            showNotification(R.string.connected);
            this.progressDialog.dismiss();
            // onError doubles as the toast path for success messages.
            onError("Connected!");
            StatusUpdate statusUpdate = new StatusUpdate();
            statusUpdate.connected = true;
            publishProgress(statusUpdate);
        }

        @Override
        public void onError(String message) {
            // Posted to the main handler and published from there; failures are ignored.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        StatusUpdate statusUpdate = new StatusUpdate();
                        statusUpdate.message = message;
                        publishProgress(statusUpdate);
                    } catch (Exception e){}
                }
            });
        }

        @Override
        public void onFailed() {
            // Unlike onStopped, this always marks the update as disconnected.
            if (!this.running) {
                this.statsTimer.cancel();
            }
            onError("Connection Failed!");
            StatusUpdate statusUpdate = new StatusUpdate();
            statusUpdate.disconnected = true;
            publishProgress(statusUpdate);
        }

        @Override
        public void onBytesReceived(long bytes) {
            // The counters are updated outside statsLock; only the change flag is set under it.
            downloadBytes += bytes;
            synchronized (this.statsLock) {
                this.statsChanged = true;
            }
        }

        @Override
        public void onBytesSent(long bytes) {
            uploadBytes += bytes;
            synchronized (this.statsLock) {
                this.statsChanged = true;
            }
        }

        @Override
        protected String doInBackground(TunnelClient.ConnectionConfig... connectionConfigs) {
            try {
                this.vpnClient = new TunnelClient();
                this.vpnClient.setSocketProtector(QuanoDorService.this);
                this.vpnClient.setBuilderProvider(QuanoDorService.this);
                this.vpnClient.setTrafficListener(this);
                this.vpnClient.setLifecycleListener(this);
                this.vpnClient.setStatusListener(this);
                // Ends when stopConnection clears running or the client sets stopped.
                while (this.running && !this.vpnClient.stopped) {
                    if (!QuanoDorService.this.isNetworkAvailable()) {
                        QuanoDorService.this.showNotification(R.string.waiting_network);
                        // Block until the connectivity receiver reports a connected network
                        synchronized (QuanoDorService.networkLock) {
                            // Checked again under the lock, so a network that came up since the
                            // check above is not missed; otherwise only notifyAll from
                            // ConnectivityReceiver ends the wait. Nothing re-checks after waking.
                            if (!QuanoDorService.this.isNetworkAvailable()) QuanoDorService.networkLock.wait();
                        }
                    }
                    ((ConnectivityManager) QuanoDorService.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    try {
                        // Each pass makes one attempt, using only the first config; when connect
                        // returns, the loop counts it against the retries like a failure.
                        this.vpnClient.connect(connectionConfigs[0]);
                    } catch (Exception e) {

                            // A timeout and a socket error give different toasts; other exceptions
                            // are only printed.
                            if (e instanceof SocketTimeoutException) {
                                onError("Connection Timeout");
                            }

                        if (e instanceof SocketException) {
                            onError("Connection Failed");
                        }
                        e.printStackTrace(System.out);
                        // With retries spent, the exception is rethrown to the outer catch.
                        // Starting from 30, thirty passes bring the count to 0, so a failure on
                        // the 31st pass ends the task.
                        if (this.retriesLeft <= 0) {
                            this.running = false;
                            this.vpnClient.closeTunnel();
                            this.connecting = true;
                            throw e;
                        }


                    }
                    this.retriesLeft--;
                    // The reconnecting notice appears only when another attempt will follow; after
                    // the decrement that reaches 0 it is skipped.
                    if (this.running && this.retriesLeft > 0 && !this.vpnClient.stopped) {
                        QuanoDorService.this.showNotification(R.string.reconnecting);
                    }
                }

                // Normal exit from the loop.
                this.connecting = true;
                try {
                    StatusUpdate statusUpdate = new StatusUpdate();
                    statusUpdate.disconnected = true;
                    publishProgress(statusUpdate);

                } catch (Exception ignored) {
                }
            } catch (Exception exception) {
                // Reached when the retries are spent or setup fails.
                exception.printStackTrace(System.out);
                this.connecting = true;
                try {
                    StatusUpdate statusUpdate = new StatusUpdate();
                    statusUpdate.disconnected = true;
                    publishProgress(statusUpdate);
                } catch (Exception ignored) {

                }
            } catch (Throwable th) {

                // Errors beyond Exception still publish disconnected before they propagate.
                this.connecting = true;
                try {
                    StatusUpdate statusUpdate = new StatusUpdate();
                    statusUpdate.disconnected = true;
                    publishProgress(statusUpdate);
                } catch (Exception ignored) {
                }
                throw th;
            }
            // After the dialog is dismissed, cancel(true) routes completion to onCancelled, which
            // shuts down the client.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            cancel(true);
            return "string";
        }

        @Override
        protected void onPostExecute(String str) {
            // Tells the bound context the connection ended, ignoring any failure.
            super.onPostExecute(str);
            try {
                ((ConnectionCallback) ((LocalBinder) binder).getContext()).onDisconnected();
            } catch (Exception e){}


        }

        @Override
        protected synchronized void onProgressUpdate(StatusUpdate... statusUpdateArr) {
            super.onProgressUpdate(statusUpdateArr);
            // Counters are pushed only if traffic changed since the last tick, so an idle tunnel
            // produces no stats updates.
            if (statusUpdateArr[0].refreshStats && this.statsChanged) {
                synchronized (this.statsLock) {
                    ((ConnectionCallback) ((LocalBinder) binder).getContext()).updateUpload(uploadBytes);
                    ((ConnectionCallback) ((LocalBinder) binder).getContext()).updateDownload(downloadBytes);
                    this.statsChanged = false;
                }
            }
            if (statusUpdateArr[0].connected) {
                ((ConnectionCallback) ((LocalBinder) binder).getContext()).onConnected();
            }
            if (statusUpdateArr[0].disconnected) {
                ((ConnectionCallback) ((LocalBinder) binder).getContext()).onDisconnected();
            }
            String message = statusUpdateArr[0].message;
            // Toasts only non-empty messages, and only while MainActivity reports it is not
            // paused.
            if (!message.equals("") && !((MainActivity) ((LocalBinder) binder).getContext()).isPausedState()) {
                Toast.makeText(((LocalBinder) binder).getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            this.connecting = true;
            this.statsTimer.cancel();
            ((LocalBinder) binder).stopConnection(false);
            if (this.vpnClient != null) {
                // Cleared before disconnect: if onStopped has run by the time disconnect returns,
                // it isn't called twice; otherwise it is called here, so the disconnected notice
                // and update still go out.
                this.disconnectedFlag = false;
                this.vpnClient.disconnect();
                this.vpnClient.closing = true;
                if (!this.disconnectedFlag) {
                    this.onStopped();
                }

            }
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(((LocalBinder) binder).getContext());
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new CancelClickListener());
            this.progressDialog.setMessage("Connecting...");
            this.progressDialog.show();
        }
    }

    /**
     * Wakes a task waiting for a network once the active network is connected; other connectivity
     * broadcasts change nothing.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                try {
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) QuanoDorService.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        synchronized (QuanoDorService.networkLock) {
                            QuanoDorService.networkLock.notifyAll();
                        }
                    }
                } catch (Exception e) {
                    Log.d("ERROR", "NETWORK_OBJECT", e);
                }
            }
        }
    }

    /**
     * In-process interface for the activity; setContext has to come before startConnection,
     * because the task's callbacks cast getContext().
     */
    public class LocalBinder extends Binder {
        /**
         * Setting running to false ends the loop, and a retry count of 0 makes the next failure
         * final. The NullPointerException covers a task whose client hasn't been created yet.
         * cancelTask is false when called from onCancelled itself.
         */
        private void stopConnection(boolean cancelTask) {
            if (QuanoDorService.this.connectTask != null) {
                QuanoDorService.this.connectTask.connecting = true;
                QuanoDorService.this.connectTask.running = false;
                QuanoDorService.this.connectTask.retriesLeft = 0;
                try {
                    QuanoDorService.this.connectTask.vpnClient.stopped = true;
                    QuanoDorService.this.connectTask.vpnClient.closing = true;
                    QuanoDorService.this.connectTask.vpnClient.disconnect();
                } catch (NullPointerException e) {
                }
                if (cancelTask) {
                    QuanoDorService.this.connectTask.cancel(true);
                }
            }
        }

        /**
         * A missing task leads to a new one, which is then executed and true is returned. A
         * FINISHED task is first replaced by a new one. A task that is already RUNNING is kept,
         * and false is returned.
         */
        public boolean startConnection(TunnelClient.ConnectionConfig... connectionConfigs) {
            boolean started = false;
            if (!(QuanoDorService.this.connectTask == null || QuanoDorService.this.connectTask.getStatus() != AsyncTask.Status.FINISHED)) {
                QuanoDorService.this.connectTask = null;
            }
            if (QuanoDorService.this.connectTask == null) {
                QuanoDorService.this.connectTask = new ConnectTask();
            }
            if (QuanoDorService.this.connectTask.getStatus() == AsyncTask.Status.PENDING) {
                QuanoDorService.this.connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectionConfigs);
                started = true;
            }
            return started;
        }

        public void disconnect() {
            // After stopping, onStopped is called directly so the disconnected notice and update
            // go out. The null catch covers the case where no task exists.
            stopConnection(true);
            try {
                QuanoDorService.this.connectTask.onStopped();
                QuanoDorService.this.connectTask = null;

            } catch (NullPointerException e) {
            }
        }

        public Context getContext() {
            synchronized (QuanoDorService.this.stateLock) {
                return QuanoDorService.this.context;
            }
        }

        public long getUploadBytes() {
            return QuanoDorService.uploadBytes;
        }

        public long getDownloadBytes() {
            return QuanoDorService.downloadBytes;
        }

        /**
         * A PENDING task, created but not yet executed, also counts as running.
         */
        public boolean isConnectTaskRunning() {
            if (QuanoDorService.this.connectTask == null || QuanoDorService.this.connectTask.getStatus() == AsyncTask.Status.FINISHED) {
                return false;
            }
            return true;
        }
        /**
         * Tears down the connection, then asks the service to stop itself.
         */
        public void stopVpn(){
            disconnect();

            QuanoDorService.this.stopSelf();
        }

        public void setContext(Context context) {
            synchronized (QuanoDorService.this.stateLock) {
                QuanoDorService.this.context = context;
            }
        }

        // The last call transaction code requests a revoke of the VPN
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other transaction codes get the default Binder handling.
            if (code != IBinder.LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            QuanoDorService.this.onRevoke();
            return true;
        }
    }

    private void registerConnectivityReceiver() {
        // A later start command replaces the receiver instead of leaving the earlier one registered.
        unregisterConnectivityReceiver();
        this.connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Errors while unregistering, such as a receiver that was already removed, are ignored.
     */
    private void unregisterConnectivityReceiver() {
        try {
            if (this.connectivityReceiver != null) {
                unregisterReceiver(this.connectivityReceiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Builder getBuilder() {
        return new Builder();
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message != null) {
            Toast toast;
            if (message.obj == null) {
                toast = Toast.makeText(this, message.what, Toast.LENGTH_SHORT);
            } else if (this.showToasts) {
                toast = Toast.makeText(this, (String) message.obj, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(this, (String) message.obj, Toast.LENGTH_SHORT);
            }
            toast.show();
        }
        return true;
    }

    public boolean isNetworkAvailable() {
        // Counts only an active network that reports itself connected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    protected void showNotification(int messageId) {
        // Tapping the notification brings the existing MainActivity to the front instead of
        // stacking a new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a channel is required. Creating one with the same id again keeps
        // the existing channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            NotificationChannel notificationChannel
                    = new NotificationChannel("com.quanodor.dolphinnet", getText(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, "com.quanodor.dolphinnet");
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setTicker(getString(messageId));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(messageId));
        notificationBuilder.setContentIntent(activity);
        notificationBuilder.setOngoing(true);
        notificationBuilder.build();
        // Reusing one notification id means each state replaces the previous notification and
        // keeps the service in the foreground.
        startForeground(48998, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        // Creates the handler on the main thread, which the posted status toasts rely on.
        super.onCreate();
        if (this.handler == null) {
            this.handler = new Handler(this);
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects and notifies the client, then resets the counters so the next run starts
        // from zero, removes the receiver and drops the notification.
        super.onDestroy();
        ((LocalBinder) this.binder).disconnect();
        ((ConnectionCallback)((LocalBinder) this.binder).getContext()).onDisconnected();
        uploadBytes = 0;
        downloadBytes = 0;
        unregisterConnectivityReceiver();
        stopForeground(true);
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        ((LocalBinder) this.binder).disconnect();
        ((ConnectionCallback)((LocalBinder) this.binder).getContext()).onDisconnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerConnectivityReceiver();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
