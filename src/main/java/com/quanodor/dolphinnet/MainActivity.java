/*
 * Drives the VPN client's main screen. It loads server and tweak lists from cached preferences or
 * bundled raw JSON, lets the user pick one of each and enter credentials, and starts
 * QuanoDorService to open the tunnel. Connecting runs: connect button, then VpnService permission,
 * then onActivityResult, then startService/bindService, then bindConnection, whose
 * onServiceConnected builds the JSON options in buildAndSendConfig and hands them to the binder.
 * The service reports back through the ConnectionCallback methods, which switch the controls
 * between connected and disconnected states and update the traffic counters. When the service is
 * still running but unbound, onResume rebinds through restoreConnection to bring the screen back
 * in line.
 */
package com.quanodor.dolphinnet;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements QuanoDorService.ConnectionCallback, ServerListUpdater.UpdateListener {

    /**
     * Static reference set just before AdvancePreferenceActivity is started, from either the
     * Advance button or the options menu, so that screen has this instance to call back on, such
     * as displayMessage.
     */
    static MainActivity sourceActivity;

    /**
     * Version code shown in the version label and the About dialog; any lookup failure yields 0.
     */
    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Formats a byte count with one decimal in binary units. Values up to 1024, and negative ones,
     * are printed raw, so 1024 gives "1024 B". Above that the unit exponent is the whole part of
     * log base 1024. For example, 1536 gives a ratio of about 1.06, so index 1, letter K, and
     * prints "1.5 KB". 5,000,000 gives about 2.22, so index 2, and prints "4.8 MB".
     */
    static String formatBytes(long value) {

        if (value <= 1024) {
            return value + " B";
        }

        double bytes = value;
        // The int cast truncates, which for values over 1024 is the floor; the index is therefore
        // at least 1, so charAt(unitIndex - 1) starts at K.
        int unitIndex = (int) (Math.log(bytes) / Math.log(1024));
        String unit = String.valueOf("KMGTPE".charAt(unitIndex - 1));
        return String.format("%.1f %sB", bytes / Math.pow(1024, unitIndex), unit);
    }

    /**
     * Fills a ConnectionConfig and passes it to the bound service, so service must be non-null on
     * entry. If any JSON or list step throws, it returns false without contacting the service;
     * this includes both lists being empty, since the fallback to index 0 then throws too.
     * Otherwise it returns whatever startConnection reports.
     */
    private boolean buildAndSendConfig() {
        TunnelClient.ConnectionConfig cfg = new TunnelClient.ConnectionConfig();
        cfg.username = usernameField.getText().toString();
        cfg.password = passwordField.getText().toString();
        // The Android ID travels alongside the typed username as a fallback identity.
        cfg.fallbackUsername = getAndroidId();

        try {
            JSONObject options;
            // In advanced mode every option comes from preference values written by the settings
            // screen, all kept as strings; reverse_proxy is turned into "true" or "false" text.
            if (prefs.getBoolean("useAdvanceSetting", false)) {
                JSONObject userCfg = new JSONObject();
                userCfg.put("connection_mode", prefs.getString("connectionMode", "0"));
                userCfg.put("server_port", prefs.getString("serverPort", "8080"));
                userCfg.put("host_header", prefs.getString("hostHeader", ""));
                userCfg.put("header_line", prefs.getString("headerLine", "0"));
                userCfg.put("reverse_proxy", "" + prefs.getBoolean("reverseProxy", false));
                userCfg.put("proxy_host", prefs.getString("proxyHost", ""));
                userCfg.put("proxy_port", prefs.getString("proxyPort", ""));
                options = userCfg;
                Log.d("CONFIG_TAG", userCfg.toString());
            } else {
                String data;
                try {
                    // In tweak mode the chosen tweak entry is the option set: the JSON text
                    // populateList stored after removing its name. A stale index past the list end
                    // falls back to the first entry.
                    data = tweaks.get(selectedTweakIndex);
                } catch (IndexOutOfBoundsException e) {
                    data = tweaks.get(0);
                }

                options = new JSONObject(data);
            }

            try {
                // Both modes add only the selected server entry's host as server_host, with the
                // same fallback to entry 0; optString does not throw if the entry has no host.
                options.put("server_host", new JSONObject(servers.get(selectedServerIndex)).optString("host"));
            } catch (IndexOutOfBoundsException e) {
                options.put("server_host", new JSONObject(servers.get(0)).optString("host"));
            }

            cfg.options = options.toString();

        } catch (Exception e) {
            // The failure is only printed; callers treat the false return as a failed start.
            e.printStackTrace(System.out);
            return false;
        }
        return this.service.startConnection(cfg);
    }

    /**
     * Returns Secure.ANDROID_ID, or a fixed marker string if the lookup throws.
     */
    private final String getAndroidId() {
        try {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "null||unknown";
        }
    }

    /**
     * Reads a raw resource one byte at a time and appends each byte as one char, so the text
     * matches the file only when every character is a single byte, as with ASCII JSON. On an error
     * it returns whatever was read up to that point.
     */
    private String readRawResource(int id) {
        String jsonData = "";
        int t;

        try {
            InputStream is = getResources().openRawResource(id);

            while ((t = is.read()) != -1) {
                jsonData += (char) t;
            }

            is.close();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        return jsonData;
    }

    /**
     * Detects whether the service is alive without a binding, by matching class names from
     * getRunningServices. onResume uses it to decide whether to rebind through restoreConnection.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Binder of QuanoDorService. It is null until one of the two ServiceConnections connects, and
     * again after the service disconnects. Code throughout checks it to choose between binding
     * first and calling the service directly.
     */
    private QuanoDorService.LocalBinder service;

    /**
     * Set once either connection's onServiceConnected has run; onDestroy uses it to decide whether
     * to unbind.
     */
    private boolean isBound = false;

    private Button refreshButton,
            advanceButton,
            connectButton;
    private TextView selectedServerLabel,
            selectedTweakLabel;
    private AlertDialog.Builder serverDialogBuilder, tweakDialogBuilder;
    private ArrayAdapter<String> serverAdapter, tweakAdapter;
    EditText usernameField, passwordField;
    private TextView uploadedText, downloadedText;

    SharedPreferences prefs;

    private AdView adView;

    /**
     * Static, so the once-an-hour refresh limit in onConnected spans activity instances within one
     * process; 0 means no list has arrived yet in this process.
     */
    private static long lastUpdateTime;

    /**
     * Used for a fresh connect: the first bind triggers buildAndSendConfig. If that fails, the
     * service is told to disconnect and the screen is set to disconnected. isBound is still set
     * afterwards, so onDestroy unbinds either way.
     */
    private ServiceConnection bindConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = (QuanoDorService.LocalBinder) binder;
            service.setContext(MainActivity.this);
            if (!buildAndSendConfig()) {
                MainActivity.this.service.disconnect();
                onDisconnected();
            }
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            isBound = false;
        }
    };

    /**
     * Used only to reattach to a service that is already running. It sends no config; it copies
     * the traffic counters and sets the controls from isConnectTaskRunning.
     */
    private ServiceConnection restoreConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = (QuanoDorService.LocalBinder) binder;
            service.setContext(MainActivity.this);
            updateUpload(MainActivity.this.service.getUploadBytes());
            updateDownload(MainActivity.this.service.getDownloadBytes());
            if (service.isConnectTaskRunning()) {
                onConnected();
            } else {
                onDisconnected();
            }
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
            isBound = false;
        }
    };

    /**
     * Dialog positions. Each one indexes both its adapter and the matching servers or tweaks list,
     * which populateList fills in the same order.
     */
    int selectedServerIndex = 0, selectedTweakIndex = 0;

    /**
     * Each element is the JSON text of one entry without its name, at the same position as its
     * label in tweakAdapter or serverAdapter.
     */
    ArrayList<String> tweaks = new ArrayList<>();
    ArrayList<String> servers = new ArrayList<>();

    /**
     * The order of these calls matters. initViews creates the adapters that loadServersAndTweaks
     * fills, and restorePreferences needs filled adapters to show the saved selections.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The ads SDK is started with an empty completion callback; banner loads happen later, on
        // each onResume through requestAd.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        setupBannerAd();
        initViews();
        loadServersAndTweaks();
        restorePreferences();
        clearInputFocus();
    }

    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Builds the banner view in code and adds it to the layout container; nothing loads until
     * requestAd runs.
     */
    private void setupBannerAd() {
        LinearLayout adContainerView = findViewById(R.id.banner_container);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);
        adContainerView.addView(adView);
    }

    private void initViews() {
        TextView versionLbl = findViewById(R.id.versioning);
        versionLbl.setText("DolphinNet v" + getVersionCode());
        usernameField = findViewById(R.id.txt_username);
        passwordField = findViewById(R.id.txt_password);
        uploadedText = findViewById(R.id.uploadedbytes);
        downloadedText = findViewById(R.id.downloadedbytes);

        refreshButton = findViewById(R.id.btn_refresh_server_et_tweak);
        advanceButton = findViewById(R.id.btn_advance);
        connectButton = findViewById(R.id.btn_connect);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As the UpdateListener, this activity gets the results in onServersReceived; a
                // false return from refresh is answered with a toast asking the user to wait.
                if (!new ServerListUpdater(MainActivity.this, MainActivity.this).refresh())
                    Toast.makeText(MainActivity.this, "Please wait for operation to complete...", Toast.LENGTH_SHORT).show();
            }
        });

        advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Launches the settings screen by class name; sourceActivity is set first so that
                // screen can reach this instance.
                intent.setClassName(MainActivity.this, AdvancePreferenceActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                sourceActivity = MainActivity.this;
                startActivity(intent);
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The username is checked before the password, so one tap shows at most one error.
                // A red field background stays until a tap with both fields filled resets both.
                if (usernameField.getText().toString().trim().equals("")) {
                    usernameField.setBackgroundResource(R.drawable.error_input);
                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_lyt), "username must be set", Snackbar.LENGTH_LONG);
                    snackbar.setAction("OKAY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();

                } else if (passwordField.getText().toString().trim().equals("")) {
                    passwordField.setBackgroundResource(R.drawable.error_input);
                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_lyt), "password must be set", Snackbar.LENGTH_LONG);
                    snackbar.setAction("OKAY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                } else {
                    usernameField.setBackgroundResource(R.drawable.boxed_edittext);
                    passwordField.setBackgroundResource(R.drawable.boxed_edittext);
                    // Credentials and selections are stored before connecting, so they survive the
                    // permission screen and a recreated activity.
                    savePreferences();
                    // prepare returns an intent only while the user still has to grant VPN
                    // permission. A null return means permission is already granted, so the result
                    // handler is called directly with RESULT_OK and the same request code.
                    Intent intent = VpnService.prepare(getApplicationContext());
                    if (intent != null) {
                        startActivityForResult(intent, 11011);//request vpnservice intent
                    } else {
                        onActivityResult(11011, RESULT_OK, null);
                    }
                }
            }
        });

        findViewById(R.id.btn_select_server).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The builder is kept, and each show() makes a new dialog, so the list always
                // shows the adapter's current contents.
                serverDialogBuilder.show();
            }
        });

        findViewById(R.id.btn_select_tweak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tweakDialogBuilder.show();
            }
        });

        selectedServerLabel = findViewById(R.id.lbl_selected_server);
        selectedTweakLabel = findViewById(R.id.lbl_selected_tweak);

        serverDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        serverDialogBuilder.setTitle("Select Server");

        serverAdapter = new ArrayAdapter<>(this, android.R.layout.simple_selectable_list_item);

        serverDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        serverDialogBuilder.setAdapter(serverAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                selectedServerLabel.setText(serverAdapter.getItem(position));
                // The chosen position becomes the index into servers used by buildAndSendConfig;
                // it is persisted on the next savePreferences.
                selectedServerIndex = position;
            }
        });

        tweakDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        tweakDialogBuilder.setTitle("Select Tweak");

        tweakAdapter = new ArrayAdapter<>(this, android.R.layout.simple_selectable_list_item);

        tweakDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        tweakDialogBuilder.setAdapter(tweakAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                selectedTweakLabel.setText(tweakAdapter.getItem(position));
                selectedTweakIndex = position;
            }
        });
    }

    /**
     * Replaces the contents of targetList and adapter from the JSON array under field. Each
     * entry's "name" becomes the adapter label and is removed before the rest is stored as text,
     * so positions line up across both. For example, {"name":"A","host":"h"} shows "A" and stores
     * {"host":"h"}. A missing field or name throws JSONException after both were cleared, leaving
     * them partly filled.
     */
    void populateList(String data, String field, ArrayList<String> targetList, ArrayAdapter<String> adapter) throws JSONException {
        targetList.clear();
        adapter.clear();
        JSONArray entries = (new JSONObject(data)).getJSONArray(field);

        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String name = entry.getString("name");
            entry.remove("name");
            targetList.add(entry.toString());
            adapter.add(name);
        }
    }

    /**
     * Takes focus away from whichever input holds it and moves it to the top layout, so no text
     * field starts focused after create or resume.
     */
    void clearInputFocus() {
        View earlyFocusView = getCurrentFocus();
        if (earlyFocusView != null) {
            earlyFocusView.clearFocus();
        }
        findViewById(R.id.top_layout).requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Set in onPause and cleared in onResume; isPausedState reports it.
     */
    private boolean paused = false;

    public boolean isPausedState() {
        return paused;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wake lock is released here so it is not held past the activity's life.
        if (wakeLock.isHeld()) wakeLock.release();
        // Both connections are tried because the code does not record which one bound; unbinding
        // one that was never bound throws, and that is ignored.
        if (isBound) {
            try {
                unbindService(bindConnection);
            } catch (Exception ignored) {

            }

            try {
                unbindService(restoreConnection);
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
        // Saving on every pause keeps credentials and selections current even if the process is
        // killed in the background.
        savePreferences();
    }

    /**
     * Lists cached from the last server refresh, under keys obj0_7 and obj1_10, take priority over
     * the bundled raw resources. Each raw resource is read on every call anyway, because it is
     * evaluated as the default argument. An exception in the server list skips the tweak list, and
     * errors are only printed.
     */
    void loadServersAndTweaks() {
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            populateList(prefs.getString("obj0_7", readRawResource(R.raw.obj0)),
                    "servers",
                    servers,
                    serverAdapter);

            populateList(prefs.getString("obj1_10", readRawResource(R.raw.obj1)),
                    "tweaks",
                    tweaks,
                    tweakAdapter);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    public void updateUpload(long bytes) {
        uploadedText.setText(formatBytes(bytes));
    }

    /**
     * Created once in onResume. It is acquired or released through the wake-lock dialog and the
     * stored "wakelock" flag, and released in onDestroy.
     */
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getRepeatCount() == 0)) {
            // keep running in the background instead of finishing on back
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must run after the adapters are filled. When nothing was saved, the tweak index defaults to
     * 4. A saved index that no longer exists in its list resets to 0, and that label keeps its
     * current text.
     */
    void restorePreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Starts with the off text and switches to the on text only when advanced mode is stored
        // as on.
        setAdvanceButtonText(R.string.advance_setting_off);

        if (prefs.getBoolean("useAdvanceSetting", false)) {
            setAdvanceButtonText(R.string.advance_setting_on);
        }

        usernameField.setText(prefs.getString("username", ""));
        passwordField.setText(prefs.getString("password", ""));
        selectedServerIndex = prefs.getInt("SELECTED_SERVER", 0);
        selectedTweakIndex = prefs.getInt("SELECTED_TWEAK_1", 4);

        try {
            selectedServerLabel.setText(serverAdapter.getItem(selectedServerIndex));
        } catch (IndexOutOfBoundsException ignored) {
            selectedServerIndex = 0;
        }

        try {
            selectedTweakLabel.setText(tweakAdapter.getItem(selectedTweakIndex));
        } catch (IndexOutOfBoundsException ignored) {
            selectedTweakIndex = 0;
        }

    }

    /**
     * Enabling acquires the lock now and stores wakelock=1, so onResume acquires it again on later
     * resumes. Disabling releases it and stores 0. Dismissing the dialog any other way changes
     * nothing.
     */
    void showWakeLockDialog() {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Enable button clicked
                        if (!wakeLock.isHeld()) wakeLock.acquire();
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putInt("wakelock", 1);
                        prefEditor.apply();
                        Toast.makeText(MainActivity.this, "WakeLock enabled.", Toast.LENGTH_SHORT).show();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //Disable button clicked
                        if (wakeLock.isHeld()) wakeLock.release();
                        prefEditor = prefs.edit();
                        prefEditor.putInt("wakelock", 0);
                        prefEditor.apply();
                        Toast.makeText(MainActivity.this, "WakeLock disabled.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WakeLock");
        builder.setMessage("This will keep the vpn connected even when the device is locked or in sleep mode.\n\n" +
                "WARNING: This can cause heavy battery usage.");

        builder.setPositiveButton("ENABLE WAKELOCK", dialogListener);
        builder.setNegativeButton("DISABLE WAKELOCK", dialogListener);

        builder.show();
    }

    @Override
    public void onConnected() {
        // While connected, the inputs, selectors and Advance button are disabled so the config in
        // use cannot be edited; the connect button shows the disconnect label but stays enabled.
        Button connectBtn = findViewById(R.id.btn_connect);
        connectBtn.setText(R.string.btnamedisconnect);

        usernameField.setEnabled(false);
        passwordField.setEnabled(false);

        advanceButton.setEnabled(false);
        findViewById(R.id.btn_select_server).setEnabled(false);
        findViewById(R.id.btn_select_tweak).setEnabled(false);

        // refresh the server and tweak lists at most once an hour
        long currentTime = System.currentTimeMillis();
        long snapshot = lastUpdateTime;
        // With lastUpdateTime set 59 minutes ago, 59 < 60 and no refresh runs. At 60 minutes or
        // more, or when no list has arrived yet in this process, a refresh starts.
        if (((currentTime - snapshot) / 60000) >= 60 || snapshot == 0) {
            new ServerListUpdater(this, this).refresh();
        }

        // playSound defaults to true, so sounds play until the user turns them off from the menu.
        if (prefs.getBoolean("playSound", true)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ring.play();
        }
    }

    /**
     * Writes the keys restorePreferences reads back, where the defaults are 0 for the server and 4
     * for the tweak; apply saves in the background.
     */
    void savePreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", usernameField.getText().toString());
        editor.putString("password", passwordField.getText().toString());
        editor.putInt("SELECTED_SERVER", selectedServerIndex);
        editor.putInt("SELECTED_TWEAK_1", selectedTweakIndex);
        editor.apply();
    }

    /**
     * Expects a JSON object whose obj0 and obj1 hold the server and tweak documents as strings.
     * These are cached under the keys loadServersAndTweaks reads, and the lists are rebuilt at
     * once, leaving the selected indices unchanged. Text that is not a JSON object is logged,
     * leaving the cache and lastUpdateTime untouched.
     */
    @Override
    public void onServersReceived(String data) {
        try {
            JSONObject servers = new JSONObject(data);
            String obj0 = servers.optString("obj0");
            String obj1 = servers.optString("obj1");
            lastUpdateTime = System.currentTimeMillis();
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("obj0_7", obj0);
            editor.putString("obj1_10", obj1);
            editor.apply();
            loadServersAndTweaks();
        } catch (Exception ex) {
            Log.d("PARSE_ERROR", ex.toString());
        }
    }

    /**
     * Called by the settings screen when the advanced setting is toggled; the Advance button shows
     * the new state when this screen returns.
     */
    void displayMessage(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
        setAdvanceButtonText(id);
    }

    /**
     * Sets the Advance button label from a string resource; restorePreferences and displayMessage
     * pass the on and off strings.
     */
    void setAdvanceButtonText(int id) {
        Button btnAdvance = findViewById(R.id.btn_advance);
        btnAdvance.setText(id);
    }

    @Override
    public void updateDownload(long bytes) {
        downloadedText.setText(formatBytes(bytes));
    }

    @Override
    public void onDisconnected() {
        // Reverses onConnected: re-enables the inputs, selectors and Advance button and restores
        // the connect label. With sound on, it plays the bundled raw "disconnect" sound through a
        // package resource URI.
        Button connectBtn = findViewById(R.id.btn_connect);
        connectBtn.setText(R.string.btnameconnect);

        usernameField.setEnabled(true);
        passwordField.setEnabled(true);

        findViewById(R.id.btn_select_server).setEnabled(true);
        findViewById(R.id.btn_select_tweak).setEnabled(true);

        advanceButton.setEnabled(true);

        if (prefs.getBoolean("playSound", true)) {
            Uri notification = Uri.parse("android.resource://" + getPackageName() + "/raw/disconnect");
            Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ring.play();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11011 is the code used both for the VPN permission request and for the direct call from
        // the connect button.
        if (requestCode == 11011 && resultCode == RESULT_OK) {
            if (requestCode == 11011) {

                Intent startService = new Intent(MainActivity.this, QuanoDorService.class);
                // Starting the service, not only binding it, keeps it running after this activity
                // unbinds in onDestroy.
                startService(startService);

                // A binder already held (also one from restoreConnection) is used as it is: binding
                // bindConnection anew would treat the running connection as a failed start.
                if (service == null) bindService(startService, bindConnection, Context.BIND_AUTO_CREATE);

                // With no binder yet, the connection starts later in bindConnection's
                // onServiceConnected. With a binder, a new config is sent. Only when that fails
                // while a connect task is running is the user asked whether to disconnect;
                // otherwise nothing more happens.
                if (service == null || buildAndSendConfig()
                        || !service.isConnectTaskRunning()) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Disconnect?");
                builder.setMessage("Do you want to disconnect the VPN?");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        service.disconnect();
                        onDisconnected();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other id returns false so the framework can handle
        // it.
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh_et:
                if (!new ServerListUpdater(MainActivity.this, MainActivity.this).refresh())
                    Toast.makeText(MainActivity.this, "Please wait for operation to complete...", Toast.LENGTH_SHORT).show();
                return true;
            case R.id.play_sound:
                // Flips the stored playSound flag; the toast names the new state.
                boolean playSound = prefs.getBoolean("playSound", true);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean("playSound", !playSound);
                prefEditor.apply();
                Toast.makeText(this, !playSound ? "Sound is On." : "Sound is Off.", Toast.LENGTH_SHORT).show();
                return true;
            case R.id.wake_lock:
                showWakeLockDialog();
                return true;
            case R.id.customsetting:
                Intent intent = new Intent();
                intent.setClassName(this, AdvancePreferenceActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                sourceActivity = MainActivity.this;
                startActivity(intent);
                return true;
            case R.id.about:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("About");
                String info = "SeaLink | v" + getVersionCode() + "\n";
                info += "\nwww.sealink.example\n© All Rights Reserved.";
                info += "\n\nPrivacy Policy:\nhttp://www.sealink.example/privacy-policy\n";
                builder.setMessage(info);
                builder.setNeutralButton("OK", null);
                builder.show();
                return true;
            case R.id.exit:
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    // service may be null here; any exception from stopVpn is
                                    // ignored so that System.exit still runs.
                                    service.stopVpn();
                                } catch (Exception ignored) {
                                }
                                System.exit(0);
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("Exit?");
                builder1.setMessage("Do you want to exit the application?");

                builder1.setPositiveButton("YES", dialogListener);
                builder1.setNegativeButton("NO", dialogListener);

                builder1.show();
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        paused = false;
        requestAd();
        powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
        // One lock for the activity's life: a new one on each resume would leave the held one
        // unreleased.
        if (wakeLock == null) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.quanodor.dolphinnet:MyWakeLock");
        super.onResume();
        // The lock is reacquired whenever the user enabled it earlier, and a warning toast appears
        // on every such resume.
        if (prefs.getInt("wakelock", 0) == 1) {
            if (!wakeLock.isHeld()) wakeLock.acquire();
            Toast.makeText(MainActivity.this, "NOTICE: WakeLock is enabled. Battery usage may be affected.", Toast.LENGTH_LONG).show();
        }
        // When already bound, only the counters are refreshed. When unbound while the service is
        // running, for example after the activity was recreated, the service is started and bound
        // through restoreConnection so the controls match the tunnel state.
        if (service != null) {
            updateUpload(service.getUploadBytes());
            updateDownload(service.getDownloadBytes());
        } else if (isServiceRunning(QuanoDorService.class)) {
            Intent startService = new Intent(MainActivity.this, QuanoDorService.class);
            startService(startService);
            bindService(startService, restoreConnection, Context.BIND_AUTO_CREATE);
        }
        clearInputFocus();
    }
}
