/*
 * Exercises the settings screen, show_info dialogs, help pages and the support and buy screens
 * under Robolectric. State is read from the app's statics (V, AClass.me, CallDialog.me) and from
 * stored preferences. Activities are built by hand from the intents the app starts, because
 * Robolectric only records them; open_settings, next_started and press carry that plumbing.
 * Preference rows are located through the list adapter and clicked or picked as the list and its
 * dialogs would, then the main looper is idled so posted work runs before each assert.
 * dialog_title returns null unless CallDialog's dialog is showing, so a closed dialog can be told
 * from a wrong title.
 */
package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.am.archive.AppWebView;
import am.am.archive.CallDialog;
import am.am.archive.SettingsActivity;
import am.am.cloud.MyCloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Settings, help pages, support and buy, quality toggles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpBuyTest {

    @After
    public void stop() {
        // Stops the cameras that start_cameras began; the activities are not torn down here.
        StartApp.stop_cameras();
    }

    /** Settings from the camera page and the menu, every section, changes applied, reload on leaving. */
    @Test
    public void settingsShowEverySectionApplyEachChangeAndReloadOnLeaving() throws Exception {
        MainActivity a = start_with_camera();
        PlaceholderFragment.my_cam_texture.get(0).im_setup.performClick();
        // Builds the settings from the intent that the setup button's click just started.
        ActivityController<SettingsActivity> c = open_settings(a);
        SettingsActivity s = c.get();
        String[] keys = {"about_app", "pref_title_Disk_space_allocation", "pref_title_max_file_leng", "pref_title_enable_audio",
                "can_save_to_cloud", "pref_title_recordmode", "pref_title_enable_schedule", "schedule", "can_save_to_cloud_photo",
                "pref_title_show_motion_objects", "pref_title_motion_smartness", "can_alarm_on_dtc", "alarm_setup", "pref_title_cloud",
                "set_login_password", "pref_title_service", "use_ip_cams", "create_widget", "enter_username_password", "ip_addr_and_stream"};
        // position() returns -1 for a key with no row, so every listed key must be a visible row
        // of the screen opened from the camera page.
        for (String k : keys) assertTrue(k, position(s, key(s, k)) >= 0);
        // Each list preference's summary is its entry at the index currently held in V.
        assertEquals(entry(s, "pref_title_motion_smartness", V.detector_smartness), pref(s, "pref_title_motion_smartness").getSummary());
        assertEquals(entry(s, "pref_title_Disk_space_allocation", V.disk_space_allocation_index), pref(s, "pref_title_Disk_space_allocation").getSummary());
        assertEquals(V.use_ip_cams, ((CheckBoxPreference) pref(s, "use_ip_cams")).isChecked());
        assertEquals(V.enable_audio, ((CheckBoxPreference) pref(s, "pref_title_enable_audio")).isChecked());
        assertNotNull("the provider's icon", pref(s, "set_login_password").getIcon());

        // use IP cameras: off, then on again restarts the scan
        click(s, "use_ip_cams");
        assertFalse(V.use_ip_cams);
        // Unticking shows an explanation dialog titled No_use_ip_cams.
        assertEquals(s.getString(R.string.No_use_ip_cams), dialog_title());
        // The scan runnable is removed first, so the hasCallbacks check below proves the second
        // click posted it again.
        AClass.me.mHandler.removeCallbacks(AClass.me.start_onvif_runn);
        click(s, "use_ip_cams");
        assertTrue(V.use_ip_cams && stored_bool(s, R.string.use_ip_cams));
        assertTrue(AClass.me.mHandler.hasCallbacks(AClass.me.start_onvif_runn));
        // smartness reaches the detectors
        pick(s, "pref_title_motion_smartness", 0);
        assertEquals(0, V.detector_smartness);
        // A ListPreference stores the entry value as a string, here "0".
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(s).getString(key(s, "pref_title_motion_smartness"), ""));
        assertEquals(s.getString(R.string.pref_title_motion_smartness), dialog_title());
        Object dtc = AClass.me.get_NewCamera(0).dtc_Obj;
        // threshold is a private field of the detector, read by reflection; moving smartness from
        // 0 to 3 must raise it, which shows the choice reaches the running detector.
        java.lang.reflect.Field th = dtc.getClass().getDeclaredField("threshold");
        th.setAccessible(true);
        int low = th.getInt(dtc);
        pick(s, "pref_title_motion_smartness", 3);
        assertTrue(th.getInt(dtc) > low);
        // recording mode reaches the camera of the page
        pick(s, "pref_title_recordmode", 1);
        // Record mode is kept in the camera's cloud entry, looked up by the serial of camera 0.
        assertEquals(1, MyCloud.get_cloud_from_list(AClass.me.get_NewCamera(0).serial, false).videorecord_mode);
        assertEquals(entry(s, "pref_title_recordmode", 1), pref(s, "pref_title_recordmode").getSummary());
        // cloud provider: its icon follows
        android.graphics.drawable.Drawable icon = pref(s, "set_login_password").getIcon();
        pick(s, "pref_title_cloud", 2);
        // Compared by reference: a different Drawable must be set once the provider changes to
        // entry 2.
        assertTrue(icon != pref(s, "set_login_password").getIcon());
        // audio (this IP-camera build explains instead of asking)
        click(s, "pref_title_enable_audio");
        assertFalse(V.enable_audio);
        click(s, "pref_title_enable_audio");
        assertTrue(V.enable_audio);
        assertEquals(s.getString(R.string.pref_title_enable_audio), dialog_title());
        // built for the phone's camera, ticking audio asks for the microphone; a refusal turns it off again
        V.it_app_for_IPcam = 0;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(s, "pref_title_enable_audio");
        click(s, "pref_title_enable_audio");
        // Polls at most 40 times, each 100 ms of looper time, for the permission request to
        // appear.
        for (int k = 0; k < 40 && shadowOf(s).getLastRequestedPermission() == null; k++)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        V.it_app_for_IPcam = 1;
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(s).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions[0]);
        // Delivers the denial as the system would; it must clear the flag, the stored value and
        // the checkbox.
        s.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertFalse(V.enable_audio || stored_bool(s, R.string.pref_title_enable_audio));
        assertFalse(((CheckBoxPreference) pref(s, "pref_title_enable_audio")).isChecked());

        // leaving reloads every setting from what was stored
        V.detector_smartness = 1;
        V.use_ip_cams = false;
        c.pause().stop().destroy();
        assertEquals(3, V.detector_smartness);
        assertTrue(V.use_ip_cams);

        // from the menu
        a.findViewById(R.id.im_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(a.getString(R.string.settings), popup.getMenu().findItem(1).getTitle());
        // Menu item id 1 is settings; performing it starts SettingsActivity, which open_settings
        // picks up.
        popup.getMenu().performIdentifierAction(1, 0);
        assertNotNull(open_settings(a).get().findPreference(key(a, "ip_addr_and_stream")));
    }

    /** Started with the name of a section, only that section is built. */
    @Test
    public void aSectionNameOpensOnlyThatSection() throws Exception {
        // Cleared so that no main activity left in the static from another test is visible; a
        // plain Activity hosts the dialogs instead.
        MainActivity.me = null;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A section header string passed as the intent's data builds only that section.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().setData(Uri.parse(host.getString(R.string.pref_header_system)))).setup().get();
        assertNotNull(pref(s, "pref_title_service"));
        assertNull(pref(s, "pref_title_Disk_space_allocation"));
        assertNull(pref(s, "pref_title_recordmode"));
        s = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().setData(Uri.parse(host.getString(R.string.pref_header_disk)))).setup().get();
        assertNotNull(pref(s, "pref_title_max_file_leng"));
        assertNotNull(pref(s, "pref_title_Disk_space_allocation"));
        assertNull(pref(s, "pref_title_service"));
        // the storage info dialog's "choose folder" opens the file-allocation section
        SettingsActivity.show_info(host, host.getString(R.string.pref_title_Disk_space_allocation_info), new android.os.Handler(), null, null, null, 0);
        press(R.id.id_b_positive);
        Intent i = shadowOf(host).getNextStartedActivity();
        s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        assertNotNull(pref(s, "pref_title_Disk_space_allocation"));
        // Max file length is in the disk section yet absent here, so this entry opens a narrower
        // set than the disk header.
        assertNull(pref(s, "pref_title_max_file_leng"));
        assertNull(pref(s, "pref_title_service"));
    }

    /** Info dialogs of show_info open with their title and buttons: plain, with help, leading to buying. */
    @Test
    public void infoDialogsOpenWithTheirTitleAndButtons() throws Exception {
        MainActivity.me = null;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // what, title, positive button (0: none), negative button
        int[][] rows = {
                {R.string.action_settings, R.string.action_settings, R.string.buy_app, R.string.Cancel},
                {R.string.pref_title_enable_schedule, R.string.pref_title_enable_schedule, 0, R.string.OK},
                {R.string.can_alarm_on_dtc, R.string.can_alarm_on_dtc, R.string.Help, R.string.OK},
        };
        for (int[] r : rows) {
            String what = host.getString(r[0]);
            // Opens the dialog for this row with a null handler callback arguments and the comment
            // "text".
            SettingsActivity.show_info(host, what, new android.os.Handler(), null, "text", null, 0);
            assertEquals(what, host.getString(r[1]), dialog_title());
            Button pos = CallDialog.me.dialog.findViewById(R.id.id_b_positive);
            // A 0 in the positive column means the button is missing or not visible.
            if (r[2] != 0) assertEquals(what, host.getString(r[2]), pos == null ? null : pos.getText().toString());
            else assertTrue(what, pos == null || pos.getVisibility() != android.view.View.VISIBLE);
            assertEquals(what, host.getString(r[3]), ((Button) CallDialog.me.dialog.findViewById(R.id.id_b_negative)).getText().toString());
            // Dismissed so that the next row's dialog becomes CallDialog.me.dialog.
            CallDialog.me.dialog.dismiss();
        }
    }

    /** The help pages come from the assets; other links are handed on. */
    @Test
    public void helpPagesOpenFromTheAssetsAndOtherLinksAreHandedOn() throws Exception {
        MainActivity.me = null;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        int[] pages = {R.string.about_app_htm, R.string.add_non_onvif_cam_htm, R.string.tele_htm, R.string.choose_folder_htm};
        for (int p : pages) {
            String name = host.getString(p);
            // call_help_html starts AppWebView with the page name; the test builds it from that
            // intent.
            SettingsActivity.call_help_html(host, name);
            Intent i = shadowOf(host).getNextStartedActivity();
            AppWebView w = Robolectric.buildActivity(AppWebView.class, i).setup().get();
            WebView view = w.findViewById(R.id.webView);
            assertEquals("file:///android_asset/" + name + ".html", shadowOf(view).getLastLoadedUrl());
            // The asset must exist and contain an html tag, or open() throws and fails the test.
            try (java.io.InputStream in = w.getAssets().open(name + ".html")) {
                assertTrue(new String(in.readAllBytes()).contains("<html"));
            }
        }
        // With no data the viewer falls back to about_app.html.
        AppWebView w = Robolectric.buildActivity(AppWebView.class, new Intent()).setup().get();
        WebView view = w.findViewById(R.id.webView);
        assertEquals("file:///android_asset/about_app.html", shadowOf(view).getLastLoadedUrl());
        // Returning true means the WebView does not load the link itself; a new AppWebView is
        // started instead with the URL as its data.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:9/page.html"));
        Intent next = shadowOf(w).getNextStartedActivity();
        assertEquals(AppWebView.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/page.html", next.getDataString());
    }


    /** The support dialog (buy, website) and ApBuy (buy text, USB info) lead to the market page or help. */
    @Test
    public void supportAndBuyLeadToTheMarketPageAndUsbInfoToHelp() throws Exception {
        StartApp.start_cameras(0, "", "");
        MainActivity a = StartApp.launch();
        assertTrue(StartApp.run_until(a, 60000, () -> a.findViewById(R.id.pager) != null));
        // The support menu item opens a dialog whose positive button offers buying.
        shadowOf(a).clickMenuItem(R.id.action_support);
        assertEquals(a.getString(R.string.action_support), dialog_title());
        assertEquals(a.getString(R.string.buy_app), ((Button) CallDialog.me.dialog.findViewById(R.id.id_b_positive)).getText().toString());
        while (next_started() != null) ;
        // The loop just above drained the intents already started, so the website intent is the
        // next one.
        press(R.id.id_green);
        assertEquals(a.getString(R.string.website_support), next_started().getDataString());

        // a phone without the Play Store: the review service can't be bound, the rate dialog follows
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        // ApBuy with an empty intent shows the buy dialog with its comment text.
        Robolectric.buildActivity(ApBuy.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.buy_app), dialog_title());
        assertEquals(a.getString(R.string.buy_app_comment), ((TextView) CallDialog.me.dialog.findViewById(R.id.my_comment)).getText().toString());
        press(R.id.id_b_positive);
        // buying first offers the rate prompt (no Play Store here), then opens the market pages: sent nowhere
        java.util.List<String> views = new java.util.ArrayList<>();
        // At most 50 rounds: each runs the app, confirms the Rate_Us prompt if it is showing and
        // collects the data of every VIEW intent, stopping once two are seen.
        for (int k = 0; k < 50 && views.size() < 2; k++) {
            StartApp.run(a, 100, true);
            if (a.getString(R.string.Rate_Us).equals(dialog_title())) press(R.id.id_b_positive);
            for (Intent i; (i = next_started()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction())) views.add(i.getDataString());
        }
        assertTrue(views.toString(), views.contains(MU.get_link_to_packet_goog_market(a)));
        assertTrue(views.toString(), views.contains(MU.get_pa_ap_url()));
        // Opening the market pages does not change pa_ap, which stays 0.
        assertEquals(0, MU.pa_ap());
        assertFalse(MainActivity.is_pa_ap());

        // ApBuy started with USB_camera as data shows the USB info dialog instead of buying.
        org.robolectric.android.controller.ActivityController<ApBuy> usb =
                Robolectric.buildActivity(ApBuy.class, new Intent().setData(Uri.parse(a.getString(R.string.USB_camera)))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.USB_camera), dialog_title());
        // turned, the screen keeps the USB info
        android.content.res.Configuration turned = new android.content.res.Configuration(a.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration change recreates the activity; the same dialog title and text
        // must be shown again afterwards.
        usb.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.USB_camera), dialog_title());
        assertTrue(((TextView) CallDialog.me.dialog.findViewById(R.id.my_comment)).getText().toString().startsWith(a.getString(R.string.USB_camera_info)));
        while (next_started() != null) ;
        // The USB dialog's positive button opens help in AppWebView.
        press(R.id.id_b_positive);
        assertEquals(AppWebView.class.getName(), next_started().getComponent().getClassName());
    }

    /** The phone HD toggle explains itself; on the free build its premium notice leads to buying. */
    @Test
    public void phoneHdToggleShowsItsInfoAndThePremiumNoticeLeadsToBuying() throws Exception {
        StartApp.start_cameras(0, "", "");
        android.hardware.camera2.CameraManager cm = (android.hardware.camera2.CameraManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE);
        // Registers a phone camera "0" with default characteristics so the app can offer a phone
        // camera.
        shadowOf(cm).addCamera("0", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
        MainActivity a = StartApp.launch();
        assertTrue(StartApp.run_until(a, 60000, () -> a.findViewById(R.id.pager) != null));
        // Adds the phone camera from the menu only when the app is not already using it.
        if (!V.use_android_camera) shadowOf(a).clickMenuItem(R.id.action_add_phone_camera);
        assertTrue(StartApp.run_until(a, 60000, () -> AClass.me.get_NewCamera(0) != null && AClass.me.get_NewCamera(0).it_android_camera
                && PlaceholderFragment.my_cam_texture != null && !PlaceholderFragment.my_cam_texture.isEmpty()
                && PlaceholderFragment.my_cam_texture.get(0).im_hd_video != null && PlaceholderFragment.my_cam_texture.get(0).im_hd_video.isShown()));
        int hd = V.HD_capture_phone;
        PlaceholderFragment.my_cam_texture.get(0).im_hd_video.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.change_quality_video), dialog_title());
        assertEquals(a.getString(R.string.hi_quality_video_info_phone), ((TextView) CallDialog.me.dialog.findViewById(R.id.my_comment)).getText().toString().trim());
        // On this build the positive button reads available_in_premium rather than changing the
        // quality.
        assertEquals(a.getString(R.string.available_in_premium), ((Button) CallDialog.me.dialog.findViewById(R.id.id_b_positive)).getText().toString());
        while (next_started() != null) ;
        press(R.id.id_b_positive);
        assertEquals(ApBuy.class.getName(), next_started().getComponent().getClassName());
        // Only the notice and the buy page follow; V.HD_capture_phone keeps its value.
        assertEquals("the quality stays", hd, V.HD_capture_phone);
    }

    // ---- helpers ----

    static MainActivity start_with_camera() throws Exception {
        StartApp.start_cameras(1, "", "");
        MainActivity a = StartApp.launch();
        // Waits until camera 0 has its detector object and a visible setup button, both of which
        // the settings test uses.
        assertTrue(StartApp.run_until(a, 60000, () -> AClass.me != null && AClass.me.get_NewCamera(0) != null
                && AClass.me.get_NewCamera(0).dtc_Obj != null && PlaceholderFragment.my_cam_texture != null
                && !PlaceholderFragment.my_cam_texture.isEmpty() && PlaceholderFragment.my_cam_texture.get(0).im_setup != null
                && PlaceholderFragment.my_cam_texture.get(0).im_setup.isShown()));
        return a;
    }

    static ActivityController<SettingsActivity> open_settings(Activity from) {
        // Takes the next intent the activity started and asserts it targets SettingsActivity
        // before building it.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static String key(android.content.Context c, String name) {
        // Resolves a string resource by name and returns its text, which serves as the preference
        // key; an unknown name gives id 0 and getString throws.
        return c.getString(c.getResources().getIdentifier(name, "string", c.getPackageName()));
    }

    static Preference pref(SettingsActivity s, String name) {
        return s.findPreference(key(s, name));
    }

    static int position(SettingsActivity s, String key) {
        ListAdapter ad = s.getListView().getAdapter();
        // Linear scan of the list rows; returns -1 when no row has the key.
        for (int k = 0; k < ad.getCount(); k++) if (key.equals(((Preference) ad.getItem(k)).getKey())) return k;
        return -1;
    }

    static CharSequence entry(SettingsActivity s, String name, int index) {
        return ((ListPreference) pref(s, name)).getEntries()[index];
    }

    /** A tap on the preference's row, as the list delivers it. */
    static void click(SettingsActivity s, String name) {
        int pos = position(s, key(s, name));
        // A null view with the row position as both position and id; the list's item-click
        // handling passes it to the preference.
        s.getListView().performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of a ListPreference as its list dialog does on closing. */
    static void pick(SettingsActivity s, String name, int index) {
        ListPreference lp = (ListPreference) pref(s, name);
        String value = lp.getEntryValues()[index].toString();
        // Calls the change listener as the dialog would and stores the value only when the
        // listener accepts it, so a refused change keeps the old value.
        if (lp.getOnPreferenceChangeListener().onPreferenceChange(lp, value)) lp.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean stored_bool(android.content.Context c, int id) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(id), false);
    }

    static String dialog_title() {
        // Null when no CallDialog exists or its dialog is not showing.
        if (CallDialog.me == null || CallDialog.me.dialog == null || !CallDialog.me.dialog.isShowing()) return null;
        return ((TextView) CallDialog.me.dialog.findViewById(R.id.top_title)).getText().toString();
    }

    /** Presses a button of the dialog shown last; a drawn frame lets the posted work through. */
    static void press(int id) {
        CallDialog.me.dialog.findViewById(id).performClick();
        // Runs 100 ms of main-looper time after the click.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    static Intent next_started() {
        // Reads the application's record of started intents, not that of a single activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
