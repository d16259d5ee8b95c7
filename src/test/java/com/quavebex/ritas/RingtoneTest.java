/*
 * Checks that choosing Ringtone, Notification sound or Alarm sound from a row's context menu
 * copies the track into the matching shared-storage folder through MediaStore and makes it that
 * type's system default. Each test builds the Audio547313 screen and lets the host run its
 * services. It then calls select, which sends a menu item whose group is the sound type and whose
 * id is the row index. The screen then shows a permission explanation, asks for storage
 * permission, shows a refusal toast, or starts SetRingtoneService. runRingtoneService runs that
 * service, whose RINGTONE_SET and ERROR broadcasts are collected in broadcasts.
 */
package com.quavebex.ritas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Ringtone, Notification sound and Alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Menu group ids for the three sound types. The tests also expect each one back as the storage
     * permission request code.
     */
    private static final int ID_SET_RINGTONE = 1;
    private static final int ID_SET_NOTIFICATION = 2;
    private static final int ID_SET_ALARM = 3;
    /**
     * Body served at /tone.mp3, compared byte for byte with what the download stored.
     */
    private static final byte[] REMOTE_BYTES = "RIFF remote track".getBytes();

    private Host host;
    private Audio547313 activity;
    private HttpServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /tone.mp3 exists; every other path gets a 404 with no body.
            boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? REMOTE_BYTES.length : -1);
            if (found) {
                exchange.getResponseBody().write(REMOTE_BYTES);
            }
            exchange.close();
        });
        server.start();
        // The device's external storage is mounted, as Robolectric's is not by default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio547313.class).setup().get();
        host.runServices();
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match the filter.
        IntentFilter filter = new IntentFilter("com.quavebex.ritas.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.quavebex.ritas.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.quavebex.ritas.SetRingtoneService.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void eachEntryMakesTheTrackThatTypesDefault() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        // Pairs each menu group with its RingtoneManager type. Row i uses the asset
        // track(i+1).wav, so track1 is set as the ringtone, track2 as the notification sound and
        // track3 as the alarm sound.
        int[][] cases = {
                {ID_SET_RINGTONE, RingtoneManager.TYPE_RINGTONE},
                {ID_SET_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION},
                {ID_SET_ALARM, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            select(cases[i][0], i);
            // Each selection starts exactly one SetRingtoneService intent.
            assertEquals(1, runRingtoneService());

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, cases[i][1]);
            assertNotNull(uri);
            String track = "track" + (i + 1) + ".wav";
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM},
                    null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertTrue(cursor.getString(0).startsWith(folders[i]));
                assertEquals(track, cursor.getString(1));
                assertEquals(playlist().getItem(i).title, cursor.getString(2));
                // Columns 3 to 5 are the IS_RINGTONE, IS_NOTIFICATION and IS_ALARM flags. Only the
                // column for type i is 1; for example, i = 1 expects 0, 1, 0.
                for (int flag = 0; flag < 3; flag++) {
                    assertEquals(flag == i ? 1 : 0, cursor.getInt(3 + flag));
                }
            }
            assertArrayEquals(asset(track), read(uri));
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void urlTrackIsDownloadedIntoTheFolder() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        // The URL row is appended to the screen's list, and its index is what select is given.
        int index = addItem(new AudioItem(base() + "/tone.mp3", "Remote Tone", "", AudioItem.Type.URL));

        select(ID_SET_ALARM, index);
        runRingtoneService();

        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        assertArrayEquals(REMOTE_BYTES, read(RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void writeSettingsExplanationLeadsToSettingsThenToStoragePermission() throws Exception {
        // With write settings refused, the selection shows an explanation dialog and does not
        // start the service.
        allowWriteSettings(false);
        select(ID_SET_NOTIFICATION, 1);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        // The positive button opens the system's write-settings screen for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.quavebex.ritas"), settings.intent.getData());

        // The user grants it on the system's screen and comes back.
        allowWriteSettings(true);
        // Once the setting is granted, coming back from that screen leads to a storage permission
        // request whose code is the menu group.
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(ID_SET_NOTIFICATION, request.requestCode);

        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, runRingtoneService());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cancelledExplanationGoesNowhere() {
        allowWriteSettings(false);
        select(ID_SET_ALARM, 0);

        // Cancelling the dialog opens no settings screen and requests no permission.
        ShadowDialog.getLatestDialog().cancel();
        idle();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        allowWriteSettings(true);
        // With write settings allowed but storage not granted, the selection goes straight to the
        // storage request.
        select(ID_SET_ALARM, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ID_SET_ALARM, request.requestCode);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // A denied storage permission starts no service and leaves the alarm default unset.
        assertEquals(0, runRingtoneService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsGiveTheirToasts() throws Exception {
        allowWriteSettings(true);
        grantStorage();

        // A live stream is refused with a toast that names the sound type.
        int stream = addItem(new AudioItem(base() + "/live", "Radio", "", AudioItem.Type.LIVE_STREAM));
        select(ID_SET_NOTIFICATION, stream);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // A device with no phone refuses ringtones but not the other sound types.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(ID_SET_RINGTONE, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(ID_SET_ALARM, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // None of the three refusals started the service.
        assertEquals(0, runRingtoneService());
    }

    @Test
    public void trackThatCannotBeCopiedEndsInError() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        int missing = addItem(new AudioItem("missing.wav", "Lost", "", AudioItem.Type.ASSET));
        int gone = addItem(new AudioItem(base() + "/gone.mp3", "Gone", "", AudioItem.Type.URL));

        // The asset file is missing and the URL answers 404, so each copy ends in an ERROR
        // broadcast, no default is set and no MediaStore row remains.
        select(ID_SET_RINGTONE, missing);
        runRingtoneService();
        select(ID_SET_ALARM, gone);
        runRingtoneService();

        assertEquals(List.of("ERROR", "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    // Helpers

    private void select(int group, int index) {
        // RoboMenuItem(index) makes the item id the row index. Idling lets the resulting dialog,
        // toast or service start take place before the test checks.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        idle();
    }

    // The write-settings grant is an app op, which Settings.System.canWrite reads.
    private void allowWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms that the app-op mode just set is the one canWrite reports.
        assertEquals(allowed, Settings.System.canWrite(activity));
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the started SetRingtoneService intents as the host would; returns how many. */
    private int runRingtoneService() {
        int count = 0;
        Intent intent;
        // Each call removes the intent it returns, so intents for other services are discarded.
        // Only SetRingtoneService intents are run and counted.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                host.run(intent);
                count++;
            }
        }
        // Delivers the broadcasts the service runs queued on the main looper.
        idle();
        return count;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] asset(String name) throws Exception {
        // The screen's bundled tracks are under the Audio547313 folder of the assets.
        try (InputStream in = activity.getAssets().open("Audio547313/" + name)) {
            return in.readAllBytes();
        }
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private Playlist playlist() throws Exception {
        // The screen's playlist field is private, so it is read by reflection.
        Field field = Audio547313.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    // The shipped tracks are all bundled, so a stream or URL joins the screen's list here.
    private int addItem(AudioItem item) throws Exception {
        playlist().items.add(item);
        // The new item is last, so its index is the list size minus one.
        return playlist().size() - 1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
