package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.net.Uri;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.camera.StandInCamera;

/** ONVIF pages with live frames, PTZ arrows, the frame in portrait, zoom and page switching, on two stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class CamerasOnScreenTest {

    /**
     * Set by start(); cam() dereferences it, so it is null until a test has called start().
     */
    MainActivity a;

    @After
    public void stop() {
        if (StartApp.controller != null) StartApp.controller.pause().stop().destroy();
        StartApp.stop_cameras();
    }

    /** Two stand-ins found by one probe, the second without PTZ; returns once page 0 draws. */
    MainActivity start() throws Exception {
        StartApp.start_cameras(2, "", "");
        // With PTZ off on SN-2, page 1 must show no arrows.
        StartApp.cameras.get(1).ptz = false;
        a = StartApp.launch();
        // multitouch.new_w > 0 means the zoom window has been sized, which the portrait test reads
        // straight after start().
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
        // Page 1 is not shown: its ffmpeg runs, but it does not draw, so ok_draw_frame stays off
        // 1.
        assertTrue(cam(1).running_ffmpeg);
        assertNotEquals(1, cam(1).ok_draw_frame);

        // The camera of the shown page loses its stream: -3, then a later round starts it again.
        drop_stream(StartApp.cameras.get(0));
        // ok_draw_frame -3 marks the lost stream; the next assertion waits up to 60 s for a later
        // discovery round to bring it back to 1.
        assertTrue(StartApp.run_until(a, 10000, () -> cam(0).ok_draw_frame == -3));
        assertTrue(StartApp.run_until(a, 60000, () -> AClass.amount_ip_cams() == 2 && cam(0).ok_draw_frame == 1));

        pager.setCurrentItem(1);
        // Switching pages swaps the drawing: camera 1 rises to 1 and camera 0 falls to 0.
        assertTrue(StartApp.run_until(a, 20000, () -> cam(1).ok_draw_frame == 1 && cam(0).ok_draw_frame == 0));

        // A later round finds a third camera: it joins the two.
        StandInCamera third = new StandInCamera("SN-3", "", "");
        third.start();
        StartApp.cameras.add(third);
        // The property holds a comma-separated list of discovery ports; appending the third's port
        // lets the next probe reach it as well.
        System.setProperty("onvif.discovery.port", System.getProperty("onvif.discovery.port") + "," + third.getDiscoveryPort());
        assertTrue(StartApp.describe(a), StartApp.run_until(a, 60000, () -> AClass.amount_ip_cams() == 3));
        // The two known cameras keep their places, and the new one is added after them.
        assertEquals(Arrays.asList("SN-1", "SN-2", "SN-3"), Arrays.asList(cam(0).serial, cam(1).serial, cam(2).serial));
    }

    @Test
    public void ptzArrowsOnlyWithAPtzNodeAndASecondPressStops() throws Exception {
        start();
        StandInCamera sn1 = StartApp.cameras.get(0);
        // Both waits are needed: page 1's photo button shows that page's controls are laid out,
        // and page 0's right arrow shows PTZ was found there.
        assertTrue(StartApp.run_until(a, 20000, () -> page(1).im_photo.getVisibility() == View.VISIBLE
                && page(0).im_ptz_right.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, page(0).im_ptz_down.getVisibility());
        assertNotEquals(View.VISIBLE, page(1).im_ptz_right.getVisibility());
        assertNotEquals(View.VISIBLE, page(1).im_ptz_up.getVisibility());

        page(0).im_ptz_right.performClick();
        assertTrue(StartApp.run_until(a, 10000, () -> sn1.moving));
        // Pressing right sends pan 0.2 and tilt 0.0.
        assertEquals("0.2,0.0", sn1.lastVelocity);
        // A second press of the same arrow sends Stop instead of another move.
        page(0).im_ptz_right.performClick();
        assertTrue(StartApp.run_until(a, 10000, () -> !sn1.moving));
        assertTrue(sn1.calls.contains("Stop"));
    }

    /** The last frame drawn on the page's surface, from the host's canvas record: x, y, width, height. */
    static int[] drawn(NewCamera c) {
        // The shadow's private canvas field is read by reflection; a null surface or canvas yields
        // null.
        Canvas canvas = c.surface == null ? null : ReflectionHelpers.getField(Shadow.extract(c.surface), "canvas");
        if (canvas == null) return null;
        // Each drawBitmap entry gives the bitmap size, the matrix scale and the position; the loop
        // keeps only the last entry. For example, width 320, height 240, scale 2.0 1.5 at (10,20)
        // gives {10, 20, 640, 360}.
        Matcher d = Pattern.compile("width (\\d+) and height (\\d+) using matrix .*?scale ([\\d.]+) ([\\d.]+)\\]\\] with filter at \\((\\d+),(\\d+)\\)")
                .matcher(shadowOf(canvas).getDescription());
        int[] r = null;
        while (d.find()) r = new int[] {Integer.parseInt(d.group(5)), Integer.parseInt(d.group(6)),
                Math.round(Integer.parseInt(d.group(1)) * Float.parseFloat(d.group(3))), Math.round(Integer.parseInt(d.group(2)) * Float.parseFloat(d.group(4)))};
        return r;
    }

    @Test
    public void portraitFrameIsDrawnWholeAndCentredZoomButtonsChangeTheWindowAndHostMenuSwitchesThePage() throws Exception {
        // the device's decoder gives the JPEG of the 320x240 window back at its size (the host's JPEG is empty)
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.parse(""), 320, 240);
        start();
        NewCamera c = cam(0);
        assertTrue(StartApp.run_until(a, 5000, () -> drawn(c) != null));
        int[] d = drawn(c);
        assertTrue(c.surfWidth < c.surfHeight);
        // In portrait the frame fits the surface width. The left and right margins match within 1
        // px, the 320/240 aspect is kept, and the top and bottom margins match.
        assertTrue(Arrays.toString(d), d[2] <= c.surfWidth);
        assertEquals(d[0], c.surfWidth - d[0] - d[2], 1);
        assertEquals(320f / 240, (float) d[2] / d[3], 0.01);
        assertEquals(d[1], c.surfHeight - d[1] - d[3], 1);

        My_multitouch m = cam(0).multitouch;
        assertEquals(320, m.new_w);
        // At full width zoom_out is offered and zoom_in is not.
        assertTrue(StartApp.run_until(a, 5000, () -> page(0).zoom_out.getVisibility() == View.VISIBLE));
        assertNotEquals(View.VISIBLE, page(0).zoom_in.getVisibility());

        // The app's storage check (V.STABIL) posts each zoom step to the looper.
        page(0).zoom_out.performClick();
        // A zoom_out step narrows the window in both dimensions, and zoom_in becomes available.
        assertTrue(StartApp.run_until(a, 5000, () -> m.new_w < 320 && m.new_h < 240));
        assertEquals(View.VISIBLE, page(0).zoom_in.getVisibility());
        StartApp.run(a, 500, true);
        page(0).zoom_in.performClick();
        assertTrue(StartApp.run_until(a, 5000, () -> m.new_w == 320));
        // Back at full width, the window's left edge resets to 0.
        assertEquals(0, m.new_left);
        assertNotEquals(View.VISIBLE, page(0).zoom_in.getVisibility());

        ViewPager pager = a.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        MenuItem host = null;
        // Both pages carry the same host title, so the loop keeps the last matching item; clicking
        // it must still bring the pager, and AClass.cur_position, to 0.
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
        // The loop runs over a copy while the list's own lock is held, so it never walks the live
        // list while sockets close.
        synchronized (held) {
            for (Socket s : new ArrayList<>(held)) s.close();
        }
    }
}
