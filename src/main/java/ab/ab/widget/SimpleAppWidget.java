/*
 * Home-screen widget provider with three click targets. id_fullscreen opens MainActivity, im_setup
 * and tvWidget open AppWebView, and id_service starts Service_BackForeground. Other code calls
 * send_Broadcast_to_widget with SERVICE_ON or another extra. onReceive then redraws every placed
 * instance and hides the service button only for SERVICE_ON. The static helpers report whether an
 * instance is placed, ask the launcher to pin one, and check or request the draw-over-apps
 * permission.
 */
package ab.ab.widget;

import am.am.archive.AppWebView;
import am.am.archive.SettingsActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import net.peltanex.usby2.R;

import za.za.core.MU;
import za.za.core.MainActivity;
import za.za.core.Service_BackForeground;

public class SimpleAppWidget extends AppWidgetProvider {

    /**
     * Custom broadcast action; only with this action is EXTRA_KEY read in onReceive.
     */
    public static final String MY_UPDATE_WIDGET = "MY_UPDATE_WIDGET";
    public static final String SERVICE_ON = "SERVICE_ON";
    public static final String SERVICE_OFF = "SERVICE_OFF";
    public static final String START_SERVICE_MANUALLY = "START_SERVICE_MANUALLY";
    public static final String EXTRA_KEY = "EXTRA_KEY";
    /**
     * Request code passed to startActivityForResult when opening the overlay permission screen.
     */
    public static final int REQUEST_OVERLAY_PERMISSIONS     = 1010;
    /**
     * Return codes of create_widget_IfCan, which returns 0 in every other case.
     */
    public static final int WIDGET_EXISTS             = 1;
    public static final int WIDGET_NOT_SUPPORTED      = 2;


    /**
     * Rebuilt by prep_service_mPendingIntent on every widget redraw, which also sets manager.
     */
    private PendingIntent mPendingIntent;
    AlarmManager manager ;

