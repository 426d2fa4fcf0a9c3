/*
 * Drives the settings screen's "create widget" preference under Robolectric through three cases:
 * pinning unsupported, pinning supported and confirmed, and a widget already placed. The first and
 * last cases are checked through the message CallDialog shows. A confirmed request must leave
 * exactly one SimpleAppWidget id, and that widget's view is then checked after service on and off
 * broadcasts. Each step idles the main looper so dialogs and broadcasts are handled before
 * asserting.
 */
package ab.ab.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import am.am.archive.CallDialog;
import am.am.archive.SettingsActivity;

import net.peltanex.usby2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** "Create widget" in the settings, and the widget redrawn on its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Reads the message text of the dialog CallDialog.me holds; callers trim it before comparing.
     */
    static String comment() {
        return ((TextView) CallDialog.me.dialog.findViewById(R.id.my_comment)).getText().toString();
    }

    @Test
    public void createWidgetAsksTheLauncherToPinItAndTheWidgetHidesTheServiceButtonWhileItRuns() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager launcher = shadowOf(manager);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference create = s.findPreference(s.getString(R.string.create_widget));

        create.getOnPreferenceClickListener().onPreferenceClick(create);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.widget_not_supported), comment().trim());

        // Only after this flag does the shadow manager accept pin requests, so the earlier click
        // must give the not-supported message.
        launcher.setRequestPinAppWidgetSupported(true);
        create.getOnPreferenceClickListener().onPreferenceClick(create);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the dialog's positive button confirms the request, after which the test expects
        // one pinned widget.
        CallDialog.me.dialog.findViewById(R.id.id_b_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int[] ids = manager.getAppWidgetIds(new ComponentName(app, SimpleAppWidget.class));
        assertEquals("pinned", 1, ids.length);

        create.getOnPreferenceClickListener().onPreferenceClick(create);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.widget_exists), comment().trim());

        SimpleAppWidget.send_Broadcast_to_widget(app, SimpleAppWidget.SERVICE_ON);
        shadowOf(Looper.getMainLooper()).idle();
        // The SERVICE_ON broadcast must hide the widget's service button; SERVICE_OFF below must
        // show it again.
        assertEquals(View.INVISIBLE, launcher.getViewFor(ids[0]).findViewById(R.id.id_service).getVisibility());
        SimpleAppWidget.send_Broadcast_to_widget(app, SimpleAppWidget.SERVICE_OFF);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, launcher.getViewFor(ids[0]).findViewById(R.id.id_service).getVisibility());
    }
}
