package com.quanodor.dolphinnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4-7 and 14: MainActivity connecting to the tunnel server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private TunnelServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // The account matches the username and password that useTweak saves. A refusal is provoked
        // by changing the password field after the activity has loaded.
        server = new TunnelServer(Collections.singletonMap("demo", "demo")).start(0, 0, 0);
        // The preferences are written before the activity is built, so MainActivity reads this
        // server and tweak during setup.
        useTweak("{\"name\":\"Direct\",\"connection_mode\":\"0\",\"server_port\":\"" + server.port(0) + "\"}");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // This stays null when a test never gets as far as starting the service, as in the
        // empty-input test.
        QuanoDorService service = (QuanoDorService) ServiceHostShadow.service(QuanoDorService.class);
        if (service != null) {
            ((QuanoDorService.LocalBinder) service.binder).disconnect();
        }
        server.stop();
    }

    private static void useTweak(String tweak) {
        // These keys hold the cached server and tweak lists. MainScreenTest shows that a cached
        // list takes the place of the bundled one. Index 0 selects the single tweak. commit writes
        // synchronously, so the values exist before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("obj0_7", "{\"servers\":[{\"name\":\"Local\",\"host\":\"127.0.0.1\"}]}")
                .putString("obj1_10", "{\"tweaks\":[" + tweak + "]}")
                .putInt("SELECTED_TWEAK_1", 0)
                .putString("username", "demo")
                .putString("password", "demo")
                .commit();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String notification() {
        Notification notification = shadowOf(ServiceHostShadow.service(QuanoDorService.class)).getLastForegroundNotification();
        // This is null until the service has posted a foreground notification. Otherwise it
        // returns the notification's text, such as "Connected" or "Disconnected".
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Presses Connect and gives the VPN consent the system asks for.
     */
    private void pressConnect() {
        activity.findViewById(R.id.btn_connect).performClick();
        // This is null when no consent activity was started. Otherwise the consent intent is
        // answered with RESULT_OK.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
    }

    private void connect() throws InterruptedException {
        pressConnect();
        // The button reads "Disconnect" only once the connection is up, so it serves as the signal
        // that the connection has been made.
        TestHost.until("connected", () -> text(R.id.btn_connect).equals("Disconnect"));
    }

    @Test
    public void connectLogsInAndOpensTheInterface() throws Exception {
        pressConnect();
        // The dialog is awaited before the connection completes, so its message is checked while
        // connecting is still under way.
        TestHost.until("the Connecting dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Connecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        TestHost.until("connected", () -> text(R.id.btn_connect).equals("Disconnect"));
        TestHost.until("welcome", () -> "Welcome, demo".equals(ShadowToast.getTextOfLatestToast()));

        // The login and tweak inputs stay locked for as long as a tunnel is up.
        assertFalse(activity.findViewById(R.id.txt_username).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_select_tweak).isEnabled());
        assertEquals("Connected", notification());
        assertTrue(SoundOutputShadow.played.size() > 0);
        // contains checks each setting on its own. Other settings may be present, and their order
        // is not checked.
        assertTrue(VpnInterfaceShadow.settings.contains("address 10.8.0.2/24"));
        assertTrue(VpnInterfaceShadow.settings.contains("route 10.8.0.1/32"));
        assertTrue(VpnInterfaceShadow.settings.contains("route 0.0.0.0/0"));
        assertTrue(VpnInterfaceShadow.settings.contains("dns 10.8.0.1"));
        assertTrue(VpnInterfaceShadow.settings.contains("mtu 1500"));
    }

    @Test
    public void anEmptyUsernameThenAnEmptyPasswordIsFlagged() {
        TextView username = activity.findViewById(R.id.txt_username);
        TextView password = activity.findViewById(R.id.txt_password);
        // A lone space is flagged as empty, so the username is checked after trimming. Only the
        // first missing field is marked, which is why the password keeps its normal background.
        username.setText(" ");
        activity.findViewById(R.id.btn_connect).performClick();
        assertEquals(R.drawable.error_input, shadowOf(username.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.boxed_edittext, shadowOf(password.getBackground()).getCreatedFromResId());
        assertEquals("username must be set", snackbar());

        username.setText("demo");
        password.setText("");
        activity.findViewById(R.id.btn_connect).performClick();
        assertEquals(R.drawable.error_input, shadowOf(password.getBackground()).getCreatedFromResId());
        assertEquals("password must be set", snackbar());
        // Neither failed press asked for VPN consent or started the service.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(null, ServiceHostShadow.service(QuanoDorService.class));
    }

    private String snackbar() {
        // Idling the main looper lets the snackbar be shown before its text view is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    @Test
    public void aWrongPasswordEndsInTheServersRefusal() throws Exception {
        ((TextView) activity.findViewById(R.id.txt_password)).setText("wrong");
        pressConnect();
        // showedToast searches every toast shown, not only the latest, so a later toast cannot
        // hide the refusal.
        TestHost.until("the refusal", () -> ShadowToast.showedToast("Authentication failed"));
        TestHost.until("disconnected", () -> "Disconnected".equals(notification()));
        assertEquals("Connect", text(R.id.btn_connect));
        assertTrue(activity.findViewById(R.id.txt_password).isEnabled());
    }

    @Test
    public void anEchoRequestIntoTheInterfaceComesBackAndTheCountersGrow() throws Exception {
        connect();
        // Waiting lets the handshake traffic be counted and displayed. The number is the text
        // before the first space.
        TestHost.forMillis(1600);
        String up = text(R.id.uploadedbytes);
        String down = text(R.id.downloadedbytes);
        // the handshake brings down more than the hello takes up
        assertTrue(up + " up, " + down + " down", Long.parseLong(down.split(" ")[0]) > Long.parseLong(up.split(" ")[0]));
        // Writing to the device file feeds the echo request, from the interface address to the
        // server's address, into the interface as outgoing traffic.
        try (FileOutputStream device = new FileOutputStream(VpnInterfaceShadow.device)) {
            device.write(HostLauncher.echoRequest("10.8.0.2", "10.8.0.1"));
        }
        // the request goes up; the reply comes down, is written to the interface and read back up
        TestHost.until("the reply", () -> server.echoed.get() == 1 && server.dropped.get() == 1);
        // Each counter is compared as text against its value from before the echo, so any change
        // in both counters passes.
        TestHost.until("the counters", () -> !text(R.id.uploadedbytes).equals(up) && !text(R.id.downloadedbytes).equals(down));
    }

    @Test
    public void theServerGoingAwayIsRetriedThenEndsTheConnection() throws Exception {
        connect();
        // The server is stopped while the tunnel is up.
        server.stop();
        TestHost.until("disconnected", () -> text(R.id.btn_connect).equals("Connect"));
        // The failure toast is checked across all toasts shown, since others may follow it.
        assertTrue(ShadowToast.showedToast("Connection Failed"));
        assertEquals("Disconnected", notification());
    }

    @Test
    public void withNoNetworkTheServiceWaitsForOne() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pressConnect();
        TestHost.until("waiting", () -> ServiceHostShadow.service(QuanoDorService.class) != null
                && "Waiting for network...".equals(notification()));
        // The pause gives the service time to be inside its wait before the network comes back.
        TestHost.forMillis(200);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is restored before the change is broadcast, so whatever the service checks
        // on waking sees a network.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        TestHost.until("connected", () -> text(R.id.btn_connect).equals("Disconnect"));
    }

    @Test
    public void aNetworkThatComesUpJustBeforeTheWaitIsNotMissed() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // holding the lock keeps the task between its network check and its wait
        synchronized (QuanoDorService.networkLock) {
            pressConnect();
            TestHost.until("waiting", () -> ServiceHostShadow.service(QuanoDorService.class) != null
                    && "Waiting for network...".equals(notification()));
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // The broadcast is sent while the lock is still held, so the change arrives before the
            // task has begun waiting. The test passes only if that change is not lost.
            activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            // The pause lets the broadcast be handled while the task is still held back by the
            // lock.
            TestHost.forMillis(200);
        }
        TestHost.until("connected", () -> text(R.id.btn_connect).equals("Disconnect"));
    }

    @Test
    public void disconnectAsksFirstThenEndsTheTunnel() throws Exception {
        connect();
        // Pressing the button while connected asks for confirmation instead of disconnecting at
        // once.
        pressConnect();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Disconnect?", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.until("disconnected", () -> text(R.id.btn_connect).equals("Connect") && "Disconnected".equals(notification()));
        assertTrue(activity.findViewById(R.id.btn_select_server).isEnabled());
    }

    @Test
    public void cancelWhileConnectingEndsIt() throws Exception {
        // the HTTP port waits for a request head, so the handshake never starts
        useTweak("{\"name\":\"Stalled\",\"connection_mode\":\"0\",\"server_port\":\"" + server.port(1) + "\"}");
        // A new activity is built because the one from setUp has already read the first tweak.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pressConnect();
        TestHost.until("the Connecting dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        // onBind returns the LocalBinder, which reports whether the connect task is still running.
        TestHost.until("the task ended", () -> !((QuanoDorService.LocalBinder) ServiceHostShadow.service(QuanoDorService.class).onBind(null)).isConnectTaskRunning());
        assertEquals("Connect", text(R.id.btn_connect));
    }

    @Test
    public void revokingTheVpnEndsTheTunnel() throws Exception {
        connect();
        IBinder binder = ServiceHostShadow.service(QuanoDorService.class).onBind(null);
        // A transaction with this code is sent to the service's binder. The test expects the
        // tunnel to end and the connect task to stop.
        binder.transact(16777215, Parcel.obtain(), null, 0);
        TestHost.until("disconnected", () -> text(R.id.btn_connect).equals("Connect"));
        assertFalse(((QuanoDorService.LocalBinder) binder).isConnectTaskRunning());
    }

    @Test
    public void comingBackReattachesToTheRunningTunnel() throws Exception {
        connect();
        TestHost.forMillis(1600);
        String down = text(R.id.downloadedbytes);
        // Back moves the task behind others rather than finishing it. The activity is then
        // destroyed while the service keeps running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The new activity learns its state from the running service. The download counter must
        // equal the value shown before, not a reset one.
        TestHost.until("re-attached", () -> text(R.id.btn_connect).equals("Disconnect"));
        assertEquals(down, text(R.id.downloadedbytes));
        assertFalse(activity.findViewById(R.id.txt_username).isEnabled());

        pressConnect();
        assertEquals("Disconnect?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // After the confirmation is left unanswered for 500 ms, the tunnel is still up.
        TestHost.forMillis(500);
        assertEquals("Disconnect", text(R.id.btn_connect));
    }
}
