/*
 * Opens the exit dialog and drives each outcome. With cameras it offers background mode, which
 * schedules Service_BackForeground through AlarmManager. Finishing runs through the rate dialog
 * and the widget pin offer, and the camera running time is saved. With no cameras it offers Help
 * and finishes at once. The review prompt and the widget offer depend on V.camera_0_duration_sec
 * and V.cn_zapros_create_widget, which each test sets before pressing exit, together with the
 * create_widget preference. The teardown stops only the cameras.
 */
package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ab.ab.widget.SimpleAppWidget;
import am.am.archive.CallDialog;
import am.am.archive.SettingsActivity;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The exit dialog, its background mode, and finishing through the review prompt and the widget offer. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @After
    public void stop() {
        StartApp.stop_cameras();
    }

    static View dialog_view(int id) {
        return CallDialog.me.dialog.findViewById(id);
    }

    @Test
    public void backOpensTheExitDialogWhoseButtonsRunInBackgroundOrFinish() throws Exception {
        StartApp.start_cameras(2, "", "");
        Application app = RuntimeEnvironment.getApplication();
        StartApp.grant_permissions();
        // Pin-widget support lets SimpleAppWidget.check_exists_widget show whether the offer
        // reached the launcher.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        // a device without the Play Store: the in-app review service can't be bound
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        MainActivity a = StartApp.launch();
        // Two running cameras give the dialog its with-camera layout: the background button and
        // the settings icon.
        assertTrue(StartApp.run_until(a, 60000, () -> AClass.amount_ip_cams() == 2 && a.aclass.get_NewCamera(0).running_ffmpeg));

        // the menu's finish item: with a camera, background mode and the settings icon
        shadowOf(a).clickMenuItem(R.id.action_finish_app);
        StartApp.run(a, 200, true);
        assertEquals(a.getString(R.string.exit), ((TextView) dialog_view(R.id.top_title)).getText().toString());
        assertEquals(a.getString(R.string.run_background), ((TextView) dialog_view(R.id.id_green)).getText().toString());
        assertEquals(View.VISIBLE, dialog_view(R.id.image_setup).getVisibility());
        dialog_view(R.id.id_green).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        // The result is not checked here; the assertNotNull below gives the failure message.
        StartApp.run_until(a, 5000, () -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("background mode schedules the service", alarm);
        // The alarm's PendingIntent must target the background service.
        assertEquals(Service_BackForeground.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertFalse(a.isFinishing());

        // back, then finish: the review prompt (the rate dialog where Play's review fails), the widget offer, the end
        // (the running time is saved in whole seconds, so camera 0 first runs past its first second)
        assertTrue(StartApp.run_until(a, 10000, () -> a.aclass.get_NewCamera(0).tick_start_camera > 0
                && System.currentTimeMillis() - a.aclass.get_NewCamera(0).tick_start_camera > 1500));
        // Setting the duration to the threshold and the widget count to 0 makes this exit show
        // both the rate dialog and the widget offer.
        V.camera_0_duration_sec = V.MIN_camera_0_duration_sec_TO_SHOW_RATE;
        V.cn_zapros_create_widget = 0;
        a.onBackPressed();
        StartApp.run(a, 200, true);
        // The positive button starts the exit that leads to the rate dialog.
        dialog_view(R.id.id_b_positive).performClick();
        assertTrue("the rate dialog", StartApp.run_until(a, 10000, () ->
                a.getString(R.string.Rate_Us).contentEquals(((TextView) dialog_view(R.id.top_title)).getText())));
        assertFalse(a.isFinishing());
        dialog_view(R.id.id_b_positive).performClick(); // opens the market page; the exit goes on once
        assertTrue(StartApp.run_until(a, 10000, a::isFinishing));
        StartApp.run(a, 1000, true);
        // a later layout pass of the finishing screen finds the pager told that two pages went
        a.findViewById(R.id.pager).requestLayout();
        StartApp.run(a, 200, true);
        // The offer has run once, and the counter reads 1 both in memory and in the preferences.
        assertEquals(1, V.cn_zapros_create_widget);
        assertEquals(1, SettingsActivity.Read_int(null, a.getString(R.string.create_widget), 0));
        assertTrue("the launcher was asked to pin the widget", SimpleAppWidget.check_exists_widget(a));
        // The saved time exceeds the threshold only because camera 0 ran past its first second, as
        // waited for above.
        assertTrue("the camera time is saved", SettingsActivity.Read_int(null, a.getString(R.string.camera_0_duration), 0)
                > V.MIN_camera_0_duration_sec_TO_SHOW_RATE);
    }

    @Test
    public void withoutCamerasTheDialogOffersHelpAndAThirdExitMakesNoWidgetOffer() throws Exception {
        StartApp.start_cameras(0, "", "");
        Application app = RuntimeEnvironment.getApplication();
        StartApp.grant_permissions();
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        MainActivity a = StartApp.launch();
        // Waiting until the probe round has finished ensures the dialog sees zero cameras.
        assertTrue(StartApp.run_until(a, 30000, () -> a.aclass != null && AClass.Onvif_probe_finished()));
        // Count 2 is set both in the preferences and in memory, so this exit makes no widget
        // offer.
        SettingsActivity.Save_int_pref(null, a.getString(R.string.create_widget), 2);
        V.cn_zapros_create_widget = 2;
        // A zero duration stays below the rate threshold, so no review prompt appears.
        V.camera_0_duration_sec = 0;

        a.onBackPressed();
        StartApp.run(a, 200, true);
        assertEquals(a.getString(R.string.exit2), ((TextView) dialog_view(R.id.top_title)).getText().toString());
        assertEquals(a.getString(R.string.Help), ((TextView) dialog_view(R.id.id_green)).getText().toString());
        // Without cameras the settings icon is hidden.
        assertTrue(dialog_view(R.id.image_setup).getVisibility() != View.VISIBLE);
        dialog_view(R.id.id_b_positive).performClick();
        assertTrue("no review prompt yet: finished at once", StartApp.run_until(a, 5000, a::isFinishing));
        // The counter is unchanged because no offer was made.
        assertEquals(2, V.cn_zapros_create_widget);
        assertFalse("no widget offer", SimpleAppWidget.check_exists_widget(a));
    }
}