    /**
     * Passes a null extra, so redraws from here always show the service button.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, null /* extra_key */);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context,Intent intent) {
        // The base class dispatches the standard widget broadcasts, so an update broadcast redraws
        // once through onUpdate. The loop below then redraws again, this time with a null extra.
        super.onReceive(context, intent);
        String v_action = null;
        String extra_key = null;
        try {
            if (intent != null) {
                v_action = intent.getAction();
                if (MY_UPDATE_WIDGET.equalsIgnoreCase(v_action)) {
                    extra_key = intent.getStringExtra(EXTRA_KEY);
                }
            }
        } catch (Exception ex) {
        }
        // Built from getClass() so the instance lookup matches whatever provider class received
        // the broadcast.
        ComponentName watchWidget = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);

        for (int appWidgetId : appWidgetIds) {
            my_updateWidget(context, appWidgetManager, appWidgetId, extra_key);
        }
    }

    private void my_updateWidget(Context context,AppWidgetManager widgetManager,int appWidgetId, String extra_key) {
        updateAppWidget(context, widgetManager, appWidgetId, extra_key);
    }

    /**
     * Builds fresh RemoteViews each time, so every click target and visibility is set again on
     * each redraw. status_on is true only for an extra equal to SERVICE_ON, ignoring case. A null
     * extra, SERVICE_OFF or any other value shows the button.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId, String extra_key) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.simple_app_widget);
        boolean status_on = false;
        if (extra_key != null) {
            status_on =  extra_key.equalsIgnoreCase(SERVICE_ON);
            extra_key.equalsIgnoreCase(START_SERVICE_MANUALLY);
        }
        int ivisible = View.INVISIBLE;
        PendingIntent pendingIntent;
        Intent configIntent = new Intent(context, MainActivity.class);
        // Both activity PendingIntents use request code 0, and they stay distinct because their
        // intents target different classes.
        pendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
        views.setOnClickPendingIntent(R.id.id_fullscreen, pendingIntent);

        Intent setupIntent = new Intent(context, AppWebView.class);
        pendingIntent = PendingIntent.getActivity(context, 0, setupIntent, 0);
        views.setOnClickPendingIntent(R.id.im_setup, pendingIntent);
        views.setOnClickPendingIntent(R.id.tvWidget, pendingIntent);
        prep_service_mPendingIntent(context);
        views.setOnClickPendingIntent(R.id.id_service, mPendingIntent);
        // the service button is hidden while the service is running
        if (status_on) {
            ivisible = View.INVISIBLE;
        } else {
            ivisible = View.VISIBLE;
        }

        try {
            int color = Color.BLACK;
            views.setTextColor(R.id.id_fullscreen, color);
            views.setViewVisibility(R.id.id_service, ivisible);

        } catch (Exception ex) {
        }
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Masking with 0x7ffffffe keeps the low 31 bits and clears bit 0, giving a non-negative even
     * request code. For example, millis ending in 5 gives 4. Only a zero result takes the
     * fallback, which yields 1..29100. From Android O the service is started as a foreground
     * service, which must then call startForeground.
     */
    private void prep_service_mPendingIntent(Context context) {
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Service_BackForeground.class);
        int rand_num = 0;
        try {
            rand_num = (int) (System.currentTimeMillis() & 0x7ffffffeL);
        } catch (Exception ex) {
        }
        if (rand_num <= 0) {
            rand_num = (int) ((System.currentTimeMillis() % 29100L) + 1L);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mPendingIntent = PendingIntent.getService(context, rand_num, intent, 0);
        } else {
            mPendingIntent = PendingIntent.getForegroundService(context, rand_num, intent, 0);
        }
    }

    /**
     * True only when at least one instance of this provider is placed; any exception yields false.
     */
    public static boolean check_exists_widget(Context context) {
        boolean ret_val = false;
        try {
            ComponentName watchWidget = new ComponentName(context, SimpleAppWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager != null) {
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(watchWidget);
                if (appWidgetIds != null) {
                    if (appWidgetIds.length > 0) {
                        ret_val = true;
                    }
                }
            }
        } catch(Exception ex) {

        }
        return ret_val;
    }

    /**
     * Returns true for a null activity, below Android R, or on an exception. Only from Android R
     * on does the result reflect the actual overlay permission.
     */
    public static boolean exists_permission_DrawOverlays(Activity activity) {
        boolean ret_val = true;
        if (activity == null) {
            return ret_val;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ret_val = Settings.canDrawOverlays(activity.getApplicationContext());
            }
        } catch (Exception ex) {
            ret_val = true;
        }
        return ret_val;
    }

    /**
     * Returns WIDGET_EXISTS when an instance is already placed, and WIDGET_NOT_SUPPORTED below
     * Android O or when the launcher cannot pin. Otherwise it returns 0 once the pin request is
     * issued or handed off; an exception also leaves 0. With a null handler the pin request runs
     * immediately. Otherwise the runnable is passed to SettingsActivity.show_info together with
     * the create_widget message.
     */
    public static int create_widget_IfCan(final Context context, Handler handler) {
        int ret_val = 0;
        try {
            if (check_exists_widget(context)) {
                ret_val = WIDGET_EXISTS;
                return ret_val;
            }
            AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
            final ComponentName myProvider = new ComponentName(context, SimpleAppWidget.class);

            boolean isRequestPinAppWidgetSupported = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (appWidgetManager != null) {
                    isRequestPinAppWidgetSupported = appWidgetManager.isRequestPinAppWidgetSupported();
                }
            }
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isRequestPinAppWidgetSupported)) {
                ret_val = WIDGET_NOT_SUPPORTED;
                return ret_val;
            }
            final AppWidgetManager finalAppWidgetManager = appWidgetManager;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Intent pinnedWidgetCallbackIntent = new Intent();
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                    // calls.
                    final PendingIntent successPendingIntent = PendingIntent.getBroadcast(
                            context, 0, pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        finalAppWidgetManager.requestPinAppWidget(myProvider, null, successPendingIntent);
                    }
                }
            };
            if (handler == null) {
                runnable.run();
            } else {
                SettingsActivity.show_info(context, MU.s(context, R.string.create_widget),
                        handler ,
                        runnable,//run
                        null, //st
                        null, //bad_runn
                        -1/*videomask*/);
            }
        } catch (Exception ex) {

        }
        return  ret_val;

    }


    /**
     * Targets this provider explicitly, so onReceive runs for every placed instance. A null extra
     * is omitted, so the service button is redrawn visible.
     */
    public static void send_Broadcast_to_widget(Context context, String extra) {
        try {
            Intent intent = new Intent(context, SimpleAppWidget.class);
            intent.setAction(MY_UPDATE_WIDGET);
            if (extra != null) {
                intent.putExtra(EXTRA_KEY, extra);
            }
            context.sendBroadcast(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * When the permission is missing, opens the system overlay settings screen for this package.
     * The outcome arrives in the activity's onActivityResult under REQUEST_OVERLAY_PERMISSIONS.
     */
    public static void check_canDrawOverlays(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            boolean canDrawOverlays = Settings.canDrawOverlays(activity.getApplicationContext());
            if (!canDrawOverlays) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSIONS);
            }
        } catch (Exception ex) {

        }
    }
    /**
     * Shows the toast through the application context rather than the context it was given.
     */
    private  void show_mess(Context context, String mess) {
        Context main_activity_inner = context.getApplicationContext();
        MU.Show_toast(main_activity_inner, mess, Toast.LENGTH_SHORT, "S");
    }
}
