package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.camera.StandInCamera;

/** Jobs 2, 4 and 8: ONVIF pages with live frames, PTZ arrows, zoom and page switching, on two stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class CamerasOnScreenTest {

    MainActivity a;

    @After
    public void stop() {
        if (StartApp.controller != null) StartApp.controller.pause().stop().destroy();
        StartApp.stop_cameras();
    }

    /** Two stand-ins found by one probe, the second without PTZ; returns once page 0 draws. */
    MainActivity start() throws Exception {
        StartApp.start_cameras(2, "", "");
        StartApp.cameras.get(1).ptz = false;
        a = StartApp.launch();
        assertTrue(StartApp.run_until(a, 60000, () -> AClass.amount_ip_cams() == 2 && cam(0).ok_draw_frame == 1
                && cam(0).multitouch.new_w > 0));
        return a;
    }

    NewCamera cam(int i) {
        return a.aclass.get_NewCamera(i);
    }

    static PlaceholderFragment.My_camera_texture page(int i) {
        return PlaceholderFragment.my_cam_texture.get(i);
    }

    @Test
    public void twoCamerasGiveTwoPagesBySerialDrawingWhileShownAndALostStreamRestarts() throws Exception {
        start();
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("SN-1", cam(0).serial);
        assertEquals("SN-2", cam(1).serial);
        assertEquals("127.0.0.1", pager.getAdapter().getPageTitle(0));
        assertEquals("127.0.0.1", pager.getAdapter().getPageTitle(1));
        assertTrue(cam(1).running_ffmpeg);
        assertNotEquals(1, cam(1).ok_draw_frame);

        // The camera of the shown page loses its stream: -3, then a later round starts it again.
        drop_stream(StartApp.cameras.get(0));
        assertTrue(StartApp.run_until(a, 10000, () -> cam(0).ok_draw_frame == -3));
        assertTrue(StartApp.run_until(a, 60000, () -> AClass.amount_ip_cams() == 2 && cam(0).ok_draw_frame == 1));

        pager.setCurrentItem(1);
        assertTrue(StartApp.run_until(a, 20000, () -> cam(1).ok_draw_frame == 1 && cam(0).ok_draw_frame == 0));
    }

    @Test
    public void ptzArrowsOnlyWithAPtzNodeAndASecondPressStops() throws Exception {
        start();
        StandInCamera sn1 = StartApp.cameras.get(0);
        assertTrue(StartApp.run_until(a, 20000, () -> page(1).im_photo.getVisibility() == View.VISIBLE
                && page(0).im_ptz_right.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, page(0).im_ptz_down.getVisibility());
        assertNotEquals(View.VISIBLE, page(1).im_ptz_right.getVisibility());
        assertNotEquals(View.VISIBLE, page(1).im_ptz_up.getVisibility());

        page(0).im_ptz_right.performClick();
        assertTrue(StartApp.run_until(a, 10000, () -> sn1.moving));
        assertEquals("0.2,0.0", sn1.lastVelocity);
        page(0).im_ptz_right.performClick();
        assertTrue(StartApp.run_until(a, 10000, () -> !sn1.moving));
        assertTrue(sn1.calls.contains("Stop"));
    }

    @Test
    public void zoomButtonsChangeTheWindowAndHostMenuSwitchesThePage() throws Exception {
        start();
        My_multitouch m = cam(0).multitouch;
        assertEquals(320, m.new_w);
        assertTrue(StartApp.run_until(a, 5000, () -> page(0).zoom_out.getVisibility() == View.VISIBLE));
        assertNotEquals(View.VISIBLE, page(0).zoom_in.getVisibility());

        // The app's storage check (V.STABIL) posts each zoom step to the looper.
        page(0).zoom_out.performClick();
        assertTrue(StartApp.run_until(a, 5000, () -> m.new_w < 320 && m.new_h < 240));
        assertEquals(View.VISIBLE, page(0).zoom_in.getVisibility());
        StartApp.run(a, 500, true);
        page(0).zoom_in.performClick();
        assertTrue(StartApp.run_until(a, 5000, () -> m.new_w == 320));
        assertEquals(0, m.new_left);
        assertNotEquals(View.VISIBLE, page(0).zoom_in.getVisibility());

        ViewPager pager = a.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        MenuItem host = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("127.0.0.1".contentEquals(menu.getItem(i).getTitle())) host = menu.getItem(i);
        }
        assertNotNull(host);
        ((RoboMenuItem) host).click();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, AClass.cur_position);
    }

    /** The camera's RTSP side stops answering: its held connections are closed. */
    static void drop_stream(StandInCamera c) throws Exception {
        java.lang.reflect.Field f = StandInCamera.class.getDeclaredField("held");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Socket> held = (List<Socket>) f.get(c);
        synchronized (held) {
            for (Socket s : new ArrayList<>(held)) s.close();
        }
    }
}
