package za.za.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.peltanex.usby2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.camera.StandInCamera;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows. Run it with
 * {@code mvn -B test -Dtest=StartApp -Dstart.cameras=1 -Dstart.seconds=20}. It does the host's part
 * only: it answers the permission requests as a user granting them would, points discovery at the
 * stand-in cameras on 127.0.0.1, and lets the main looper run. Tests use its helpers too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static List<StandInCamera> cameras = new ArrayList<>();
    public static ActivityController<MainActivity> controller;

    /** Starts n stand-in cameras (serials SN-1..SN-n) and points discovery at them. */
    public static void start_cameras(int n, String user, String password) throws Exception {
        StringBuilder ports = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            StandInCamera cam = new StandInCamera("SN-" + i, user, password);
            cam.start();
            cameras.add(cam);
            ports.append(i > 1 ? "," : "").append(cam.getDiscoveryPort());
        }
        System.setProperty("onvif.discovery.host", "127.0.0.1");
        if (n > 0) System.setProperty("onvif.discovery.port", ports.toString());
        else System.clearProperty("onvif.discovery.port");
    }

    public static void stop_cameras() {
        for (StandInCamera cam : cameras) cam.stop();
        cameras.clear();
    }

    /** What a user answering the app's start requests with "allow" leaves behind. */
    public static void grant_permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    public static MainActivity launch() {
        // Frames come at the pace of the looper's clock, which run() moves with real time.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Lets the main looper and the app's threads run for ms, granting (or refusing) permissions. */
    public static void run(Activity activity, long ms, boolean grant) throws InterruptedException {
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end) {
            ShadowActivity.IntentForResult req = shadowOf(activity).peekNextStartedActivityForResult();
            if (req != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(req.intent.getAction())) {
                shadowOf(activity).getNextStartedActivityForResult();
                String[] names = req.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
                int[] result = new int[names.length];
                java.util.Arrays.fill(result, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", result));
            }
            give_surfaces();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** What a device's renderer does: a laid-out TextureView gets its SurfaceTexture. */
    static void give_surfaces() {
        if (PlaceholderFragment.my_cam_texture == null) return;
        for (PlaceholderFragment.My_camera_texture t : new ArrayList<>(PlaceholderFragment.my_cam_texture)) {
            TextureView tv = t.texture_view;
            if (t.surfaceTexture == null && tv != null && tv.isAttachedToWindow() && tv.getWidth() > 0
                    && tv.getSurfaceTextureListener() != null) {
                tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), tv.getWidth(), tv.getHeight());
            }
        }
    }

    /** Runs until the condition holds or ms pass; returns whether it held. */
    public static boolean run_until(Activity activity, long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end) {
            if (done.getAsBoolean()) return true;
            run(activity, 100, true);
        }
        return done.getAsBoolean();
    }

    /** Live java.util.Timer threads. */
    public static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    /** The page count, each page's title and label, its state and its visible controls. */
    public static String describe(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        ViewPager pager = a.findViewById(R.id.pager);
        if (pager == null || pager.getAdapter() == null) return "no pager (splash shown)\n";
        int count = pager.getAdapter().getCount();
        sb.append("pages: ").append(count).append('\n');
        for (int i = 0; i < count; i++) {
            sb.append("page ").append(i).append(": \"").append(pager.getAdapter().getPageTitle(i)).append('"');
            NewCamera cam = a.aclass != null ? a.aclass.get_NewCamera(i) : null;
            if (cam != null) sb.append(" state ").append(cam.ok_draw_frame);
            if (PlaceholderFragment.my_cam_texture != null && i < PlaceholderFragment.my_cam_texture.size()) {
                PlaceholderFragment.My_camera_texture t = PlaceholderFragment.my_cam_texture.get(i);
                if (t.section_label != null) sb.append(" label \"").append(t.section_label.getText()).append('"');
                if (t.my_camera_view_layout != null) {
                    sb.append("\n  visible:");
                    visible(t.my_camera_view_layout.getRootView(), sb);
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static void visible(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() != View.NO_ID && !(v instanceof ViewGroup)) {
            try {
                sb.append(' ').append(v.getResources().getResourceEntryName(v.getId()));
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("[").append(((TextView) v).getText()).append("]");
            } catch (Exception e) {
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visible(g.getChildAt(i), sb);
        }
    }

    @Test
    public void start() throws Exception {
        start_cameras(Integer.getInteger("start.cameras", 1), "", "");
        try {
            MainActivity a = launch();
            run(a, 1000L * Integer.getInteger("start.seconds", 20), true);
            System.out.println(describe(a));
        } finally {
            stop_cameras();
        }
    }
}
