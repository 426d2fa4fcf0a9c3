/*
 * Drives the app under Robolectric through adding RTSP cameras by address, finding addresses on
 * the Wi-Fi subnet, smart connect and deleting a camera in settings, with loopback server sockets
 * playing the cameras. Each test launches through start(), which waits until the pager exists and
 * the start-up search has settled. It then acts on dialogs and popup menus and polls with
 * StartApp.run_until for the resulting state. The servers and held lists collect every socket a
 * test opens so that stop() can close them after the activity and cameras are torn down. Tests
 * that need an existing camera write it to preferences with saved() before start().
 */
package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import am.am.archive.AppWebView;
import am.am.archive.CallDialog;
import am.am.archive.SettingsActivity;
import am.am.cloud.MyCloud;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;


import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** RTSP cameras added by address, addresses found and smart connect, deletion. */
@RunWith(RobolectricTestRunner.class)
public class RtspCameraTest {

    /**
     * Listening sockets opened by camera() and hanging(); stop() closes each one after the test.
     */
    final List<ServerSocket> servers = new ArrayList<>();
    /**
     * Sockets accepted by camera()'s threads or opened by hanging(); synchronized because accept
     * threads add to it while the test thread runs.
     */
    final List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());

    @After
    public void stop() throws Exception {
        // Only a live activity is paused, stopped and destroyed, because a test may already have
        // destroyed it before relaunching.
        if (StartApp.controller != null && !StartApp.controller.get().isDestroyed()) StartApp.controller.pause().stop().destroy();
        StartApp.stop_cameras();
        // Closing a server makes its blocked accept() throw, which ends the accept loop of the
        // thread camera() started.
        for (ServerSocket s : servers) s.close();
        for (Socket s : held) s.close();
    }

    /** A camera for the ClassNat stand-in: a port on 127.0.0.1 that accepts and holds connections. */
    int camera() throws Exception {
        // Port 0 lets the system choose a free port; the backlog of 50 queues the app's connection
        // attempts while the thread accepts them.
        final ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        servers.add(s);
        // Accepts forever and keeps each socket open so the app sees a reachable camera; the
        // thread ends only when accept throws, as it does once stop() closes the server.
        new Thread(() -> {
            try {
                while (true) held.add(s.accept());
            } catch (Exception e) {
            }
        }).start();
        return s.getLocalPort();
    }

    /** A port on 127.0.0.1 whose queue is full: a new connection waits until its own time runs out. */
    int hanging() throws Exception {
        // Nothing ever accepts on this socket, so with a backlog of 1 the pending queue fills
        // after very few connections.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        servers.add(s);
        try {
            // Each attempt waits at most 500 ms; the first one that times out shows the queue is
            // full, and from then on the app's own connect to this port stalls until its timeout.
            while (true) {
                Socket c = new Socket();
                held.add(c);
                c.connect(s.getLocalSocketAddress(), 500);
            }
        } catch (java.net.SocketTimeoutException full) {
        }
        return s.getLocalPort();
    }

    /** The camera as the app keeps it among its saved serials. */
    static void saved(String uri) {
        // The URI is stored prefixed with '#' under the app's serial-list key; commit writes
        // synchronously, so the next launch already finds it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("my_stroka_all_serial", "#" + uri).commit();
    }

    static MainActivity start() throws Exception {
        StartApp.start_cameras(0, "", "");
        StartApp.grant_permissions();
        MainActivity a = StartApp.launch();
        // Waits up to 60000 for the pager and for the search to settle: either the label reads
        // onvif_not_found or at least one IP camera is counted.
        assertTrue(StartApp.run_until(a, 60000, () -> a.findViewById(R.id.pager) != null
                && (a.getString(R.string.onvif_not_found).contentEquals(StartTest.label(a)) || AClass.amount_ip_cams() > 0)));
        return a;
    }

    static Dialog dialog() {
        // The dialog Robolectric saw shown most recently; null before any dialog has been shown.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // A missing view yields an empty string rather than null, so the polling lambdas can
        // compare without throwing.
        return v == null ? "" : v.getText().toString();
    }

    /** The add-camera dialog, once it opens, filled in and sent with its connect button. */
    static void add(MainActivity a, String host, String resource) throws Exception {
        // Fails the test unless the add dialog opens within shown()'s wait.
        assertTrue(shown(a, R.string.add_non_onvif_cam));
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.id_edit0)).setText(host);
        ((EditText) d.findViewById(R.id.id_edit1)).setText(resource);
        d.findViewById(R.id.id_b_positive).performClick();
        // Runs the app briefly after the press so the connect attempt starts before the caller
        // begins polling.
        StartApp.run(a, 200, true);
    }

    /** Runs until the latest dialog has the title; the dialogs open a frame or two after the press. */
    static boolean shown(MainActivity a, int title) throws Exception {
        return StartApp.run_until(a, 10000, () -> dialog() != null && a.getString(title).equals(text(dialog(), R.id.top_title)));
    }

    /**
     * True only when the pager has exactly one page and camera 0 uses this URI and reports
     * ok_draw_frame as 1; uri.equals keeps a null rtsp_uri from throwing.
     */
    static boolean drawing(MainActivity a, String uri) {
        ViewPager pager = a.findViewById(R.id.pager);
        NewCamera cam = a.aclass == null ? null : a.aclass.get_NewCamera(0);
        return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 1
                && cam != null && uri.equals(cam.rtsp_uri) && cam.ok_draw_frame == 1;
    }

    /**
     * Adds a camera through the dialog, checks the connecting and success dialogs, the saved
     * serial and the drawn frame. It then relaunches with the in-memory serial list cleared, so
     * the camera can only come back from what was stored.
     */
    @Test
    public void addedRtspCameraConnectsDrawsAndComesBackAtTheNextStart() throws Exception {
        int port = camera();
        String uri = "rtsp://127.0.0.1:" + port + "/live";
        MainActivity a = start();
        // With no camera found, page 0 shows id_b_YES, and its click opens the add-camera dialog.
        PlaceholderFragment.my_cam_texture.get(0).id_b_YES.performClick();
        // Cleared so that the poll below sees the wait dialog created by this add and not an
        // earlier one.
        CallDialog.wait_1_connect_dialog = null;
        // Running timers before the add; the wait dialog's progress timer must bring the count
        // back to this value once it ends.
        long timers = StartApp.timers();
        add(a, "127.0.0.1:" + port, "live");
        assertTrue(StartApp.run_until(a, 10000, () -> CallDialog.wait_1_connect_dialog != null));
        Dialog wait = CallDialog.wait_1_connect_dialog.dialog;
        assertEquals(a.getString(R.string.connecting), text(wait, R.id.top_title));
        assertTrue(StartApp.run_until(a, 20000, () -> a.getString(R.string.connect_the_camera_OK).equals(text(dialog(), R.id.top_title))));
        assertFalse(wait.isShowing());
        // the wait dialog's progress timer ended with it
        assertTrue(StartApp.run_until(a, 5000, () -> StartApp.timers() == timers));
        assertTrue(SettingsActivity.list_of_all_serials.contains(uri));
        // Closing the success dialog with its negative button lets the camera page build.
        dialog().findViewById(R.id.id_b_negative).performClick();
        assertTrue(StartApp.describe(a), StartApp.run_until(a, 30000, () -> drawing(a, uri)));

        StartApp.controller.pause().stop().destroy();
        // With the static list empty, the relaunched activity can learn the camera only from the
        // persisted preferences.
        SettingsActivity.list_of_all_serials.clear();
        MainActivity b = StartApp.launch();
        assertTrue(StartApp.describe(b), StartApp.run_until(b, 60000, () -> drawing(b, uri)));
    }

    /**
     * Covers failed adds to a port nothing listens on, to a port whose accept queue is full and to
     * an already added URI, then an empty host that leads to help.
     */
    @Test
    public void addErrorsNothingListeningDuplicateAndEmptyHost() throws Exception {
        int port = camera();
        // Binding and at once closing a socket gives a port that very likely has no listener, so a
        // connect to it is refused.
        ServerSocket free = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        int dead = free.getLocalPort();
        free.close();
        String uri = "rtsp://127.0.0.1:" + port + "/live";
        // The working camera is saved and drawn first, so the later add of the same URI has a
        // duplicate to match.
        saved(uri);
        MainActivity a = start();
        assertTrue(StartApp.describe(a), StartApp.run_until(a, 30000, () -> drawing(a, uri)));

        shadowOf(a).clickMenuItem(R.id.action_add_non_onvif_camera);
        add(a, "127.0.0.1:" + dead, "live");
        assertTrue(StartApp.run_until(a, 20000, () -> a.getString(R.string.connect_the_camera_BAD).equals(text(dialog(), R.id.top_title))));
        // After a failure the positive button reads try_again; pressing it reopens the add dialog,
        // which the next add() waits for.
        assertEquals(a.getString(R.string.try_again), text(dialog(), R.id.id_b_positive));
        assertFalse(SettingsActivity.list_of_all_serials.contains("rtsp://127.0.0.1:" + dead + "/live"));
        dialog().findViewById(R.id.id_b_positive).performClick();

        // a host that takes no connection within the wait: not connected, though patterns remain
        add(a, "127.0.0.1:" + hanging(), "live");
        assertTrue(StartApp.run_until(a, 60000, () -> a.getString(R.string.connect_the_camera_BAD).equals(text(dialog(), R.id.top_title))));
        dialog().findViewById(R.id.id_b_positive).performClick();

        // The same host and resource give the same URI as the saved camera; it is refused and the
        // count of IP cameras stays at 1.
        add(a, "127.0.0.1:" + port, "live");
        assertTrue(shown(a, R.string.connect_the_camera_BAD));
        assertTrue(text(dialog(), R.id.my_comment).contains(a.getString(R.string.the_same_camera_info)));
        assertEquals(1, AClass.amount_ip_cams());

        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The loop just above drained the intents already started, so the help intent from the
        // empty-host add is the next one.
        shadowOf(a).clickMenuItem(R.id.action_add_non_onvif_camera);
        // An empty host makes no connect attempt; it starts AppWebView on the add-camera help
        // page.
        add(a, "", "live");
        assertTrue(StartApp.run_until(a, 10000, () -> shadowOf(a).peekNextStartedActivity() != null));
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(AppWebView.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getDataString().contains(a.getString(R.string.add_non_onvif_cam_htm)));
    }

    static void pick(PopupMenu popup, int id) {
        // Calls the popup's click listener directly with the item whose id is given, as a tap on
        // that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void selectIpAddressScansTheWifiSubnetFillsTheHostRefreshesAndSmartConnects() throws Exception {
        MainActivity a = start();
        // The device joins a Wi-Fi whose address is 127.0.0.1: its /24 is 127.0.0.x.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        PlaceholderFragment.my_cam_texture.get(0).id_b_YES.performClick();
        assertTrue(shown(a, R.string.add_non_onvif_cam));
        Dialog add = dialog();
        add.findViewById(R.id.id_b_all_ip).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // No address has been found yet, so the popup holds only the refresh item, with id 0.
        assertEquals("the start found no Wi-Fi: only refresh", 1, popup.getMenu().size());
        pick(popup, 0);
        assertTrue(shown(a, R.string.Find_IP_address));
        Dialog progress = dialog();
        // The scan ends by opening a new popup of addresses; a popup instance different from the
        // first one marks the end.
        assertTrue(StartApp.run_until(a, 60000, () -> ShadowPopupMenu.getLatestPopupMenu() != popup));
        assertTrue(text(progress, R.id.text_progress).startsWith(a.getString(R.string.Total_addresses_found)));
        assertFalse(progress.isShowing());
        List<String> found = new ArrayList<>(AClass.all_ip_addr_list);
        // The scan leaves out the device's own address, 127.0.0.1.
        assertTrue(found.size() > 0 && !found.contains("127.0.0.1"));
        for (String ip : found) assertTrue(ip, ip.startsWith("127.0.0."));
        PopupMenu list = ShadowPopupMenu.getLatestPopupMenu();
        // Items 0 to n-1 are the addresses; id n rescans and id n+1 starts smart connect, as the
        // later picks use them.
        assertEquals(found.size() + 2, list.getMenu().size());
        assertEquals(found.get(0), list.getMenu().findItem(0).getTitle().toString());
        pick(list, 0);
        // Picking an address writes it into the host field of the add dialog, which is still open.
        assertEquals(found.get(0), text(add, R.id.id_edit0));

        pick(list, found.size());
        // Waits for a new progress dialog, because the latest one is still the finished dialog
        // from the first scan.
        assertTrue(StartApp.run_until(a, 10000, () -> dialog() != progress));
        assertEquals(a.getString(R.string.Find_IP_address), text(dialog(), R.id.top_title));
        assertTrue(StartApp.run_until(a, 60000, () -> ShadowPopupMenu.getLatestPopupMenu() != list));
        for (String ip : AClass.all_ip_addr_list) assertTrue(ip, ip.startsWith("127.0.0.") && !ip.equals("127.0.0.1"));
        found = new ArrayList<>(AClass.all_ip_addr_list);

        // Picks from the rescan's popup, whose smart-connect item is the address count plus one.
        pick(ShadowPopupMenu.getLatestPopupMenu(), found.size() + 1);
        assertTrue(shown(a, R.string.smart_connect));
        dialog().findViewById(R.id.id_b_positive).performClick();
        assertTrue(StartApp.run_until(a, 10000, () -> CallDialog.wait_smart_connect_dialog != null));
        CallDialog smart = CallDialog.wait_smart_connect_dialog;
        // Every address takes its turn, "rtsp://<address>/" with the first stream pattern; nothing
        // here listens on port 554. The scan of all of them takes minutes under Robolectric, so
        // after two addresses the dialog's Cancel ends it and the count is reported.
        assertTrue(StartApp.run_until(a, 60000, () -> AClass.me.index_of_ip_addr_list >= 2));
        // The dialog's comment names the address at index minus one, the one most recently taken
        // from the list.
        assertTrue(text(smart.dialog, R.id.my_comment).contains(found.get(AClass.me.index_of_ip_addr_list - 1)));
        smart.dialog.findViewById(R.id.id_b_negative).performClick();
        // The result dialog reports the number of connected cameras after the BAD info text, here
        // 0.
        String report = a.getString(R.string.connect_the_camera_BAD_info) + ":  0.";
        assertTrue(StartApp.run_until(a, 30000, () -> text(dialog(), R.id.my_comment).contains(report)));
        assertFalse(smart.dialog.isShowing());
        assertEquals(0, AClass.amount_ip_cams());
    }

    @Test
    public void deletingTheRtspCameraInSettingsRemovesItsSerialAndCloudEntryAndRebuildsThePages() throws Exception {
        int port = camera();
        String uri = "rtsp://127.0.0.1:" + port + "/live";
        saved(uri);
        MainActivity a = start();
        assertTrue(StartApp.describe(a), StartApp.run_until(a, 30000, () -> drawing(a, uri)));

        // The camera page's setup button starts SettingsActivity; the test builds it from the
        // recorded intent.
        PlaceholderFragment.my_cam_texture.get(0).im_setup.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The service's start reloads the cloud list while cameras start; the settings page
        // (re)creates the camera's entry.
        assertNotNull(MyCloud.get_cloud_from_list(uri, false));
        Preference camera = s.findPreference(a.getString(R.string.ip_addr_and_stream_non_onvif));
        camera.getOnPreferenceClickListener().onPreferenceClick(camera);
        // id_green in the camera's address dialog leads to the delete confirmation.
        dialog().findViewById(R.id.id_green).performClick();
        assertTrue(shown(a, R.string.delete_cam));
        dialog().findViewById(R.id.id_b_positive).performClick();
        // Checked as the deletion's task runs, one main-thread task at a time: a frame message that
        // the camera queues before it stops opens the entry again.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 10000 steps, each running one main-thread task, or advancing the clock by 1 ms
        // when the queue is idle so delayed tasks come due. The loop stops as soon as the serial
        // is gone, before a later frame message can recreate the cloud entry.
        for (int i = 0; i < 10000 && SettingsActivity.list_of_all_serials.contains(uri); i++) {
            if (main.isIdle()) ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            else main.runOneTask();
        }
        assertFalse(SettingsActivity.list_of_all_serials.contains(uri));
        // The cloud entry must already be gone at the same step the serial disappeared.
        assertEquals(null, MyCloud.get_cloud_from_list(uri, false));
        // The pages are rebuilt with no camera, so the not-found label returns.
        assertTrue(StartApp.run_until(a, 30000, () -> AClass.amount_ip_cams() == 0
                && a.getString(R.string.onvif_not_found).contentEquals(StartTest.label(a))));
        // The deleted URI is gone from the stored serial string as well, not only from the
        // in-memory list.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getString("my_stroka_all_serial", "").contains(uri));
        assertTrue(s.isFinishing());
    }
}
