package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, with and without the permissions, and the page shown with no camera. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stop() {
        StartApp.stop_cameras();
    }

    @Test
    public void grantedStartReachesThePagerAndShowsNotFoundWithItsButtons() throws Exception {
        StartApp.start_cameras(0, "", "");
        StartApp.grant_permissions();
        MainActivity a = StartApp.launch();
        assertNull("no splash when storage is granted", a.findViewById(R.id.im_zastavka));
        assertTrue(StartApp.run_until(a, 15000, () -> a.findViewById(R.id.pager) != null
                && a.getString(R.string.onvif_not_found).contentEquals(label(a))));
        PlaceholderFragment.My_camera_texture t = PlaceholderFragment.my_cam_texture.get(0);
        assertEquals(View.VISIBLE, t.id_b_YES.getVisibility());
        assertEquals(View.VISIBLE, t.id_b_password.getVisibility());
        assertEquals(View.VISIBLE, t.id_b_cancel.getVisibility());
        assertEquals(0, AClass.amount_ip_cams());
    }

    @Test
    public void refusedPermissionsShowTheSplashThenStillStart() throws Exception {
        StartApp.start_cameras(0, "", "");
        MainActivity a = StartApp.launch();
        assertNotNull(a.findViewById(R.id.im_zastavka));
        // At most 150 rounds of 100 ms, about 15 s, each answering a pending permission request
        // with a refusal.
        for (int i = 0; i < 150 && a.findViewById(R.id.pager) == null; i++) StartApp.run(a, 100, false);
        assertNotNull("the pager comes after the refusals", a.findViewById(R.id.pager));
        assertTrue(StartApp.run_until(a, 5000, () -> a.getString(R.string.Searching_for_ONVIF).contentEquals(label(a))
                || a.getString(R.string.onvif_not_found).contentEquals(label(a))));
    }

    static CharSequence label(MainActivity a) {
        // Empty until the first page exists, so the wait conditions can poll before the pager is
        // built.
        if (PlaceholderFragment.my_cam_texture == null || PlaceholderFragment.my_cam_texture.isEmpty()) return "";
        TextView l = PlaceholderFragment.my_cam_texture.get(0).section_label;
        return l == null ? "" : l.getText();
    }
}
