/*
 * Tests MainActivity's screen and menus under Robolectric without a tunnel. They cover the startup
 * contents, cached versus bundled lists, choosing a server or tweak, refreshing the lists from a
 * local HTTP server, the advanced settings screen, sound, wake lock, About, Exit, and two helpers:
 * formatBytes and populateList. Each test resets TestHost and works on the default shared
 * preferences. open builds a fresh activity, so anything written to preferences before it is read
 * at startup.
 */
package com.quanodor.dolphinnet;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-3 and 8-13: the main screen, its menu and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startShowsTheBannerVersionSavedLoginAndBundledLists() {
        // The login is saved before open so the fields are filled from it.
        prefs.edit().putString("username", "demo").putString("password", "secret").commit();
        open();
        assertTrue(((ViewGroup) activity.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        assertEquals("DolphinNet v1", text(R.id.versioning));
        assertEquals("demo", text(R.id.txt_username));
        assertEquals("secret", text(R.id.txt_password));
        // With nothing cached, the bundled lists give 2 servers and 7 tweaks.
        assertEquals("Local Server 1", text(R.id.lbl_selected_server));
        assertEquals("HTTP Tunnel", text(R.id.lbl_selected_tweak));
        assertEquals(2, activity.servers.size());
        assertEquals(7, activity.tweaks.size());
        assertEquals("Advance Setting: OFF", text(R.id.btn_advance));
    }

    @Test
    public void cachedListsReplaceTheBundledOnes() {
        // Only the server list is cached, and the tweaks stay bundled at 7. Each list is therefore
        // taken from the cache or the bundle on its own.
        prefs.edit().putString("obj0_7", "{\"servers\":[{\"name\":\"Cached\",\"host\":\"h\"}]}").commit();
        open();
        assertEquals("Cached", text(R.id.lbl_selected_server));
        // The name goes to the label and is left out of the stored entry.
        assertEquals("{\"host\":\"h\"}", activity.servers.get(0));
        assertEquals(7, activity.tweaks.size());
    }

    @Test
    public void pickingAServerSetsItsLabelAndIndex() {
        open();
        activity.findViewById(R.id.btn_select_server).performClick();
        assertEquals("Select Server", shadowOf(dialog()).getTitle());
        // Item 1 is the second server.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Local Server 2", text(R.id.lbl_selected_server));
        controller.pause();
        // The index is read only after pause, so this passes once the choice has been saved by
        // then.
        assertEquals(1, prefs.getInt("SELECTED_SERVER", 0));
    }

    @Test
    public void pickingATweakSetsItsLabelAndIndex() {
        open();
        activity.findViewById(R.id.btn_select_tweak).performClick();
        assertEquals("Select Tweak", shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(6);
        assertEquals("TLS", text(R.id.lbl_selected_tweak));
        controller.pause();
        // The default is 4, not 6, so a missing key cannot pass as the chosen index.
        assertEquals(6, prefs.getInt("SELECTED_TWEAK_1", 4));
    }

    @Test
    public void refreshCachesTheReplyAndReloadsWhileASecondRefreshWaits() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler holds every reply until release counts down. This keeps the first refresh
        // running while the second is asked for.
        HttpServer lists = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        lists.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            // The reply's obj0 and obj1 carry the server and tweak lists. The asserts below find
            // them cached under obj0_7 and obj1_10.
            byte[] body = ("{\"obj0\":{\"servers\":[{\"name\":\"New\",\"host\":\"n\"}]},"
                    + "\"obj1\":{\"tweaks\":[{\"name\":\"Only\",\"connection_mode\":\"0\"}]}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lists.start();
        try {
            open();
            activity.findViewById(R.id.btn_refresh_server_et_tweak).performClick();
            shadowOf(activity).clickMenuItem(R.id.refresh_et);
            // A second refresh, asked for through the menu while the first is still waiting, is
            // turned away with this toast.
            assertEquals("Please wait for operation to complete...", ShadowToast.getTextOfLatestToast());
            release.countDown();
            // The reply is delivered asynchronously, so the test waits for the server list to
            // reload.
            TestHost.until("the reply", () -> activity.servers.size() == 1);
            assertEquals("{\"host\":\"n\"}", activity.servers.get(0));
            assertEquals(1, activity.tweaks.size());
            assertTrue(prefs.getString("obj0_7", "").contains("New"));
            assertTrue(prefs.getString("obj1_10", "").contains("Only"));
        } finally {
            // Stopping in finally frees port 8000 even when an assertion fails.
            lists.stop(0);
        }
    }

    @Test
    public void advancedSettingsTurnTheirFieldsOnAndShowOnTheMainScreen() {
        open();
        activity.findViewById(R.id.btn_advance).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The settings activity is built from the very intent that the main screen started.
        AdvancePreferenceActivity settings = Robolectric.buildActivity(AdvancePreferenceActivity.class, started).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.pref_frag_id);
        Preference proxyHost = fragment.findPreference("proxyHost");
        // While the advanced setting is off, its fields are disabled.
        assertFalse(proxyHost.isEnabled());

        ListView list = fragment.getView().findViewById(android.R.id.list);
        Adapter adapter = list.getAdapter();
        // Clicking the first list item turns useAdvanceSetting on. The main screen's button text
        // changes without the screen being reopened.
        list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
        assertTrue(prefs.getBoolean("useAdvanceSetting", false));
        assertTrue(proxyHost.isEnabled());
        assertTrue(fragment.findPreference("connectionMode").isEnabled());
        assertEquals("Advance Setting: ON", ShadowToast.getTextOfLatestToast());
        assertEquals("Advance Setting: ON", text(R.id.btn_advance));

        // A second click turns the setting off again.
        list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
        assertFalse(proxyHost.isEnabled());
        assertEquals("Advance Setting: OFF", text(R.id.btn_advance));
    }

    @Test
    public void soundTogglesAndSaysSo() {
        open();
        shadowOf(activity).clickMenuItem(R.id.play_sound);
        assertEquals("Sound is Off.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("playSound", true));
        // onDisconnected is what triggers the disconnect sound. With sound off, nothing is played.
        activity.onDisconnected();
        assertTrue(SoundOutputShadow.played.isEmpty());

        shadowOf(activity).clickMenuItem(R.id.play_sound);
        assertEquals("Sound is On.", ShadowToast.getTextOfLatestToast());
        activity.onDisconnected();
        // With sound on, a disconnect plays the raw disconnect resource.
        assertEquals("android.resource://com.quanodor.dolphinnet/raw/disconnect", SoundOutputShadow.played.get(0).toString());
    }

    @Test
    public void wakeLockIsSavedAndTakenAgainOnResume() {
        open();
        shadowOf(activity).clickMenuItem(R.id.wake_lock);
        assertEquals("WakeLock", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted on the main thread before the preference and the lock are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("wakelock", 0));
        // The first lock is kept so the test can check later that it was released as well.
        PowerManager.WakeLock first = activity.wakeLock;
        assertTrue(first.isHeld());

        // Resuming takes the lock again and shows the notice. activity.wakeLock may then be a
        // different object from first.
        controller.pause().resume();
        assertTrue(activity.wakeLock.isHeld());
        assertEquals("NOTICE: WakeLock is enabled. Battery usage may be affected.", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.wake_lock);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("wakelock", 1));
        assertFalse(activity.wakeLock.isHeld());
        assertFalse("the lock taken before the resume is released too", first.isHeld());
    }

    @Test
    public void aboutShowsTheVersion() {
        open();
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals("About", shadowOf(dialog()).getTitle());
        // The About message includes the version, v1, on its own line.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("| v1\n"));
    }

    @Test
    public void exitAsksThenEndsTheProcess() {
        open();
        shadowOf(activity).clickMenuItem(R.id.exit);
        assertEquals("Exit?", shadowOf(dialog()).getTitle());
        // This manager allows every permission but turns System.exit into a SecurityException that
        // carries the status. An exit then fails the call instead of ending the test JVM. Allowing
        // all permissions is what lets setSecurityManager(null) remove it later.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Reaching this line means the dialog never asked to exit.
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The manager is removed in finally, so later tests run without it.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void formatBytesKeepsBytesUpTo1024ThenScalesBy1024() {
        // Values up to and including 1024 stay in bytes, negatives included. 1536/1024 gives 1.5
        // KB, 5242880 is 5×1024² and gives 5.0 MB, and Long.MAX_VALUE is just under 8×1024⁶, which
        // prints as 8.0 EB.
        assertEquals("-5 B", MainActivity.formatBytes(-5));
        assertEquals("1024 B", MainActivity.formatBytes(1024));
        assertEquals("1.5 KB", MainActivity.formatBytes(1536));
        assertEquals("5.0 MB", MainActivity.formatBytes(5242880));
        assertEquals("8.0 EB", MainActivity.formatBytes(Long.MAX_VALUE));
    }

    @Test
    public void populateListSplitsNamesFromEntriesAndAFaultyListEmptiesBoth() throws Exception {
        open();
        ArrayList<String> list = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        // Each entry's name goes to the adapter, and the rest of the entry goes to the list as
        // JSON.
        activity.populateList("{\"servers\":[{\"name\":\"A\",\"host\":\"h\"},{\"name\":\"B\",\"host\":\"i\"}]}", "servers", list, adapter);
        assertEquals(Arrays.asList("{\"host\":\"h\"}", "{\"host\":\"i\"}"), list);
        assertEquals("B", adapter.getItem(1));
        try {
            // The "servers" key is missing here, so a JSONException is thrown. The list and
            // adapter filled by the previous call both end up empty.
            activity.populateList("{\"tweaks\":[]}", "servers", list, adapter);
            fail("no servers field");
        } catch (JSONException expected) {
            assertTrue(list.isEmpty());
            assertEquals(0, adapter.getCount());
        }
    }
}
