/*
 * Robolectric tests that run the app with one camera, open SettingsActivity and drive its
 * preferences and dialogs to set a cloud account, then check uploads on a WebDAV server started as
 * a separate process and the messages TelegramStandIn receives. The server is started once for the
 * class on a free local port, its base published in the webdav.base system property, and the tests
 * read it through a Sardine client with the same user and password. Each test's start() removes
 * the camera's folders for providers 0 and 2 so counts begin at zero. Tests that point
 * telegram.api.base at TelegramStandIn restore it in a finally block.
 */
package am.am.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import am.am.archive.SettingsActivity;
import standin.telegram.TelegramStandIn;
import za.za.core.MainActivity;
import za.za.core.NewCamera;
import za.za.core.StartApp;
import za.za.core.V;

/**
 * The cloud account set in settings, uploads of new videos and photos to a WebDAV
 * server (apache2's mod_dav started by stubs/webdav/start.sh), and the Telegram alarm sent to the
 * Telegram stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAlarmTest {

    /**
     * The property's value at class load, or the given default, restored after tests that change
     * it.
     */
    static final String TELEGRAM_BASE = System.getProperty("telegram.api.base", "http://127.0.0.1:9");
    static Process dav;
    static Sardine server;
    MainActivity a;
    NewCamera cam;
    org.robolectric.android.controller.ActivityController<SettingsActivity> screen;
    SettingsActivity settings;

    @BeforeClass
    public static void startWebDav() throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket is closed right away so the script can bind
        // it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // The script gets the port, user and password; its output is discarded.
        dav = new ProcessBuilder("sh", "stubs/webdav/start.sh", "" + port, "tester", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 100 times, 100 ms apart, and fails at once if the script's
        // process has ended; the first connection means the server listens.
        for (int i = 0; i < 100; i++) {
            assertTrue("stubs/webdav/start.sh ended (is apache2 installed?)", dav.isAlive());
            try (Socket s = new Socket("127.0.0.1", port)) {
                System.setProperty("webdav.base", "http://127.0.0.1:" + port);
                server = new OkHttpSardine();
                server.setCredentials("tester", "secret");
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("the WebDAV server did not open port " + port);
    }

    @AfterClass
    public static void stopWebDav() throws Exception {
        // Waits for the process to end so the port is free for the next run.
        dav.destroy();
        dav.waitFor();
    }

    @After
    public void stopCameras() {
        StartApp.stop_cameras();
    }

    /** The app with one camera running, and the settings screen opened on it. */
    private void start() throws Exception {
        StartApp.start_cameras(1, "", "");
        StartApp.grant_permissions();
        a = StartApp.launch();
        // Waits up to 60 s until camera 0 exists and has its bigSardine.
        assertTrue(StartApp.run_until(a, 60000, () -> a.aclass != null && a.aclass.get_NewCamera(0) != null
                && a.aclass.get_NewCamera(0).bigSardine != null));
        cam = a.aclass.get_NewCamera(0);
        // Old folders for providers 0 and 2 would skew the file counts the tests check.
        for (int p : new int[] {0, 2}) if (server.exists(folder(p))) server.delete(folder(p));
        settings = (screen = Robolectric.buildActivity(SettingsActivity.class).setup()).get();
    }

    /**
     * Calls the preference's click listener directly, then runs the app for 300 ms.
     */
    private void click(int key) throws InterruptedException {
        Preference p = settings.findPreference(settings.getString(key));
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        StartApp.run(a, 300, true);
    }

    /** Fills the latest dialog's fields and presses the button. */
    private void answer(int button, String... fields) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.id_edit0, R.id.id_edit1};
        // The fields fill id_edit0 and then id_edit1, in the order given.
        for (int i = 0; i < fields.length; i++) ((EditText) d.findViewById(ids[i])).setText(fields[i]);
        d.findViewById(button).performClick();
        StartApp.run(a, 300, true);
    }

    /** Runs the app until the latest dialog's text contains the given text. */
    private void shown(String text) throws Exception {
        // The last text seen becomes the assertion message; the assertion, not run_until's result,
        // decides.
        String[] seen = {""};
        StartApp.run_until(a, 30000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : d.findViewById(R.id.my_comment);
            seen[0] = t == null ? "" : t.getText().toString();
            return seen[0].contains(text);
        });
        assertTrue(seen[0], seen[0].contains(text));
    }

    /** The camera's folder on the server for the provider. */
    private String folder(int provider) {
        // The provider's DAV link, then "/Android-" and the camera's folder name, ending with a
        // slash.
        return MyCloud.get_link(provider, MyCloud.GET_DAV) + "/Android-" + NewCamera.get_sub_folder_for_camera(a, cam.serial) + "/";
    }

    /** The files in the folder on the server (none when it is missing). */
    private static List<String> on_server(String folder) {
        List<String> names = new ArrayList<>();
        try {
            // Directories are skipped; an IOException, such as for a missing folder, leaves the
            // list empty.
            for (DavResource r : server.list(folder)) if (!r.isDirectory()) names.add(r.getName());
        } catch (IOException e) {
        }
        return names;
    }

    /** The cloud account dialog answered with user and password; waits for the app's report. */
    private void account(String user, String password, int report) throws Exception {
        // The account dialog is answered with its negative button, then the app runs until the
        // expected report is shown.
        click(R.string.set_login_password);
        answer(R.id.id_b_negative, user, password);
        shown(a.getString(report));
    }

    @Test
    public void accountSetInSettingsThenNewVideoAndPhotoAreUploaded() throws Exception {
        start();
        Preference provider = settings.findPreference(settings.getString(R.string.pref_title_cloud));
        // Provider 2 is chosen before the account is set, so the account is stored with
        // cloud_index 2.
        provider.getOnPreferenceChangeListener().onPreferenceChange(provider, "2");
        account("tester", "secret", R.string.cloud_ready);
        MyCloud stored = MyCloud.get_cloud_from_list(cam.serial, false);
        assertEquals("tester", stored.username);
        assertEquals("secret", stored.password);
        assertEquals(2, stored.cloud_index);
        // A fresh folder reports zero files and 0 Mb.
        shown(a.getString(R.string.cloud_info) + ":  0 " + a.getString(R.string.files) + ",  0 Mb.");
        String folder = folder(2);
        assertTrue(server.exists(folder));

        assertTrue(V.can_save_to_cloud && V.can_save_to_cloud_photo);
        // A 3000-byte file named like a 12-second recording; the upload name drops the duration
        // and turns the spaces into underscores: "2024-05-01_10h_20m_30s.mp4".
        File video = new File(a.getCacheDir(), "2024-05-01  10h 20m 30s___12.mp4");
        Files.write(video.toPath(), new byte[3000]);
        cam.on_film_created(video.getPath(), false, 0, 0, 12, V.MP4_EXT);
        // The photo button adds a jpeg, so the folder must end with two files.
        a.findViewById(R.id.im_photo).performClick();
        assertTrue(StartApp.run_until(a, 30000, () -> on_server(folder).size() == 2));
        List<String> names = on_server(folder);
        assertTrue(names.toString(), names.contains("2024-05-01_10h_20m_30s.mp4"));
        assertTrue(names.toString(), names.get(0).endsWith(V.JPEG_EXT) || names.get(1).endsWith(V.JPEG_EXT));

        // unticked, saving to the cloud stops
        for (int key : new int[] {R.string.can_save_to_cloud, R.string.can_save_to_cloud_photo}) {
            Preference save = settings.findPreference(settings.getString(key));
            save.getOnPreferenceChangeListener().onPreferenceChange(save, false);
        }
        assertFalse(V.can_save_to_cloud || V.can_save_to_cloud_photo);
    }

    @Test
    public void motionRecordingSendsTheAlarmWithTheUploadedFile() throws Exception {
        // TelegramStandIn answers for chat id 123456789, and the app sends to it once
        // telegram.api.base points at it.
        TelegramStandIn api = new TelegramStandIn("123456789");
        System.setProperty("telegram.api.base", api.base());
        try {
            start();
            account("tester", "secret", R.string.cloud_ready);
            click(R.string.alarm_setup);
            // The alarm dialog's smart button checks the id: ok_telegram_id is shown, the id is
            // stored and a test message goes out with the bot token.
            answer(R.id.id_b_smart, "123456789");
            shown(a.getString(R.string.ok_telegram_id));
            assertEquals("123456789", PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.Telegram_ID), ""));
            assertTrue(api.sent.get(0).text.startsWith(a.getString(R.string.the_test_message)));
            assertEquals(a.getString(R.string.telegram_bot_token), api.sent.get(0).token);

            Preference on = settings.findPreference(settings.getString(R.string.can_alarm_on_dtc));
            // With alarms on, a recording with REASON_DTC is uploaded to the provider 0 folder and
            // a second message is sent.
            on.getOnPreferenceChangeListener().onPreferenceChange(on, true);
            File video = new File(a.getCacheDir(), "2024-05-01  11h 00m 00s___7.mp4");
            Files.write(video.toPath(), new byte[2000]);
            cam.on_film_created(video.getPath(), false, 0, NewCamera.REASON_DTC, 7, V.MP4_EXT);
            assertTrue(StartApp.run_until(a, 30000, () -> api.sent.size() == 2));
            String alarm = api.sent.get(1).text;
            assertEquals(folder(0) + "2024-05-01_11h_00m_00s.mp4", cam.bigSardine.NEWEST_UPLOAD_PATH);
            // The alarm carries the uploaded path on a line of its own and ends with the account
            // user.
            assertTrue(alarm, alarm.contains("\n" + cam.bigSardine.NEWEST_UPLOAD_PATH + "\n"));
            assertTrue(alarm, alarm.endsWith(" = tester"));

            // Unticked, it stays off once settings close and reopen, and motion sends no alarm.
            on.getOnPreferenceChangeListener().onPreferenceChange(on, false);
            // Destroying settings stores the cloud list, which then holds the camera's serial and
            // no "true".
            screen.pause().stop().destroy();
            String stored = PreferenceManager.getDefaultSharedPreferences(a).getString(MyCloud.KEY_all_cloud_list, "");
            assertTrue(stored, stored.contains(cam.serial) && !stored.contains("true"));
            // Reopened, settings show the alarm box unchecked.
            settings = (screen = Robolectric.buildActivity(SettingsActivity.class).setup()).get();
            assertFalse(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.can_alarm_on_dtc))).isChecked());
            File second = new File(a.getCacheDir(), "2024-05-01  11h 05m 00s___7.mp4");
            Files.write(second.toPath(), new byte[2000]);
            // This call, with true as its second argument, deletes the file; after one more second
            // there is still no third message.
            cam.on_film_created(second.getPath(), true, 0, NewCamera.REASON_DTC, 7, V.MP4_EXT);
            assertTrue(StartApp.run_until(a, 30000, () -> !second.exists()));
            StartApp.run(a, 1000, true);
            assertEquals(2, api.sent.size());
        } finally {
            // Restored even when an assertion fails, so later tests don't reach a closed
            // TelegramStandIn.
            System.setProperty("telegram.api.base", TELEGRAM_BASE);
            api.close();
        }
    }

    @Test
    public void wrongPasswordFailedUploadAndTelegramReplies() throws Exception {
        start();
        // A wrong password reports nolegal_account and creates no folder; the right one then
        // reports cloud_ready.
        account("tester", "wrong", R.string.nolegal_account);
        assertFalse(server.exists(folder(0)));
        account("tester", "secret", R.string.cloud_ready);

        // An upload the server does not confirm deletes the folder's old files, then tries once more.
        File old = new File(a.getCacheDir(), "old.mp4");
        Files.write(old.toPath(), new byte[100]);
        // Two old files on the server, named like recordings, for the failed upload to act on.
        server.put(folder(0) + "2024-01-01  00h 00m 00s___5.mp4", old, "video/mp4");
        server.put(folder(0) + "2024-01-01  00h 01m 00s___5.mp4", old, "video/mp4");
        // The file to upload doesn't exist, so the upload fails; the folder is emptied and no
        // upload path is recorded.
        cam.on_film_created(new File(a.getCacheDir(), "missing.mp4").getPath(), false, 0, 0, 5, V.MP4_EXT);
        assertTrue(StartApp.run_until(a, 30000, () -> on_server(folder(0)).isEmpty()));
        assertNull(cam.bigSardine.NEWEST_UPLOAD_PATH);

        TelegramStandIn api = new TelegramStandIn("123456789");
        System.setProperty("telegram.api.base", api.base());
        try {
            click(R.string.alarm_setup);
            // An id of 999 is rejected with unlegal_telegram_id before anything is sent.
            answer(R.id.id_b_smart, "999");
            shown(a.getString(R.string.unlegal_telegram_id));
            assertTrue(api.sent.isEmpty());
            click(R.string.alarm_setup);
            // An id other than the one TelegramStandIn answers for gets Forbidden_bot.
            answer(R.id.id_b_smart, "987654321");
            shown(a.getString(R.string.Forbidden_bot));
            // With TelegramStandIn closed, the app reports no_internet.
            api.close();
            click(R.string.alarm_setup);
            answer(R.id.id_b_smart, "123456789");
            shown(a.getString(R.string.no_internet));
        } finally {
            System.setProperty("telegram.api.base", TELEGRAM_BASE);
            api.close();
        }
    }
}
