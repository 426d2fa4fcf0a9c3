/*
 * Keeps an Android service in the foreground, polls a shared stop flag every 30 ms and can
 * re-launch itself through an alarm. onStartCommand treats only startId 1 with flags 0 as a real
 * start: it runs the SettingsActivity setup, starts the timer, creates AClass and the notification
 * channel, then posts the foreground notification. Every other start schedules a new launch 7.3
 * seconds later and stops this instance. A stop comes either from the timer, when
 * V.start_service_code equals V.STOP_service_code, or from stop_my_service, and both end in
 * onDestroy, which tears everything down.
 */
package za.za.core;

import ab.ab.widget.SimpleAppWidget;

import am.am.archive.SettingsActivity;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;

import java.util.Timer;
import java.util.TimerTask;

import net.peltanex.usby2.R;

public class Service_BackForeground extends Service {

    int WIDTH = 1280;
    int HEIGHT = 720;
    Timer main_timer = null;
    /**
     * Created with the service, so it is bound to the main thread's looper; the timer thread posts
     * stopSelf through it.
     */
    final Handler mHandler = new Handler();

    static int err;
    static int Service_notification_ID = 11;
    static int MAX_WAITE_SERVICE = 3000;

    /**
     * Created in when_start_service after the timer has started, and released through
     * zero_all_FINALLY on either stop path.
     */
    AClass aclass;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Finishes the activity registered in MainActivity.me, if any; exceptions are swallowed so the
     * start goes on.
     */
    private void check_finish_MainActivity() {
        try {
            if ((MainActivity.me != null)) {
                MainActivity.me.full_finish(1);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        when_stop_service();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A plain repeated start (startId above 1, flags 0) arrives while this instance already
        // ran its setup; it schedules a new launch and stops instead, and it also skips the
        // MainActivity check.
        if (startId > 1 && flags == 0) {
            service_restart_again();
            return Service.START_NOT_STICKY;
        }
        
        check_finish_MainActivity();

        // Only startId 1 with flags 0 reaches the setup, a first start that is neither a
        // redelivery nor a retry; startId 1 with START_FLAG_RETRY set goes to the restart branch.
        if (!(startId > 1 || flags != 0)) {
            when_start_service();
            Foreground_start();
            
            return Service.START_STICKY;
        } else {
            service_restart_again();
            return Service.START_NOT_STICKY;
        }
    }
    
    private void service_restart_again() {
        try {
            // The alarm fires 7301 ms from now; stopSelf ends this instance first, so onDestroy
            // tears it down before the new launch.
            start_service_by_AlarmManager(this, 7300, null, Service_BackForeground.class, true);
            stopSelf();
        } catch (Exception e) {
        }        
    }

    private void Foreground_start() {
        try { 
            Notification notification = generate_notification();

            if (notification != null) {
                startForeground(Service_notification_ID, notification);
            }
        } catch (Exception e) { }
    }

    private String get_NOTIFICATION_CHANNEL_ID() {
        String NOTIFICATION_CHANNEL_ID = "";
        try { 
            // The channel ID is the app name with each space turned into a hyphen, so "a b c"
            // becomes "a-b-c"; it stays empty if the lookup throws.
            NOTIFICATION_CHANNEL_ID = MU.s(this, R.string.app_name).replaceAll(" ", "-");
        } catch (Exception e) {
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    private Notification generate_notification() {
        Notification notification = null;
        String NOTIFICATION_CHANNEL_ID = get_NOTIFICATION_CHANNEL_ID();

        String title = MU.s(this, R.string.app_name).toUpperCase();
        String notif_text = MU.s(this, R.string.run_background);

        try { 
            Intent notification_Intent = new Intent(this, MainActivity.class);
            // Tapping the notification, or its full-screen intent, opens MainActivity;
            // FLAG_UPDATE_CURRENT reuses the single PendingIntent for request code 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notification_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder notification_builder = new Notification.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentText(notif_text)

                .setColorized(true)

                .setFullScreenIntent(pendingIntent, true)

                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_HIGH)

                .setSmallIcon(R.drawable.onvif_zastavka)
                .setBadgeIconType(Notification.BADGE_ICON_SMALL);

                // The ID must match the channel that setup_Notification_Channel registered, which
                // is why both take it from get_NOTIFICATION_CHANNEL_ID.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification_builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                }

                notification = notification_builder.build();

        } catch (Exception e) {
        }

        return notification;
    }

    private void Foreground_stop() {
        try {
            stopForeground(true);
        } catch (Exception e) {}
    }

    /**
     * Order: release AClass, cancel the timer so work_main_timer cannot run again, drop foreground
     * state, then cancel the notification in case it is still posted. zero_all_FINALLY is reached
     * twice, once directly and once through all_zero_FINALLY.
     */
    private void when_stop_service() {
        try {
            if ((aclass != null)) {
                aclass.zero_all_FINALLY(true);
            }

            do_start_stop_timer(0);

            all_zero_FINALLY();

            Foreground_stop();

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(Service_notification_ID);
            }

            String str_toast = MU.s(this, R.string.stop_background);
            show_message(str_toast);

        } catch (Exception e) {}
    }
    
    private void show_message(String str_toast) {
        try {
            MU.Show_toast(getApplicationContext(), str_toast, Gravity.RIGHT, "S");
        } catch (Exception e) {}
    }

    private void send_Broadcast_to_widget() {
        SimpleAppWidget.send_Broadcast_to_widget(this, SimpleAppWidget.SERVICE_ON);
    }

    /**
     * Runs only on the first normal start. The timer starts before AClass is created, so aclass
     * can still be null when work_main_timer fires; all_zero_FINALLY checks for that. The channel
     * is created here, before Foreground_start posts the notification.
     */
    private void when_start_service() {

        try {

            String str_toast;
            // All steps share one try, so an exception at any step skips the rest: a failure here
            // leaves the timer stopped and aclass null, while Foreground_start still runs
            // afterwards.
            SettingsActivity.read_ini_file(this);
            SettingsActivity.check_empty_pref(this);

            str_toast = MU.s(this, R.string.run_background);

            MU.Show_toast(getApplicationContext(), str_toast, Gravity.RIGHT, "S");
            send_Broadcast_to_widget();

            MU.on_sd_card_permission(this);

            do_start_stop_timer(1);

            aclass = new AClass(this, true);

            setup_Notification_Channel();

        } catch (Exception e) {}

    }

    private void setup_Notification_Channel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// Android 8.0
            try { 

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String NOTIFICATION_CHANNEL_ID = get_NOTIFICATION_CHANNEL_ID();
                // The ID stays fixed for a given app name, while the visible name and description
                // carry the start time in milliseconds.
                String channel_name = get_NOTIFICATION_CHANNEL_ID() + " " + System.currentTimeMillis();
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channel_name, NotificationManager.IMPORTANCE_LOW);

                notificationChannel.setDescription(channel_name);

                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

            } catch (Exception e) {}
        }
    }

    public static int Check_Service_Running(Class cls, Context context) {
        int Service_running = 0;

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if ((manager == null)) {
                return 0;
            }

            // Compares class names, ignoring case, against every service the ActivityManager
            // reports. Returns 1 on the first match, and 0 when none match, the manager is missing
            // or the query throws.
            for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {

                if (cls.getName().equalsIgnoreCase(runningServiceInfo.service.getClassName())) {

                    Service_running = 1;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return Service_running;
    }
    
    private boolean check_service_is_running() {
        return (Check_Service_Running(Service_BackForeground.class, getApplicationContext())) == 1;
    }

    public static boolean start_my_service(Class<?> cls, Context context) {
        boolean ok = false;

        try { 
            Intent intent = new Intent(context, cls);

            // From Android 8.0 a service started this way must call startForeground soon after;
            // Foreground_start does this on a real start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            ok = true;
        } catch (Exception e) {}

        return ok;
    }

    public static void stop_my_service(Class<?> cls, Context context) {
        try { 
            Intent intent = new Intent(context, cls);
            context.stopService(intent);
        } catch (Exception e) {}
    }

    private void work_main_timer() {

        // Runs on the timer thread. Resetting the code to 0 keeps a later tick from acting on the
        // same request again.
        if (V.start_service_code == V.STOP_service_code) {
            V.start_service_code = 0;
            do_start_stop_timer(0);
            all_zero_FINALLY();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            };
            // stopSelf runs on the main thread and leads to onDestroy, where the timer step is a
            // no-op because main_timer is already null.
            mHandler.postDelayed(r, 0);
        }
    }

    private void all_zero_FINALLY() {
        try {
            if ((aclass != null)) {
                aclass.zero_all_FINALLY(true);
            }
        } catch (Exception e) {}
    }

    private void do_start_stop_timer(int mode) {
        try {
            // Mode 1 runs work_main_timer every 30 ms, starting at once. Any other mode cancels
            // the timer and clears the field, and it does nothing when no timer exists.
            if (mode == 1) {
                main_timer = new Timer();

                main_timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        work_main_timer();
                    }
                }, 0L, 30);
            } else {
                if ((main_timer != null)) {
                    main_timer.cancel();
                    main_timer = null;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Schedules cls to start after delay_ms through a one-shot alarm, then runs start_me at once
     * on the calling thread. isService chooses a service or an activity PendingIntent, and every
     * error is swallowed.
     */
    public static void start_service_by_AlarmManager(Context context, int delay_ms, Runnable start_me, Class cls, boolean isService) {

        try {

            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context.getApplicationContext(), cls);

            int alarmId = 0;

            try {
                // The mask keeps bits 1 to 30 of the clock and gives a non-negative even request
                // code; low bits equal to 7 give 6. A new code for each call keeps each
                // PendingIntent separate, so FLAG_CANCEL_CURRENT only replaces an earlier alarm
                // when the codes collide. The mask can also yield 0, which the next check
                // replaces.
                alarmId = (int) (System.currentTimeMillis() & 0x7ffffffeL);
            } catch (Exception e) {
                err = 0;
                alarmId = 1254567;
            }

            if (alarmId <= 0) {
                alarmId = 1254567 + (int) (System.currentTimeMillis() % 29100);
            }

            PendingIntent pendingIntent;

            int flag = PendingIntent.FLAG_CANCEL_CURRENT;

            if (isService) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    pendingIntent = PendingIntent.getService(context, alarmId, intent, flag);
                } else {
                    // When the alarm fires, getForegroundService starts the service through
                    // startForegroundService, as start_my_service does from Android 8.0.
                    pendingIntent = PendingIntent.getForegroundService(context, alarmId, intent, flag);
                }
            } else {
                pendingIntent = PendingIntent.getActivity(context, alarmId, intent, flag);
            }

            long delay_time = System.currentTimeMillis() + 1 + delay_ms;

            if ((mgr != null)) {
                // RTC uses wall-clock time and does not wake a sleeping device, so delivery can
                // wait until the device wakes.
                mgr.set(AlarmManager.RTC, delay_time, pendingIntent);
            }

            if ((start_me != null)) {
                start_me.run();
            }

        } catch (Exception e) {
            err = 0;
        }
    }
}
