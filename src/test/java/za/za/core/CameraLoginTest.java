package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.view.View;
import android.widget.EditText;

import am.am.archive.CallDialog;
import am.am.archive.SettingsActivity;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.camera.StandInCamera;

/** Camera login through the password dialog and the Prefer_Dialog_Username screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraLoginTest {

    @After
    public void stop() {
        // The controller is still null when a test fails before launch; the cameras are stopped
        // either way, so the next test starts without any.
        if (StartApp.controller != null) StartApp.controller.pause().stop().destroy();
        StartApp.stop_cameras();
    }

    @Test
    public void refusedCameraOffersThePasswordAndTheSavedLoginBringsItsPage() throws Exception {
        StartApp.start_cameras(1, "admin", "secret");
        StandInCamera sn1 = StartApp.cameras.get(0);
        MainActivity a = StartApp.launch();
        assertTrue(StartApp.run_until(a, 60000, () -> sn1.calls.contains("GetServices refused")
                && a.getString(R.string.onvif_not_found).contentEquals(StartTest.label(a))));
        // A refused camera is not counted among the IP cameras.
        assertEquals(0, AClass.amount_ip_cams());
        PlaceholderFragment.My_camera_texture t = PlaceholderFragment.my_cam_texture.get(0);
        assertEquals(View.VISIBLE, t.id_b_password.getVisibility());

        // The page's password button: the dialog saves a wrong login and restarts discovery.
        t.id_b_password.performClick();
        StartApp.run(a, 300, true);
        // The short run lets the looper show the dialog, which CallDialog.me then refers to.
        CallDialog d = CallDialog.me;
        ((EditText) d.dialog.findViewById(R.id.id_edit0)).setText("admin");
        ((EditText) d.dialog.findViewById(R.id.id_edit1)).setText("wrong");
        // The call log is cleared so the wait below can only match a refusal from the discovery
        // restarted by this save, not one left from the first round.
        sn1.calls.clear();
        d.dialog.findViewById(R.id.id_b_positive).performClick();
        StartApp.run(a, 300, true);
        assertEquals("admin", V.Username);
        assertEquals("wrong", SettingsActivity.pref.getString(a.getString(R.string.camera_password), null));
        assertTrue(StartApp.run_until(a, 20000, () -> sn1.calls.contains("GetServices refused")));
        assertTrue(StartApp.run_until(a, 20000, () -> AClass.counter_all_probes > 0
                && a.getString(R.string.onvif_not_found).contentEquals(StartTest.label(a))));
        assertEquals(0, AClass.amount_ip_cams());

        // The Prefer_Dialog_Username screen saves the right password; the next round finds the camera.
        ActivityController<Prefer_Dialog_Username> screen = Robolectric.buildActivity(Prefer_Dialog_Username.class).setup();
        Preference p = screen.get().findPreference(a.getString(R.string.camera_password));
        // The listener is called directly with the value a user would type; true means the
        // preference takes it.
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, "secret"));
        screen.pause().stop().destroy();
        assertEquals("admin", V.Username);
        assertEquals("secret", V.Password);
        // The wait gives the next round the same 60 s as the first discovery; it ends when the
        // camera is counted and its page reaches ok_draw_frame 1.
        assertTrue(StartApp.run_until(a, 60000, () -> AClass.amount_ip_cams() == 1 && a.aclass.get_NewCamera(0).ok_draw_frame == 1));
        assertEquals("SN-1", a.aclass.get_NewCamera(0).serial);
    }
}
