package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import am.am.archive.AppWebView;
import am.am.archive.CallDialog;
import am.am.archive.SettingsActivity;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Jobs 5-7: RTSP cameras added by address, addresses found and smart connect, deletion. */
@RunWith(RobolectricTestRunner.class)
public class RtspCameraTest {

    final List<ServerSocket> servers = new ArrayList<>();
    final List<Socket> held = new ArrayList<>();

    @After
    public void stop() throws Exception {
        StartApp.stop_cameras();
        for (ServerSocket s : servers) s.close();
        for (Socket s : held) s.close();
    }

    /** A camera for the ClassNat stand-in: a port on 127.0.0.1 that accepts and holds connections. */
    int camera() throws Exception {
        final ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        servers.add(s);
        new Thread(() -> {
            try {
                while (true) held.add(s.accept());
            } catch (Exception e) {
            }
        }).start();
        return s.getLocalPort();
    }

    static MainActivity start() throws Exception {
        StartApp.start_cameras(0, "", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity a = StartApp.launch();
        assertTrue(StartApp.run_until(a, 60000, () -> a.findViewById(R.id.pager) != null
                && (a.getString(R.string.onvif_not_found).contentEquals(StartTest.label(a)) || AClass.amount_ip_cams() > 0)));
        return a;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    /** The add-camera dialog (opened from the given view or menu) filled in and sent. */
    static void add(MainActivity a, String host, String resource) throws Exception {
        StartApp.run(a, 200, true);
        Dialog d = dialog();
        assertEquals(a.getString(R.string.add_non_onvif_cam), text(d, R.id.top_title));
        ((EditText) d.findViewById(R.id.id_edit0)).setText(host);
        ((EditText) d.findViewById(R.id.id_edit1)).setText(resource);
        d.findViewById(R.id.id_b_positive).performClick();
        StartApp.run(a, 200, true);
    }

    static boolean drawing(MainActivity a, String uri) {
        ViewPager pager = a.findViewById(R.id.pager);
        NewCamera cam = a.aclass == null ? null : a.aclass.get_NewCamera(0);
        return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 1
                && cam != null && uri.equals(cam.rtsp_uri) && cam.ok_draw_frame == 1;
    }

    @Test
    public void addedRtspCameraConnectsDrawsAndComesBackAtTheNextStart() throws Exception {
        int port = camera();
        String uri = "rtsp://127.0.0.1:" + port + "/live";
        MainActivity a = start();
        PlaceholderFragment.my_cam_texture.get(0).id_b_YES.performClick();
        add(a, "127.0.0.1:" + port, "live");
        Dialog wait = CallDialog.wait_1_connect_dialog.dialog;
        assertEquals(a.getString(R.string.connecting), text(wait, R.id.top_title));
        assertTrue(StartApp.run_until(a, 20000, () -> a.getString(R.string.connect_the_camera_OK).equals(text(dialog(), R.id.top_title))));
        assertFalse(wait.isShowing());
        assertTrue(SettingsActivity.list_of_all_serials.contains(uri));
        dialog().findViewById(R.id.id_b_negative).performClick();
        assertTrue(StartApp.describe(a), StartApp.run_until(a, 30000, () -> drawing(a, uri)));

        StartApp.controller.pause().stop().destroy();
        SettingsActivity.list_of_all_serials.clear();
        MainActivity b = StartApp.launch();
        assertTrue(StartApp.describe(b), StartApp.run_until(b, 60000, () -> drawing(b, uri)));
    }
}
