package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import am.am.archive.SettingsActivity;

import com.rtsp.libffmpeg.ClassNat;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Motion detection, recording, photos, live audio and loop recording on a camera page fed by the
 * stand-in camera (ClassNat: 320x240 frames with a moving block, a 440 Hz tone as audio packets).
 * To keep runs short the tests set
 * V.Max_duration_when_no_motion_sec (no setting holds it) and V.Max_long_video_file_sec (its
 * setting's least value is 120 s) to seconds. The host's YuvImage has no JPEG encoder, so photos
 * are checked by their files and names.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

    static final String FILM = ".+  \\d\\dh \\d\\dm \\d\\ds___(\\d+)sec\\.mp4";

    /** The host's part: an H.264 and an AAC encoder in the codec list that pass their input through. */
    static void hostEncoders() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setIsEncoder(true).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar}).build())
                .build());
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(115200, 115200, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
    }

    @Before
    public void host() {
        hostEncoders();
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        ClassNat.still = false;
    }

    @After
    public void stop() {
        if (StartApp.controller != null) StartApp.controller.pause().stop().destroy();
        StartApp.stop_cameras();
        ClassNat.still = false;
    }

    /** Starts n stand-in cameras and the app, and runs until every page's camera draws. */
    static MainActivity startPages(int n) throws Exception {
        StartApp.start_cameras(n, "", "");
        MainActivity a = StartApp.launch();
        assertTrue(StartApp.describe(a), StartApp.run_until(a, 60000, () -> {
            for (int i = 0; i < n; i++) if (cam(a, i) == null || cam(a, i).dtc_Obj == null || cam(a, i).mainEncoder == null) return false;
            return cam(a, 0).ok_draw_frame == 1 && visible(page(0).id_show_motion);
        }));
        return a;
    }

    static NewCamera cam(MainActivity a, int i) {
        return a.aclass == null ? null : a.aclass.get_NewCamera(i);
    }

    static PlaceholderFragment.My_camera_texture page(int i) {
        return PlaceholderFragment.my_cam_texture.get(i);
    }

    static File folder(MainActivity a, int i) {
        return new File(V.sd_folder_nonpublic, NewCamera.get_sub_folder_for_camera(a, cam(a, i).serial));
    }

    static List<String> files(File dir, String ext) {
        List<String> l = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) for (String s : names) if (s.endsWith(ext)) l.add(s);
        return l;
    }

    static boolean visible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Opens the settings screen, taps the list preference named by key and its entry, as a user does. */
    static void pickInSettings(int key, int entry) {
        org.robolectric.android.controller.ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceActivity s = sc.get();
        android.preference.ListPreference p = (android.preference.ListPreference) s.findPreference(s.getString(key));
        p.performClick(s.getPreferenceScreen());
        ((android.app.AlertDialog) p.getDialog()).getListView().performItemClick(null, entry, entry);
        // The tap closes the list; this host leaves the dialog's own dismissal queued behind a layout pass.
        p.onDismiss(p.getDialog());
        s.finish();
        sc.pause().stop().destroy();
    }

    static int threshold(NewCamera c) throws Exception {
        java.lang.reflect.Field f = c.dtc_Obj.getClass().getDeclaredField("threshold");
        f.setAccessible(true);
        return f.getInt(c.dtc_Obj);
    }

    @Test
    public void movingBlockIsDetectedShownAndSmartnessReachesEveryCamera() throws Exception {
        MainActivity a = startPages(2);
        PlaceholderFragment.My_camera_texture t = page(0);
        int children = t.my_camera_view_layout.getChildCount();
        assertFalse(V.show_motion);
        t.id_show_motion.performClick();
        assertTrue(V.show_motion);
        assertTrue(StartApp.run_until(a, 10000, () -> t.my_camera_view_layout.getChildCount() > children
                && shadowOf(t.my_camera_view_layout.getBackground()).getCreatedFromResId() == R.drawable.rect_web_yellow));
        assertEquals(1, cam(a, 0).dtc_Obj.motion_detected);

        pickInSettings(R.string.pref_title_motion_smartness, 3);
        assertEquals(3, V.detector_smartness);
        assertEquals(18, threshold(cam(a, 0)));
        assertEquals(18, threshold(cam(a, 1)));
    }

    @Test
    public void recordingOnMotionAlwaysAndByButtonKeepsNamedFilesSplitsAndDropsShortOnes() throws Exception {
        MainActivity a = startPages(1);
        NewCamera c = cam(a, 0);
        PlaceholderFragment.My_camera_texture t = page(0);
        File dir = folder(a, 0);
        V.Max_duration_when_no_motion_sec = 1;
        V.Max_long_video_file_sec = 3;

        // Mode 0: motion starts a recording; longer than 3 s it is split; without motion it stops.
        assertTrue(StartApp.run_until(a, 10000, () -> c.now_writing && visible(t.id_record)));
        assertTrue(StartApp.run_until(a, 10000, () -> files(dir, ".mp4").size() == 1));
        assertTrue(StartApp.run_until(a, 2000, () -> c.now_writing));
        StartApp.run(a, 1500, true);
        ClassNat.still = true;
        assertTrue(StartApp.run_until(a, 6000, () -> !c.now_writing && files(dir, ".mp4").size() == 2));
        for (String f : files(dir, ".mp4")) {
            assertTrue(f, f.matches(FILM));
            int sec = Integer.parseInt(f.replaceAll(FILM, "$1"));
            assertTrue(f, sec >= 3 && sec <= 6);
        }
        assertTrue(StartApp.run_until(a, 2000, () -> visible(t.id_cn_records) && !visible(t.id_record)));
        assertEquals("2", t.id_cn_records.getText().toString());
        StartApp.run(a, 1000, true);
        assertFalse(c.now_writing);

        // Mode 1: recording runs without motion.
        pickInSettings(R.string.pref_title_recordmode, 1);
        assertTrue(StartApp.run_until(a, 5000, () -> c.now_writing));

        // Mode 2, the list's third entry: the record button stops it, starts one by hand and stops
        // it; under 3 s it is deleted.
        pickInSettings(R.string.pref_title_recordmode, 2);
        StartApp.run(a, 300, true);
        assertTrue(visible(t.videorecord));
        t.videorecord.performClick();
        assertFalse(c.now_writing);
        StartApp.run(a, 1000, true);
        int kept = files(dir, ".mp4").size();
        t.videorecord.performClick();
        assertTrue(c.signal_by_button);
        assertTrue(StartApp.run_until(a, 3000, () -> c.mainEncoder.MP4_writing_now));
        t.videorecord.performClick();
        assertFalse(c.now_writing);
        StartApp.run(a, 1000, true);
        assertEquals(kept, files(dir, ".mp4").size());
        assertEquals(0, files(dir, ".tmp").size());
        // Over 3 s by the button it is kept.
        V.Max_long_video_file_sec = 60;
        t.videorecord.performClick();
        assertTrue(StartApp.run_until(a, 3000, () -> c.mainEncoder.MP4_writing_now));
        StartApp.run(a, 4000, true);
        t.videorecord.performClick();
        assertTrue(StartApp.run_until(a, 3000, () -> files(dir, ".mp4").size() == kept + 1));
    }

    @Test
    public void photoButtonAndScheduleSaveJpegsOfTheFrame() throws Exception {
        // Set in an earlier session (whose start opened the preferences): the schedule on, every
        // 0 h 0 m 8 s (dialog h#m#s).
        SettingsActivity.check_empty_pref(org.robolectric.RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        Preference on = sc.get().findPreference(sc.get().getString(R.string.pref_title_enable_schedule));
        if (on.getOnPreferenceChangeListener().onPreferenceChange(on, true)) ((android.preference.CheckBoxPreference) on).setChecked(true);
        Preference every = sc.get().findPreference(sc.get().getString(R.string.schedule));
        every.getOnPreferenceClickListener().onPreferenceClick(every);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.id_edit0)).setText("0");
        ((EditText) d.findViewById(R.id.id_edit1)).setText("0");
        ((EditText) d.findViewById(R.id.id_edit2)).setText("8");
        d.findViewById(R.id.id_b_positive).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(8, V.interval_by_scedule_sec);
        sc.pause().stop().destroy();
        V.interval_by_scedule_sec = 0;

        MainActivity a = startPages(1);
        File dir = folder(a, 0);
        assertTrue(StartApp.run_until(a, 5000, () -> files(dir, ".jpg").size() == 1));
        // Names count seconds on the looper's clock, which lags real time under load: the second
        // photo waits until that clock has left the first one's second.
        long first = SystemClock.uptimeMillis();
        assertTrue(StartApp.run_until(a, 10000, () -> SystemClock.uptimeMillis() > first + 1100));
        page(0).im_photo.performClick();
        // The schedule's looper clock runs no faster than real time: its next photo is >= 8 s away.
        assertTrue(StartApp.run_until(a, 5000, () -> files(dir, ".jpg").size() == 2));
        assertTrue(StartApp.run_until(a, 45000, () -> files(dir, ".jpg").size() == 3));
        for (String f : files(dir, ".jpg")) assertTrue(f, f.matches(".+  \\d\\dh \\d\\dm \\d\\ds___1sec\\.jpg"));
    }

    static int loudest(byte[] pcm) {
        int m = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) m = Math.max(m, Math.abs((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF))));
        return m;
    }

    @Test
    public void liveAudioPlaysWithTheSeekBarGainAndIsRecordedIntoTheVideo() throws Exception {
        int[] loudest = {0}, played = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            loudest[0] = Math.max(loudest[0], loudest(data));
            played[0]++;
        });
        MainActivity a = startPages(1);
        NewCamera c = cam(a, 0);
        PlaceholderFragment.My_camera_texture t = page(0);
        V.Max_duration_when_no_motion_sec = 1;
        assertTrue(V.enable_live_audio && V.enable_audio);
        assertTrue(StartApp.run_until(a, 10000, () -> loudest[0] > 0 && c.now_writing));
        assertEquals(8000, loudest[0], 2);
        // each packet of the tone (20 a second) is played once, none again
        int before = played[0];
        StartApp.run(a, 2000, true);
        assertTrue(played[0] - before + " played", played[0] - before <= 60);

        // The user lets the seek bar go at its right end: the gain rises and the tone clips.
        long now = SystemClock.uptimeMillis();
        t.my_louder_seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, t.my_louder_seek.getWidth() + 50, 5, 0));
        StartApp.run(a, 200, true);
        assertEquals(100, V.my_louder_seek_position);
        assertTrue(StartApp.run_until(a, 5000, () -> loudest[0] >= 32700));

        // The loudness icon turns it off.
        t.image_louder.performClick();
        assertFalse(V.enable_live_audio);
        assertTrue(StartApp.run_until(a, 2000, () -> c.AudioTrackPlayer_is_stop));

        // The recording holds the tone's packets (the host's AAC encoder passes PCM through).
        StartApp.run(a, 3000, true);
        ClassNat.still = true;
        File dir = folder(a, 0);
        assertTrue(StartApp.run_until(a, 6000, () -> !c.now_writing && files(dir, ".mp4").size() == 1));
        byte[] tone = new byte[200];
        for (int i = 0; i < tone.length; i += 2) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / 2) / 8000));
            tone[i] = (byte) v;
            tone[i + 1] = (byte) (v >> 8);
        }
        String film = new String(Files.readAllBytes(new File(dir, files(dir, ".mp4").get(0)).toPath()), "ISO-8859-1");
        assertTrue(film.contains(new String(tone, "ISO-8859-1")));
    }

    @Test
    public void lowDiskDeletesTheOldestFilmsKeepingTwoAndShowsTheBadge() throws Exception {
        MainActivity a = startPages(1);
        File dir = folder(a, 0);
        dir.mkdirs();
        for (int i = 1; i <= 4; i++) Files.write(new File(dir, "2020-01-0" + i + "  10h 00m 00s___5sec.mp4").toPath(), new byte[10]);
        ShadowStatFs.registerStats(V.sd_folder_nonpublic, 1000, 100, 100);
        V.Max_long_video_file_sec = 3;
        assertTrue(StartApp.run_until(a, 15000, () -> visible(page(0).id_cn_records_deleted)));
        List<String> left = files(dir, ".mp4");
        assertEquals(left.toString(), 2, left.size());
        assertTrue(left.contains("2020-01-04  10h 00m 00s___5sec.mp4"));
    }
}
