/*
 * Covers the track context menu actions that start SetRingtoneService, the permission flow in
 * front of them, and sharing. Tests choose a row through TrackInfoTest.choose, then check the
 * intent that starts the service, the request code of any permission request, and, after
 * AppStart.settle, the broadcast and the stored default sound. One test also reads the sound's
 * MediaStore row back and compares its bytes with the bundled asset. A last pair of tests covers
 * the share intent from a row and from the options menu.
 */
package com.jaldevio.babycrying;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Application app;

    @Before
    public void mountStorage() {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void notificationSoundIsCopiedRegisteredAndMadeTheDefault() throws IOException {
        // The permission is granted before launch, so choosing the menu item starts the service
        // without asking first.
        shadowOf(app).grantPermissions(WRITE_STORAGE);
        final Audio198374 activity = AppStart.launch().get();
        // Row 1 is the track titled Hungry baby, as the MediaStore row below confirms.
        TrackInfoTest.choose(activity, 1, R.string.audio_context_menu_notification_sound);
        // peek leaves the intent queued, so settle still runs the service.
        final Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        AppStart.settle();

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, lastBroadcast());
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        final ContentResolver resolver = app.getContentResolver();
        // The copy must be registered under the notifications directory and flagged as a
        // notification sound but not as a ringtone.
        try (Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Hungry baby", row.getString(0));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", row.getString(1));
            assertEquals(1, row.getInt(2));
            assertEquals(0, row.getInt(3));
        }
        // The stored sound has to match the bundled asset byte for byte.
        try (InputStream copy = resolver.openInputStream(sound); InputStream asset = app.getAssets().open("hungry_cry.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Setting a notification sound leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void grantedPermissionSetsTheSoundTypeItWasAskedFor() {
        // menu choice, the request code it asks with, the sound type that code sets
        final int[][] cases = {{R.string.audio_context_menu_ringtone, 1, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, 2, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, 3, RingtoneManager.TYPE_ALARM}};
        for (final int[] c : cases) {
            // a fresh screen each time: one still waiting for a permission answer asks no more
            final Audio198374 activity = AppStart.launch().get();
            TrackInfoTest.choose(activity, 2, c[0]);
            assertEquals(c[1], shadowOf(activity).getLastRequestedPermission().requestCode);
            // Permission is not granted in this test, so nothing starts until the answer comes.
            assertNull(shadowOf(app).peekNextStartedService());
            // Answering with the same request code must start the service with the matching sound
            // type and the chosen row's item.
            activity.onRequestPermissionsResult(c[1], new String[] {WRITE_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            final Intent start = shadowOf(app).getNextStartedService();
            assertEquals(c[2], start.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            // Row 2 is the track titled Tired whimper.
            assertEquals("Tired whimper", ((AudioItem) start.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        }
    }

    @Test
    public void rationaleAsksForThePermissionThroughItsOkButton() {
        // With a rationale due, the screen first shows a dialog and requests nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_STORAGE, true);
        final Audio198374 activity = AppStart.launch().get();
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Code 3 is the alarm request from the table above.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusedPermissionSetsNothing() {
        final Audio198374 activity = AppStart.launch().get();
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_ringtone);
        // A denied answer to the screen's own request code must start no service.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {WRITE_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void soundThatCannotBeCopiedBroadcastsAnError() {
        // A file item that does not exist, with an empty folder, sent straight to the service.
        final Intent start = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.FILE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        app.startService(start);
        AppStart.settle();
        assertEquals(SetRingtoneService.ACTION_ERROR, lastBroadcast());
        // The failed copy leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareOnARowSendsWhatIsListenedTo() {
        final Audio198374 activity = AppStart.launch().get();
        // Row 3 is Colicky wail; the text is Listening to followed by the title.
        TrackInfoTest.choose(activity, 3, R.string.audio_context_menu_share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Colicky wail", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuShareWithNothingPlayingNamesTheScreen() {
        final Audio198374 activity = AppStart.launch().get();
        // With nothing playing, the options menu share names the screen, Baby Crying Sounds,
        // instead of a track.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Baby Crying Sounds",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private String lastBroadcast() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent last = sent.get(sent.size() - 1);
        // Every broadcast checked this way must carry the default category.
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }
}
