/*
 * Drives the running app under Robolectric. The menu item adds or removes the phone camera page,
 * and its button switches between rear and front lenses. A static helper turns frames for
 * portrait, with the chroma layout set by a static codec field. The first test registers two
 * lenses and sets the HD preference before launching MainActivity, then waits on looper-driven
 * work with StartApp.run_until before each check. After each test the cameras are stopped, so
 * AndroidCamera and AClass static state does not reach the next test.
 */
package net.zenlalix.androidcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import am.am.archive.CallDialog;

import net.peltanex.usby2.R;
import net.zenlalix.encoder.Media_VideoBuf_Encoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import za.za.core.AClass;
import za.za.core.MainActivity;
import za.za.core.StartApp;
import za.za.core.V;

/** The phone camera page from the menu, its front/rear switch, and the portrait rotation. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraTest {

    /**
     * Stops the cameras after each test so the static camera state does not carry over.
     */
    @After
    public void stop() {
        StartApp.stop_cameras();
    }

    /**
     * Registers a camera in Robolectric's CameraManager with only its lens facing set: the test
     * hosts id 0 as rear and id 1 as front.
     */
    static void host_camera(CameraManager cm, String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cm).addCamera(id, c);
    }

    /**
     * True when the current AndroidCamera instance has an open device with the given id.
     */
    static boolean open(String id) {
        AndroidCamera c = AndroidCamera.me;
        return c != null && c.cameraDevice != null && id.equals(c.cameraDevice.getId());
    }

    @Test
    public void menuItemAddsThePhoneCameraPageAndItsButtonSwitchesFrontAndRear() throws Exception {
        StartApp.start_cameras(0, "", "");
        Application app = RuntimeEnvironment.getApplication();
        StartApp.grant_permissions();
        CameraManager cm = app.getSystemService(CameraManager.class);
        host_camera(cm, "0", CameraCharacteristics.LENS_FACING_BACK);
        host_camera(cm, "1", CameraCharacteristics.LENS_FACING_FRONT);
        // The phone HD preference is set before launch, so the capture opens at width 1280.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.HD_capture_phone), 1).commit();
        MainActivity a = StartApp.launch();
        // Waits up to 30000 ms for the activity's AClass and for the ONVIF probe to finish before
        // using the menu.
        assertTrue(StartApp.run_until(a, 30000, () -> a.aclass != null && AClass.Onvif_probe_finished()));

        // The first click adds the page and must open the rear lens, id 0, as the only camera.
        shadowOf(a).clickMenuItem(R.id.action_add_phone_camera);
        assertTrue("the phone camera page, the rear camera open", StartApp.run_until(a, 30000, () -> AClass.amount_ip_cams() == 1
                && a.aclass.get_NewCamera(0).it_android_camera && open("0")));
        assertTrue(V.use_android_camera);
        assertEquals("phone HD size", 1280, AndroidCamera.me.width);
        // the HD toggle is premium: on this free build its dialog offers buying, the size stays
        a.findViewById(R.id.im_hd_video).performClick();
        // Lets the dialog appear before its positive button text is read.
        StartApp.run(a, 200, true);
        assertEquals(a.getString(R.string.available_in_premium),
                ((TextView) CallDialog.me.dialog.findViewById(R.id.id_b_positive)).getText().toString());
        CallDialog.me.dialog.cancel();
        // Cancelling the dialog leaves HD_capture_phone at 1.
        assertEquals(1, V.HD_capture_phone);

        // The face button must reopen the camera on id 1 and set cur_index_camera to 1.
        a.findViewById(R.id.im_face).performClick();
        assertTrue("front", StartApp.run_until(a, 10000, () -> open("1")));
        assertEquals(1, V.cur_index_camera);

        // A second click on the same menu item removes the page and clears AndroidCamera.me.
        shadowOf(a).clickMenuItem(R.id.action_add_phone_camera);
        assertTrue("removed", StartApp.run_until(a, 10000, () -> AClass.amount_ip_cams() == 0 && AndroidCamera.me == null));
    }

    @Test
    public void portraitRotationTurnsTheFrameClockwiseForTheRearCameraAndBackForTheFront() {
        // a 4x2 frame: Y 1..8, chroma samples 10..13
        byte[] i420 = {1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 11, 13};
        byte[] nv12 = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13};
        byte[] dst = new byte[12];
        // matrix_transponit reads the chroma layout from what_my_video_codec: 10 is used with the
        // I420 array and 11 with the NV12 array.
        Media_VideoBuf_Encoder.what_my_video_codec = 10;
        // With last argument 0, the 4x2 luminance turns clockwise into 2x4: the bottom row 5..8
        // becomes the left column, so rows read 5 1, 6 2, 7 3, 8 4. Each one-row chroma plane
        // stays 10 12 and 11 13.
        AndroidCamera.matrix_transponit(i420, dst, 4, 2, 0);
        assertArrayEquals(new byte[] {5, 1, 6, 2, 7, 3, 8, 4, 10, 12, 11, 13}, dst);
        // With argument 1, the frame turns the other way: the right column 4, 8 becomes the top
        // row, and each chroma plane's two samples swap, 10 12 to 12 10.
        AndroidCamera.matrix_transponit(i420, dst, 4, 2, 1);
        assertArrayEquals(new byte[] {4, 8, 3, 7, 2, 6, 1, 5, 12, 10, 13, 11}, dst);
        Media_VideoBuf_Encoder.what_my_video_codec = 11;
        AndroidCamera.matrix_transponit(nv12, dst, 4, 2, 0);
        assertArrayEquals(new byte[] {5, 1, 6, 2, 7, 3, 8, 4, 10, 11, 12, 13}, dst);
        // For NV12 the U,V pairs move as units: (10,11)(12,13) become (12,13)(10,11).
        AndroidCamera.matrix_transponit(nv12, dst, 4, 2, 1);
        assertArrayEquals(new byte[] {4, 8, 3, 7, 2, 6, 1, 5, 12, 13, 10, 11}, dst);
    }
}
