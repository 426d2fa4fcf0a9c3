/*
 * Tests the background service and boot autostart under Robolectric. The service must run in the
 * foreground, tell the widget it is on, and find and stream a camera with no activity. It must
 * stop when MainActivity finds it running, and a repeated start must stop at once after scheduling
 * an alarm. A boot broadcast schedules MainActivity only when the autostart preference is on, and
 * that activity then just starts the service. idle_until drives the main looper while background
 * threads run, and cameras are stopped after each test.
 */
package za.za.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import ab.ab.widget.SimpleAppWidget;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The background service and the boot autostart. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Stops the cameras after each test so static camera state does not reach the next test.
     */
    @After
    public void stop() {
        StartApp.stop_cameras();
    }

    /**
     * Each round advances the main looper by 50 ms and sleeps 50 ms of wall time, so both looper
     * work and background threads move on. It loops until done holds or ms of wall time pass, then
     * returns done's final value.
     */
    static boolean idle_until(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + ms * 1000000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /**
     * Alarms scheduled so far on Robolectric's AlarmManager; the test clears this list to check
     * only alarms scheduled afterwards.
     */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void serviceRunsTheCamerasWithoutAScreenAndStopsWhenTheAppStarts() throws Exception {
        StartApp.start_cameras(1, "", "");
        Application app = RuntimeEnvironment.getApplication();
        StartApp.grant_permissions();
        // Start id 1 is the first start; the later service built with start id 2 acts as the
        // repeated start.
        ServiceController<Service_BackForeground> sc = Robolectric.buildService(Service_BackForeground.class).create().startCommand(0, 1);
        Service_BackForeground s = sc.get();

        // The service must call startForeground with a notification whose channel exists in the
        // NotificationManager.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull("in the foreground with its notification", n);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("in its channel", nm.getNotificationChannel(n.getChannelId()));
        // The first broadcast sent tells the widget that the service is on.
        Intent toWidget = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(SimpleAppWidget.MY_UPDATE_WIDGET, toWidget.getAction());
        assertEquals(SimpleAppWidget.SERVICE_ON, toWidget.getStringExtra(SimpleAppWidget.EXTRA_KEY));
        // Waits up to 60 s for discovery to add a camera and for that camera's running_ffmpeg to
        // be set, with no activity on screen.
        assertTrue("discovery found the camera and it streams", idle_until(60000, () -> AClass.amount_ip_cams() > 0
                && s.aclass.get_NewCamera(0).running_ffmpeg));

        // MainActivity starts: it finds the service running, sets the stop code and stops it
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // Robolectric's ActivityManager lists the service as running only once this list is set,
        // so MainActivity can find it.
        info.service = new ComponentName(app, Service_BackForeground.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        StartApp.launch();
        // The service must stop itself and leave no cameras.
        assertTrue(idle_until(5000, () -> shadowOf(s).isStoppedBySelf()));
        assertEquals(0, AClass.amount_ip_cams());
        // After destroy, the foreground state has ended and no notification remains.
        sc.destroy();
        assertTrue(shadowOf(s).isForegroundStopped());
        assertEquals(0, shadowOf(nm).size());

        // a repeated start schedules a new one and stops
        alarms(app).clear();
        // A start with id 2 must stop itself at once and leave an alarm whose saved intent names
        // the service class.
        ServiceController<Service_BackForeground> again = Robolectric.buildService(Service_BackForeground.class).create().startCommand(0, 2);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        assertEquals(Service_BackForeground.class.getName(), shadowOf(alarms(app).get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootWithAutostartSchedulesTheAppThatStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With the autostart preference unset, boot schedules no alarm.
        new BootReceiverClass().onReceive(app, boot);
        assertTrue("autostart off: nothing", alarms(app).isEmpty());

        // With pref_title_service true, boot schedules an alarm whose PendingIntent starts
        // MainActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_title_service), true).commit();
        new BootReceiverClass().onReceive(app, boot);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(app).get(0);
        assertTrue(shadowOf(alarm.operation).isActivity());
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());

        // the alarm fires: MainActivity, with the background code, only starts the service
        Robolectric.buildActivity(MainActivity.class, start).create();
        // Creating MainActivity from that intent must start Service_BackForeground and leave
        // start_service_code at 0.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Service_BackForeground.class.getName(), service.getComponent().getClassName());
        assertEquals(0, V.start_service_code);
    }
}
