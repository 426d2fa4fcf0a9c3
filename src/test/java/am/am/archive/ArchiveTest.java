/*
 * Robolectric tests that drive the archive screen, MyFilesApp, and the activities it starts: the
 * video player, the photo viewer and the disk section of settings. Each test writes small files
 * named like the app's recordings into a camera folder, opens the activity from an intent whose
 * data is that folder, clicks its views and checks lists, files and the intents that get started.
 * Most tests call grant() first so that permissions and the settings held in V are in place.
 * Static state such as V fields, FileProvider's cache and CallDialog.me outlives a test, so setup
 * clears the provider cache and tests set V.photo_or_video back.
 */
package am.am.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import net.peltanex.usby2.R;

import net.zenlalix.encoder.EncoderClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.storage.StandInDocumentsProvider;
import za.za.core.MainActivity;
import za.za.core.NewCamera;
import za.za.core.PlaceholderFragment;
import za.za.core.SpaceCleanerClass;
import za.za.core.StartApp;
import za.za.core.V;

/** The archive, the player, the photo viewer and the storage location. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    // days before the run's own: a recording the camera page makes meanwhile lists above them
    static final String DAY1 = "2025-01-01  ", DAY2 = "2025-01-02  ";

    /**
     * Runs before every test; with the cache cleared, FileProvider reads its paths again against
     * this test's context.
     */
    @Before
    public void forget_the_last_tests_data_dir() {
        // FileProvider keeps its roots in a static; each test here has a data folder of its own
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Runs after every test, including those that started no cameras.
     */
    @After
    public void stop() {
        StartApp.stop_cameras();
    }

    @Test
    public void archiveOpensTheCameraFolderFromItsPageAndFromTheFilesPopup() throws Exception {
        StartApp.start_cameras(1, "", "");
        grant();
        MainActivity a = StartApp.launch();
        // Waits up to 60 s until the first camera page has its files button visible and wired to a
        // MainActivity listener; describe(a) becomes the failure message.
        assertTrue(StartApp.describe(a), StartApp.run_until(a, 60000, () -> files_button_of_camera(a)));
        // The folder name MainActivity derives for serial SN-1; files are written under
        // V.sd_folder_nonpublic, where the archive reads that folder.
        String sub = NewCamera.get_sub_folder_for_camera(a, "SN-1");
        File dir = new File(V.sd_folder_nonpublic, sub);
        // Names follow "<date>  <time>___<seconds>sec.<ext>": three videos over two days and one
        // photo, which only the photo mode lists.
        make(dir, DAY1 + "10h 00m 00s___30sec.mp4");
        make(dir, DAY2 + "08h 00m 00s___60sec.mp4");
        make(dir, DAY2 + "09h 30m 00s___30sec.mp4");
        make(dir, DAY2 + "09h 31m 00s___1sec.jpg");

        // The page's files button and the first item of the files popup must both start MyFilesApp
        // with the folder name as data.
        files_button().performClick();
        Intent from_page = next_started(a, MyFilesApp.class);
        assertEquals(sub, from_page.getDataString());
        a.invoke_all_files(files_button());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals(sub, next_started(a, MyFilesApp.class).getDataString());

        // The archive is built from the exact intent the camera page sent.
        MyFilesApp f = Robolectric.buildActivity(MyFilesApp.class, from_page).setup().get();
        ListView list = f.findViewById(R.id.id_ListView);
        assertTrue(until(() -> list.getChildCount() >= 3));
        idle(300);
        // Recordings the running camera makes meanwhile are newer and list first, so r is the
        // offset of the last three rows; with 5 rows, r = 2.
        int r = list.getChildCount() - 3;
        // Rows run newest first: DAY2 09:30, DAY2 08:00, then DAY1 10:00.
        assertEquals(DAY2 + "09h 30m 00s", title(list, r));
        assertEquals(DAY2 + "08h 00m 00s", title(list, r + 1));
        assertEquals(DAY1 + "10h 00m 00s", title(list, r + 2));
        // Row r+1 has the same day as the row above it and gets the empty rectangle; row r+2
        // starts DAY1 and gets the red one.
        assertEquals(R.drawable.rect_empty, drawable_id(list.getChildAt(r + 1).findViewById(R.id.id_redline).getBackground()));
        assertEquals("the day changes", R.drawable.rect_red, drawable_id(list.getChildAt(r + 2).findViewById(R.id.id_redline).getBackground()));
        // The duration bar widens with the recording's length, so the 30-second row must be
        // narrower than the 60-second one.
        int bar30 = list.getChildAt(r).findViewById(R.id.id_layout_duration).getLayoutParams().width;
        int bar60 = list.getChildAt(r + 1).findViewById(R.id.id_layout_duration).getLayoutParams().width;
        assertTrue(bar30 + " < " + bar60, bar30 > 0 && bar60 > bar30);

        // the free-space title toggles
        TextView free = f.findViewById(R.id.id_my_files_menu_title);
        View strip = f.findViewById(R.id.id_layout_menu_title);
        // The strip starts visible with a text such as " 512 MB free "; one click hides it, a
        // second click and 100 ms of looper time show it again.
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertTrue(free.getText().toString(), free.getText().toString().matches(" \\d+ MB free "));
        free.performClick();
        assertEquals(View.INVISIBLE, strip.getVisibility());
        free.performClick();
        idle(100);
        assertEquals(View.VISIBLE, strip.getVisibility());

        // photos: the choice is stored
        click(f, R.id.id_photo);
        // In photo mode only the jpg is listed, and the choice is saved as the Photo setting with
        // value 1.
        assertTrue(until(() -> list.getChildCount() == 1 && title(list, 0).equals(DAY2 + "09h 31m 00s")));
        assertEquals(1, SettingsActivity.Read_int(null, f.getString(R.string.Photo), 0));

        // delete all asks first
        click(f, R.id.im_basket);
        // The basket first opens a confirmation titled delete_files; until the positive button is
        // pressed the photo is still on disk.
        assert_asks(f.getString(R.string.delete_files));
        assertTrue(new File(dir, DAY2 + "09h 31m 00s___1sec.jpg").exists());
        // Confirming deletes only what the current photo list holds: the jpg goes, the videos stay
        // and the no-files layout appears.
        click_dialog(R.id.id_b_positive);
        View no_files = f.findViewById(R.id.id_layout_no_files);
        assertTrue(until(() -> no_files.getVisibility() == View.VISIBLE));
        assertFalse(new File(dir, DAY2 + "09h 31m 00s___1sec.jpg").exists());
        assertTrue("videos stay", new File(dir, DAY1 + "10h 00m 00s___30sec.mp4").exists());
        // Back in video mode the Photo setting is 0 again, the videos return and the no-files
        // layout is hidden.
        click(f, R.id.id_video);
        assertEquals(0, SettingsActivity.Read_int(null, f.getString(R.string.Photo), 0));
        assertTrue(until(() -> list.getChildCount() >= 3 && no_files.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void playerPlaysTheChosenRowAndFollowsTheList() throws Exception {
        grant();
        // Video mode, so the archive lists the mp4 files.
        V.photo_or_video = 0;
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Movies/IPcam-SN-2");
        String[] names = {DAY2 + "09h 00m 00s___60sec.mp4", DAY2 + "08h 00m 00s___60sec.mp4", DAY1 + "08h 00m 00s___60sec.mp4"};
        for (String n : names) {
            make(dir, n);
            // Each file is registered with ShadowMediaPlayer as media of 60000 ms with no
            // preparation delay, so the player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(new File(dir, n).getPath())), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        MyFilesApp f = open_archive("IPcam-SN-2");
        ListView list = f.findViewById(R.id.id_ListView);
        // The three rows are names[0], names[1], names[2] in that order, newest first; clicking
        // row 1 must start PlayApp for names[1].
        assertTrue(until(() -> list.getChildCount() == 3));
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent play = next_started(f, PlayApp.class);
        // The count of app timers before the player opens, compared again once it is destroyed.
        long timers = StartApp.timers();
        org.robolectric.android.controller.ActivityController<PlayApp> player = Robolectric.buildActivity(PlayApp.class, play).setup();
        PlayApp p = player.get();
        // The player only starts once its TextureView reports a surface, which give_surface
        // supplies.
        give_surface(p.findViewById(R.id.player_view));
        assertTrue(until(() -> p.mediaPlayer != null && p.mediaPlayer.isPlaying()));
        assertEquals(source(dir, names[1]), shadowOf(p.mediaPlayer).getDataSource());
        assertEquals(60000, p.all_duration);

        click(p, R.id.im_play);
        assertFalse("paused", p.mediaPlayer.isPlaying());
        click(p, R.id.im_play);
        assertTrue(p.mediaPlayer.isPlaying());
        // With a progress scale of 100, progress 25 of 60000 ms is a seek to 15000 ms, checked
        // within 1000 ms after the touch.
        p.my_seek.setProgress(25);
        p.my_seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(50);
        assertTrue("" + p.mediaPlayer.getCurrentPosition(), Math.abs(p.mediaPlayer.getCurrentPosition() - 15000) < 1000);

        // From names[1], next plays names[2]; that is the last row, so the next button is hidden
        // there.
        click(p, R.id.im_next_file);
        assertTrue(until(() -> p.mediaPlayer != null && p.mediaPlayer.isPlaying()));
        assertEquals(source(dir, names[2]), shadowOf(p.mediaPlayer).getDataSource());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.im_next_file).getVisibility());
        // Two steps back from names[2] reach names[0], the first row.
        click(p, R.id.im_prev_file);
        click(p, R.id.im_prev_file);
        assertTrue(until(() -> p.mediaPlayer != null && p.mediaPlayer.isPlaying()));
        assertEquals(source(dir, names[0]), shadowOf(p.mediaPlayer).getDataSource());

        click(p, R.id.im_share);
        Intent share = next_started(p, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(p.getPackageName() + ".fileProvider", shared.getAuthority());
        assertTrue(shared.getPath(), shared.getPath().endsWith("/Movies/IPcam-SN-2/" + names[0]));

        // Deleting asks first with delete_video; after confirming, the list has two files and
        // names[1], now at the deleted index, plays.
        click(p, R.id.im_basket);
        assert_asks(p.getString(R.string.delete_video));
        click_dialog(R.id.id_b_positive);
        // the file that moved into the deleted one's place plays; so does the last one left
        assertTrue(until(() -> !new File(dir, names[0]).exists() && MyFilesApp.get_cn_file_list() == 2
                && p.mediaPlayer != null && p.mediaPlayer.isPlaying() && source(dir, names[1]).equals(shadowOf(p.mediaPlayer).getDataSource())));
        // A second delete leaves one file, names[2] plays and the player stays open.
        click(p, R.id.im_basket);
        click_dialog(R.id.id_b_positive);
        assertTrue(until(() -> MyFilesApp.get_cn_file_list() == 1 && p.mediaPlayer != null && p.mediaPlayer.isPlaying()
                && source(dir, names[2]).equals(shadowOf(p.mediaPlayer).getDataSource())));
        assertFalse(p.isFinishing());

        // leaving the player ends its progress timer
        player.pause().stop().destroy();
        assertTrue(until(() -> StartApp.timers() == timers));
    }


    @Test
    public void photoViewerShowsTheJpegStepsDeletesAndShares() throws Exception {
        grant();
        // Two photos in one camera folder, listed newest first in photo mode.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Movies/IPcam-SN-3");
        String[] names = {DAY2 + "09h 00m 00s___1sec.jpg", DAY2 + "08h 00m 00s___1sec.jpg"};
        for (String n : names) make(dir, n);
        MyFilesApp f = open_archive("IPcam-SN-3");
        click(f, R.id.id_photo);
        ListView list = f.findViewById(R.id.id_ListView);
        assertTrue(until(() -> list.getChildCount() == 2));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent show = next_started(f, AppImageViewer.class);
        assertEquals("file:///" + new File(dir, names[0]).getPath(), show.getDataString());
        AppImageViewer v = Robolectric.buildActivity(AppImageViewer.class, show).setup().get();
        android.webkit.WebView web = v.findViewById(R.id.webView);
        // The viewer shows the photo by loading that URL into its WebView.
        assertEquals(show.getDataString(), shadowOf(web).getLastLoadedUrl());
        // Up is hidden on the first photo; down loads the second and hides itself, and up loads
        // the first again.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.im_up).getVisibility());
        click(v, R.id.im_down);
        assertEquals("file:///" + new File(dir, names[1]).getPath(), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.im_down).getVisibility());
        click(v, R.id.im_up);
        assertEquals(show.getDataString(), shadowOf(web).getLastLoadedUrl());

        click(v, R.id.im_share);
        Intent share = next_started(v, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(names[0]));

        // Deleting asks with delete_photo and removes only the photo shown; the other stays and
        // the list holds one file.
        click(v, R.id.im_basket);
        assert_asks(v.getString(R.string.delete_photo));
        click_dialog(R.id.id_b_positive);
        assertTrue(until(() -> !new File(dir, names[0]).exists() && MyFilesApp.get_cn_file_list() == 1));
        assertTrue(new File(dir, names[1]).exists());
        // The photo choice is stored, so the archive is switched back to video mode before the
        // test ends.
        click(f, R.id.id_video);
    }

    @Test
    public void aGrantedTreeReceivesThePhotosAndTheArchiveListsThemThere() throws Exception {
        grant();
        // The folder under the cache directory where the documents provider keeps what is written
        // into the granted tree.
        File tree_dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard-Movies");
        tree_dir.mkdirs();
        StandInDocumentsProvider.root_dir = tree_dir;
        Robolectric.buildContentProvider(StandInDocumentsProvider.class).create(StandInDocumentsProvider.AUTHORITY);
        // as on a device, the package manager knows it as a documents provider
        ResolveInfo ri = new ResolveInfo();
        ri.providerInfo = new ProviderInfo();
        ri.providerInfo.authority = StandInDocumentsProvider.AUTHORITY;
        ri.providerInfo.packageName = "com.android.externalstorage";
        ri.providerInfo.name = StandInDocumentsProvider.class.getName();
        ri.providerInfo.applicationInfo = new ApplicationInfo();
        ri.providerInfo.applicationInfo.packageName = ri.providerInfo.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), ri);
        // The tree URI for primary:Movies, with the colon percent-encoded as %3A.
        Uri tree = Uri.parse("content://" + StandInDocumentsProvider.AUTHORITY + "/tree/primary%3AMovies");

        // settings opened on the disk section, as the archive's setup button opens it
        MyFilesApp f = open_archive("IPcam-SN-4");
        // The archive's setup button opens SettingsActivity.
        click(f, R.id.im_setup);
        Intent disk = next_started(f, SettingsActivity.class);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, disk).setup().get();
        ListPreference where = (ListPreference) s.findPreference(s.getString(R.string.pref_title_Disk_space_allocation));
        // Choosing value 1 for disk allocation is accepted and shows the select_pub_folder dialog,
        // which is then cancelled.
        assertTrue(where.getOnPreferenceChangeListener().onPreferenceChange(where, "1"));
        idle(100);
        assertEquals(s.getString(R.string.select_pub_folder) + "\n\n", dialog_text());
        CallDialog.me.dialog.cancel();
        // Calling the change listener directly stores nothing, so the value 2 is set on the
        // preference as well.
        assertTrue(where.getOnPreferenceChangeListener().onPreferenceChange(where, "2"));
        where.setValue("2");
        idle(100);
        assertEquals(s.getString(R.string.select_folder_sd_card) + "\n\n", dialog_text());
        // The negative button of the select_folder_sd_card dialog starts the tree picker,
        // ACTION_OPEN_DOCUMENT_TREE.
        click_dialog(R.id.id_b_negative);
        idle(100);
        ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Returning the tree from the picker makes the dialog show the tree's readable form at the
        // start of its text.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle(100);
        assertTrue(dialog_text(), dialog_text().startsWith(Externalstorage.convert_from_uri_2_stroka(tree.toString())));

        // a new photo is copied into <tree>/<camera folder>, and the archive lists it from there
        EncoderClass enc = new EncoderClass(s, "IPcam-SN-4", null);
        assertTrue(enc.save_jpeg(new byte[]{1, 2, 3}, 3));
        File copied = new File(tree_dir, "IPcam-SN-4");
        assertTrue(until(() -> copied.list() != null && copied.list().length == 1 && copied.listFiles()[0].length() == 3));
        assertTrue(copied.list()[0], copied.list()[0].matches("\\d{4}-\\d\\d-\\d\\d  \\d\\dh \\d\\dm \\d\\ds___1sec\\.jpg"));
        enc.Free_encoder();
        // Opened in photo mode, the archive finds the tree and lists the photo by a content URI of
        // the provider.
        V.photo_or_video = 1;
        MyFilesApp f2 = open_archive("IPcam-SN-4");
        assertEquals(1, f2.externalstorage_folder_exists);
        ListView list = f2.findViewById(R.id.id_ListView);
        assertTrue(until(() -> list.getChildCount() == 1));
        assertTrue(MyFilesApp.get_full_path(0), MyFilesApp.get_full_path(0).startsWith("content://" + StandInDocumentsProvider.AUTHORITY));
        // Delete-all works through the provider: the tree folder becomes empty and the no-files
        // layout appears.
        click(f2, R.id.im_basket);
        click_dialog(R.id.id_b_positive);
        assertTrue(until(() -> copied.list().length == 0 && f2.findViewById(R.id.id_layout_no_files).getVisibility() == View.VISIBLE));

        // the loop recording's cleaner can't read this tree's free space: it deletes nothing
        for (int i = 1; i <= 4; i++) make(copied, DAY1 + "10h 0" + i + "m 00s___5sec.mp4");
        boolean[] checked = {false};
        SpaceCleanerClass cleaner = new SpaceCleanerClass(s);
        cleaner.check_space(null, "IPcam-SN-4", 1, () -> checked[0] = true);
        // The cleaner's callback sets the flag; only after it runs is do_free called, and all four
        // files must remain.
        assertTrue(until(() -> checked[0]));
        cleaner.do_free();
        assertEquals(4, copied.list().length);

        // a tree no longer granted: internal memory, with the warning
        s.getContentResolver().releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SettingsActivity.read_ini_file(s);
        assertEquals(0, V.disk_space_allocation_index);
        MyFilesApp f3 = open_archive("IPcam-SN-4");
        // The archive then uses internal memory and, after 300 ms, shows the
        // pref_title_Disk_space_allocation_info warning.
        assertEquals(0, f3.externalstorage_folder_exists);
        idle(300);
        assertEquals(s.getString(R.string.pref_title_Disk_space_allocation_info), dialog_text().trim());
        V.photo_or_video = 0;
    }

    // ---- the host's part

    static void grant() {
        StartApp.grant_permissions();
        SettingsActivity.read_ini_file(RuntimeEnvironment.getApplication());
    }

    /** MyFilesApp as the app starts it: an intent whose data is the camera folder. */
    static MyFilesApp open_archive(String sub) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFilesApp.class).setData(Uri.parse(sub));
        return Robolectric.buildActivity(MyFilesApp.class, intent).setup().get();
    }

    /** What a device's renderer does: the laid-out TextureView gets its SurfaceTexture. */
    static void give_surface(TextureView tv) {
        // Setting the private mSurface field makes the view hold the texture as a laid-out view
        // would; the app's listener is then told of a 640x480 surface.
        SurfaceTexture st = new SurfaceTexture(false);
        ReflectionHelpers.setField(tv, "mSurface", st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 640, 480);
    }

    /**
     * Creates the folder if needed and writes a four-byte file under the given name.
     */
    static void make(File dir, String name) throws Exception {
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
            o.write(new byte[]{0, 0, 0, 24});
        }
    }

    /**
     * Builds the DataSource the same way as when media info was registered, so it compares equal
     * to the player's data source.
     */
    static DataSource source(File dir, String name) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(new File(dir, name).getPath()));
    }

    /**
     * Polls up to 100 started intents; a null one idles 50 ms first, and any that don't match are
     * consumed and skipped.
     */
    static Intent next_started(Activity a, Class<?> cls) throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent it = shadowOf(a).getNextStartedActivity();
            // With a null class only a chooser matches, as the share buttons start; otherwise the
            // component's class name must match.
            if (it != null && (cls == null ? Intent.ACTION_CHOOSER.equals(it.getAction())
                    : it.getComponent() != null && cls.getName().equals(it.getComponent().getClassName()))) return it;
            if (it == null) idle(50);
        }
        // Reached after 100 tries without a match.
        throw new AssertionError("not started: " + cls);
    }

    /**
     * True once the first camera texture exists and its files button is visible with a
     * MainActivity inner-class click listener, and the serial list is not empty.
     */
    static boolean files_button_of_camera(MainActivity a) {
        if (PlaceholderFragment.my_cam_texture == null || PlaceholderFragment.my_cam_texture.isEmpty()) return false;
        View b = files_button();
        View.OnClickListener l = b == null ? null : shadowOf(b).getOnClickListener();
        return l != null && l.getClass().getName().startsWith(MainActivity.class.getName() + "$")
                && b.getVisibility() == View.VISIBLE && !SettingsActivity.list_of_all_serials.isEmpty();
    }

    static View files_button() {
        // Reads the private im_files field of the first camera texture; callers check first that
        // the list is not empty.
        return ReflectionHelpers.getField(PlaceholderFragment.my_cam_texture.get(0), "im_files");
    }

    static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.label_title)).getText().toString();
    }

    static int drawable_id(Drawable d) {
        // The resource id the drawable was created from, compared with R.drawable ids.
        return shadowOf(d).getCreatedFromResId();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void click_dialog(int id) {
        // Acts on the dialog currently held by CallDialog.me.
        CallDialog.me.dialog.findViewById(id).performClick();
    }

    static void assert_asks(String title) throws InterruptedException {
        // 100 ms of looper time lets the dialog appear before its title is read.
        idle(100);
        assertEquals(title, ((TextView) CallDialog.me.dialog.findViewById(R.id.top_title)).getText().toString());
    }

    static String dialog_text() {
        return ((TextView) CallDialog.me.dialog.findViewById(R.id.my_comment)).getText().toString();
    }

    /**
     * Each 50 ms step advances the main looper's clock and sleeps as long for the app's threads;
     * steps round up, so idle(120) runs three steps, 150 ms.
     */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Bounded: lets the looper and the app's threads run for at most 20 s. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each 100 ms round, up to 200 rounds; the result of one last
        // check is returned.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) idle(100);
        return done.getAsBoolean();
    }
}
