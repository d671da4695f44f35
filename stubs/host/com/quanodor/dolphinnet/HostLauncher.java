// Stand-in for the Android host's screen, touch and system dialogs: opens MainActivity under
// Robolectric, grants the VPN permission when asked, runs the main looper, and plays a user's
// actions from a text file, one a line, printing what the screen shows after each:
//   type <id> <text> | click <id or preference key> | pick <N> | press <button text>
//   menu <id> | back | wait <seconds>
//   ping <address>: another app sends an ICMP echo request into the VPN interface
// Run: mvn -q test -Dtest=HostLauncher -Dactions=stubs/example-actions.txt
package com.quanodor.dolphinnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private boolean inBackground;
    private int toastsShown, soundsPlayed;
    private String lastNotification;

    @Test
    public void run() throws Exception {
        // Every permission check passes, and System.exit throws instead of ending the JVM, so play
        // can print the exit and stop while a real host would end the process.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the process ends (exit " + status + ")");
            }
        });
        try {
            play();
        } finally {
            System.setSecurityManager(null);
        }
    }

    private void play() throws Exception {
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        show("open");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("actions")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                act(line.split(" +", 3));
                settle();
            } catch (SecurityException exit) {
                System.out.println("== " + line + "\n" + exit.getMessage());
                return;
            }
            show(line);
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void act(String[] words) throws Exception {
        if (inBackground && !words[0].equals("wait") && !words[0].equals("ping")) {
            // coming back from the launcher or the notification opens the activity anew
            inBackground = false;
            screens.push(Robolectric.buildActivity(MainActivity.class).setup());
            settle();
        }
        Dialog dialog = shownDialog();
        switch (words[0]) {
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                View view = find(words[1]);
                if (view != null) {
                    // a touch reaches only an enabled view
                    if (view.isEnabled()) {
                        view.performClick();
                    }
                } else {
                    clickPreference(words[1]);
                }
                break;
            case "pick":
                shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(words[1]));
                break;
            case "press":
                String text = words.length > 2 ? words[1] + " " + words[2] : words[1];
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    TextView button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getText().toString().equalsIgnoreCase(text)) {
                        button.performClick();
                    }
                }
                break;
            case "menu":
                shadowOf(top()).clickMenuItem(id(words[1]));
                break;
            case "back":
                if (top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                        && shadowOf(top()).isTaskMovedToBack()) {
                    // in the background, Android may destroy the activity at any time; here it does
                    screens.pop().pause().stop().destroy();
                    inBackground = true;
                } else {
                    top().onBackPressed();
                }
                break;
            case "ping":
                String address = null;
                for (String setting : VpnInterfaceShadow.settings) {
                    address = setting.startsWith("address ") ? setting.split("[ /]")[1] : address;
                }
                try (FileOutputStream device = new FileOutputStream(VpnInterfaceShadow.device)) {
                    // Writing into the interface's device file stands in for a packet another app
                    // sends; the source is the last "address" setting the VPN builder recorded.
                    device.write(echoRequest(address, words[1]));
                }
                break;
            case "wait":
                runLooper((long) (Double.parseDouble(words[1]) * 1000));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
    }

    /**
     * An IPv4 ICMP echo request of 8 bytes of data.
     */
    static byte[] echoRequest(String source, String destination) {
        byte[] packet = new byte[36];
        packet[0] = 0x45;
        packet[3] = (byte) packet.length;
        packet[8] = 64;
        packet[9] = 1;
        ByteBuffer.wrap(packet, 12, 8).putInt(new IpAddress(source).toInt()).putInt(new IpAddress(destination).toInt());
        TunnelServer.writeChecksum(packet, 10, 0, 20);
        packet[20] = 8;
        System.arraycopy("dolphin!".getBytes(), 0, packet, 28, 8);
        TunnelServer.writeChecksum(packet, 22, 20, packet.length);
        return packet;
    }

    private int id(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        return id != 0 ? id : top().getResources().getIdentifier(name, "id", "android");
    }

    /**
     * In the open dialog first, then on the screen.
     */
    private View find(String name) {
        Dialog dialog = shownDialog();
        View view = dialog == null ? null : dialog.findViewById(id(name));
        return view != null ? view : top().findViewById(id(name));
    }

    private static Dialog shownDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    private PreferenceFragment preferences() {
        return (PreferenceFragment) top().getFragmentManager().findFragmentById(R.id.pref_frag_id);
    }

    private void clickPreference(String key) {
        ListView list = preferences().getView().findViewById(android.R.id.list);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new IllegalArgumentException("no view or preference " + key);
    }

    private void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The host's part between actions: the VPN consent is given, a started activity opens, a
     * finished one closes and the one below comes back, and the main looper runs.
     */
    private void settle() throws InterruptedException {
        // Unlike Android, where the main looper runs all the time, here it runs only in these 300
        // ms slices between actions and during wait, so timed work lands only then.
        runLooper(300);
        if (inBackground) {
            return;
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top().getPackageName())) {
                screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
            } else {
                // Any intent to another package, such as the VPN consent, is answered at once with
                // RESULT_OK and no data. On Android the system shows a dialog and the user may
                // refuse, which gives RESULT_CANCELED.
                shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
            }
            runLooper(300);
        }
        if (top().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().start().resume();
            runLooper(300);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void show(String action) {
        System.out.println("== " + action);
        if (inBackground) {
            System.out.println("(in the background)");
        } else if (top() instanceof MainActivity) {
            showViews(top().findViewById(android.R.id.content));
        } else {
            PreferenceScreen screen = preferences().getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference preference = screen.getPreference(i);
                Object value = preference instanceof CheckBoxPreference ? ((CheckBoxPreference) preference).isChecked()
                        : preference instanceof ListPreference ? ((ListPreference) preference).getEntry()
                        : ((EditTextPreference) preference).getText();
                value = value == null ? "" : value;
                System.out.println(preference.getTitle() + " = " + value + (preference.isEnabled() ? "" : " [disabled]"));
            }
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("-- dialog: " + shadowOf(dialog).getTitle());
            showViews(dialog.getWindow().getDecorView());
            ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
            Adapter items = list == null ? null : list.getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) {
                System.out.println("  item " + i + ": " + items.getItem(i));
            }
        }
        if (ShadowToast.shownToastCount() != toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        while (soundsPlayed < SoundOutputShadow.played.size()) {
            System.out.println("-- sound: " + SoundOutputShadow.played.get(soundsPlayed++));
        }
        Service service = ServiceHostShadow.service(QuanoDorService.class);
        Notification notification = service == null ? null : shadowOf(service).getLastForegroundNotification();
        String text = notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (text != null && !text.equals(lastNotification)) {
            lastNotification = text;
            System.out.println("-- notification: " + text);
        }
    }

    private static void showViews(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
            boolean error = view.getBackground() != null
                    && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.error_input;
            if (textView.getText().length() > 0 || view instanceof EditText) {
                System.out.println("  " + name + ": " + textView.getText() + (view.isEnabled() ? "" : " [disabled]") + (error ? " [error]" : ""));
            }
        } else if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
