/*
 * Robolectric tests of two static helpers: Alarmer.construct_rtsp_url, which builds an rtsp URL
 * from a camera address and a stream path, and Externalstorage's handling of a folder tree picked
 * with ACTION_OPEN_DOCUMENT_TREE, from the picker request through the kept grant to its loss.
 */
package am.am.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import net.peltanex.usby2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Alarmer's candidate stream URIs and the folder tree Externalstorage keeps. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndStreamsTest {

    @Test
    public void candidateUrisKeepHostAndPortAndDropTheResource() {
        assertEquals("rtsp://192.0.2.5:554/live", Alarmer.construct_rtsp_url("rtsp://192.0.2.5:554/h264/ch1", "live"));
        assertEquals("rtsp://192.0.2.5:8554/stream1", Alarmer.construct_rtsp_url("192.0.2.5:8554", "stream1"));
        assertEquals("rtsp://cam/cam/realmonitor?channel=1&subtype=0",
                Alarmer.construct_rtsp_url("RTSP://cam", "cam/realmonitor?channel=1&subtype=0"));
        // the smart connect's address is itself the candidate of the first pattern
        String smart = "rtsp://192.0.2.5/" + Alarmer.all_streams[0];
        assertEquals(smart, Alarmer.construct_rtsp_url(smart, Alarmer.all_streams[0]));
    }

    @Test
    public void pickedTreeIsKeptGrantedAndRestored() {
        // A plain Activity is enough to start the picker and receive its result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Externalstorage.openFolder(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies");
        Intent data = new Intent().setData(tree);
        // A result with another request code is not handled and returns false.
        assertFalse(Externalstorage.onActivityResult(activity, started.requestCode + 1, data));
        assertTrue(Externalstorage.onActivityResult(activity, started.requestCode, data));
        assertEquals(tree, Externalstorage.sd_card_uri);
        assertEquals(tree, Externalstorage.check_exists_externalstorage_folder(activity));
        // The readable form decodes %3A back to a colon.
        assertEquals("content://com.android.externalstorage.documents/tree/primary:Movies",
                Externalstorage.convert_from_uri_2_stroka(tree.toString()));

        String key = activity.getString(R.string.pref_title_Disk_space_allocation);
        // With the static cleared, check_externalstorage must rebuild it from the stored disk
        // choice: 0 uses no tree, 2 restores the granted one and returns 1.
        Externalstorage.sd_card_uri = null;
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, "0").commit();
        assertEquals("internal memory uses no tree", 0, Externalstorage.check_externalstorage(activity));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, "2").commit();
        assertEquals(1, Externalstorage.check_externalstorage(activity));
        assertEquals(tree, Externalstorage.sd_card_uri);

        // Once the grant is released, value 2 no longer yields a tree: the check returns 0 and no
        // folder is found.
        activity.getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals("a tree no longer granted is not used", 0, Externalstorage.check_externalstorage(activity));
        assertNull(Externalstorage.check_exists_externalstorage_folder(activity));
    }
}
