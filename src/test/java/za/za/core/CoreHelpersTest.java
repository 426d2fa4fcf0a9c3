/*
 * Calls MU and Utils static helpers with fixed inputs and checks their outputs, then steps a bare
 * My_multitouch through zoom in and out on a 1280x720 frame. No activity or camera is started;
 * Robolectric supplies the application Context and a working Rect.
 */
package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MU's address and name helpers, Utils' rect centring and file names, My_multitouch's zoom. */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    @Test
    public void addressHelpersKeepHostOrPortByCameraKind() {
        Context c = RuntimeEnvironment.getApplication();
        // The flag and the name decide the result: an ONVIF URL gives the host alone, the true
        // flag keeps host:port, and an rtsp name also keeps the port.
        assertEquals("192.0.2.5", MU.extract_ip_addr_only(c, "http://192.0.2.5:8080/onvif/device_service", "Cam", false));
        assertEquals("192.0.2.5:8080", MU.extract_ip_addr_only(c, "http://192.0.2.5:8080/onvif", "Cam", true));
        assertEquals("192.0.2.5:554", MU.extract_ip_addr_only(c, "rtsp://192.0.2.5:554/live", "rtsp://192.0.2.5:554/live", false));
        // The "Smartphone camera" name comes back unchanged, whatever the URL.
        assertEquals("Smartphone camera", MU.extract_ip_addr_only(c, "x", "Smartphone camera", false));
        assertEquals("live", MU.extract_video_addr_only("rtsp://192.0.2.5:554/live"));
        // As these cases show, true changes the last character and false the first; a string
        // without that character is unchanged.
        assertEquals("name.", MU.replace_char(true, "name_", '_', "."));
        assertEquals("-ame_", MU.replace_char(false, "name_", 'n', "-"));
        assertEquals("name", MU.replace_char(true, "name", '_', "."));
        assertTrue(MU.Check_non_onvif_cam("RTSP://h/x"));
        assertFalse(MU.Check_non_onvif_cam(null));
        // A null name counts as a USB camera.
        assertTrue(MU.Check_usb_cam(null));
        assertTrue(MU.Check_usb_cam("USB camera"));
        assertFalse(MU.Check_usb_cam("IPC-1"));
        assertTrue(MU.Check_android_camera("smartphone CAMERA"));
        // 1 h, 2 m and 3 s give 3600 + 120 + 3 = 3723; the leading space in " 2" is accepted. In
        // the next case null and "bad" add nothing, leaving 60 from "1".
        assertEquals(3723, MU.get_sec_from_Str("1", " 2", "3"));
        assertEquals(60, MU.get_sec_from_Str(null, "1", "bad"));
    }

    @Test
    public void rectCentringAndFileNames() {
        // Without the flag, the 640x480 frame keeps its size and is centred at (320,120); with the
        // flag it spans the full 720 height at 1056 wide.
        assertEquals(new Rect(320, 120, 960, 600), Utils.centering_rect_in_surface(640, 480, 1280, 720, false));
        assertEquals(new Rect(112, 0, 1168, 720), Utils.centering_rect_in_surface(640, 480, 1280, 720, true));
        assertEquals(new Rect(40, 110, 680, 590), Utils.centering_rect_in_surface(640, 480, 720, 1280, false));
        // A surface smaller than the frame gets the whole surface.
        assertEquals(new Rect(0, 0, 320, 200), Utils.centering_rect_in_surface(640, 480, 320, 200, false));
        assertEquals(".mp4", Utils.Get_ext_file_name_only("/sd/cam/a.mp4"));
        assertEquals("front", Utils.Get_file_name_only("/sd/cam/front___01.mp4"));
        // The double space becomes an underscore and the extension is dropped.
        assertEquals("2021-01-01_10h", Utils.Get_file_name_only("/sd/2021-01-01  10h.jpg"));
        assertEquals("mp4", Utils.scan_to_first_symbol_from_end("a/b.mp4", '.', '.'));
        assertEquals("", Utils.scan_to_first_symbol_from_end("a/", '/', '/'));
        assertEquals("2.5", Utils.get_float_from_multi_coeff(10, 25));
        // A zero first argument gives an empty string instead of a division.
        assertEquals("", Utils.get_float_from_multi_coeff(0, 25));
    }

    @Test
    public void zoomStepsStayWithinFrameAndMinimumWidth() {
        My_multitouch t = new My_multitouch(new Object());
        t.set_all_rect(0, new Rect(0, 0, 1280, 720));
        t.set_frame_size(1280, 720);
        t.set_window(0, 0, 1280, 720, 1);
        // At full frame zoom_in changes nothing, so new_w stays 1280.
        t.make_zoom_in();
        assertEquals(1280, t.new_w);
        assertFalse("at full frame no further zoom out is offered", t.check_visible_min_zoom());
        t.make_zoom_out();
        // One zoom_out step takes 1280 down to 1113.
        assertEquals(1113, t.new_w);
        assertTrue(t.check_visible_min_zoom());
        assertTrue(t.check_visible_max_zoom());
        t.set_window(0, 0, 130, 73, 10);
        t.make_zoom_out();
        // A 130-wide window with step 10 is raised to 160, which is 1280 / 8.
        assertEquals("never narrower than a frame width divided by 8", 160, t.new_w);
        assertFalse(t.check_visible_max_zoom());
    }
}
