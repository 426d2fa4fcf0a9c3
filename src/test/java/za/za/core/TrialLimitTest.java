package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trial limit stays in force; a class of its own, since state 99 marks the statics. */
@RunWith(RobolectricTestRunner.class)
public class TrialLimitTest {

    @After
    public void stop() {
        if (StartApp.controller != null) StartApp.controller.pause().stop().destroy();
        StartApp.stop_cameras();
    }

    @Test
    public void pastTheStoredTrialTimeTheCameraGoesToState99ShowsBuyAndRecordsNothing() throws Exception {
        CameraPageTest.hostEncoders();
        Application app = RuntimeEnvironment.getApplication();
        // Stored by earlier starts: camera 0 has run past its trial time.
        int stored = (int) V.ALARM_PASSED_SECONDS_0_CAMERA_FR + 1;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.camera_0_duration), stored)
                .putInt(app.getString(R.string.status_empty_prefs), 0).commit();
        V.Max_duration_when_no_motion_sec = 1;
        StartApp.start_cameras(1, "", "");
        MainActivity a = StartApp.launch();
        // State 99 is posted to the page (its buy button) and to the controls (V.now_unlegal_camera).
        boolean ok = StartApp.run_until(a, 60000, () -> CameraPageTest.cam(a, 0) != null && !CameraPageTest.cam(a, 0).it_leg() && V.now_unlegal_camera);
        NewCamera c = CameraPageTest.cam(a, 0);
        assertTrue(StartApp.describe(a), ok);
        assertFalse(c.it_leg());
        PlaceholderFragment.My_camera_texture t = CameraPageTest.page(0);
        assertTrue(CameraPageTest.visible(t.button_positive));
        assertFalse(CameraPageTest.visible(t.im_photo));
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals(ApBuy.class.getName(), buy.getComponent().getClassName());

        // Motion goes on, but nothing is recorded any more.
        assertTrue(StartApp.run_until(a, 5000, () -> !c.now_writing && !c.mainEncoder.MP4_writing_now));
        File dir = CameraPageTest.folder(a, 0);
        int films = CameraPageTest.files(dir, ".mp4").size();
        StartApp.run(a, 2000, true);
        assertFalse(c.now_writing);
        assertEquals(films, CameraPageTest.files(dir, ".mp4").size());
        // The running time is stored for the next start.
        StartApp.controller.pause().stop().destroy();
        StartApp.controller = null;
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.camera_0_duration), 0) > stored);
    }
}
