/*
 * Finds ONVIF cameras on the local network and turns each into a running NewCamera, and also
 * starts cameras that are reached only by RTSP address. Discovery results go through a chain of
 * asynchronous OnvifManager callbacks: services, then device information, then media profiles and
 * their stream URIs. A count of devices still being set up decides when collect_cur_devices runs
 * on the handler. Each collect round merges its devices into real_devices, may restart all cameras
 * through postmes, and schedules the next discovery. Static state (me, real_devices,
 * counter_all_probes, the IP address lists) is shared with other screens and survives between
 * instances. zero_all_FINALLY stops the rounds and can keep a snapshot that the next instance uses
 * in place of one discovery.
 */
package za.za.core;

import ab.aa.ptz.MyPTZ;

import am.am.archive.Alarmer;
import am.am.archive.CallDialog;
import am.am.archive.MyFilesApp;
import am.am.archive.PlayApp;
import am.am.archive.SettingsActivity;
import am.am.cloud.BigSardine;
import am.am.cloud.MyCloud;
import am.am.network.NetworkFinder;

import android.content.Context;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Size;
import android.view.Gravity;

import be.jalrovan.onvif.DiscoveryManager;
import be.jalrovan.onvif.DiscoveryMode;
import be.jalrovan.onvif.OnvifManager;
import be.jalrovan.onvif.listeners.DiscoveryListener;
import be.jalrovan.onvif.listeners.OnvifDeviceInformationListener;
import be.jalrovan.onvif.listeners.OnvifMediaProfilesListener;
import be.jalrovan.onvif.listeners.OnvifMediaStreamURIListener;
import be.jalrovan.onvif.listeners.OnvifPtzListener;
import be.jalrovan.onvif.listeners.OnvifServicesListener;
import be.jalrovan.onvif.models.Device;
import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.models.OnvifDeviceInformation;
import be.jalrovan.onvif.models.OnvifMediaProfile;
import be.jalrovan.onvif.models.OnvifPTZInformation;
import be.jalrovan.onvif.models.OnvifServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.zenlalix.androidcamera.AndroidCamera;
import net.zenlalix.androidcamera.DtcClass;
import net.zenlalix.encoder.Logs;
import net.zenlalix.encoder.Media_VideoBuf_Encoder;
import net.peltanex.usby2.R;

/**
 * Holds discovery state, the camera list and the UI message dispatcher. The constructor registers
 * the instance in the static me, so static helpers reach the most recently built instance until
 * zero_all_FINALLY clears it.
 */
public class AClass {

    /**
     * Set by the constructor and cleared to null by zero_all_FINALLY. While it is null,
     * exec_task_of_ip_finder and amount_ip_cams do nothing, and update_my_cloud_for_all_cameras
     * returns at once.
     */
    public static AClass me = null;
    /**
     * Devices of the discovery round in progress. start_onvif replaces this list with a new one,
     * so callbacks from an earlier round no longer count toward the new round.
     */
    List<OnvifDevice> cur_devices = new ArrayList<>();
    /**
     * Devices accepted by the last collect round that restarted cameras. Start_all_cameras builds
     * one camera per entry, and the serial check in get_full_device_information compares against
     * it.
     */
    public static List<OnvifDevice> real_devices = new ArrayList<>();
    /**
     * IP addresses taken from the first stream URI of each started ONVIF camera.
     * Remove_onvif_ip_addr_from_all_ip_list and the smart connect chain use it so that these hosts
     * are not probed again as RTSP-only cameras.
     */
    public static List<String>  ip_addrs_onvif = new ArrayList<>();
    /**
     * Snapshot taken by save_real_devices. When it is non-null, start_onvif uses it for one round
     * in place of network discovery.
     */
    public static List<OnvifDevice> old_real_devices = null;
    /**
     * Addresses found by NetworkFinder. Null means no scan has run yet, and exec_task_of_ip_finder
     * starts a scan only in that state.
     */
    public static List<String> all_ip_addr_list = null;

    /**
     * Running cameras, with the index used as the page position. The start paths stop adding
     * cameras once the list holds 15.
     */
    public List<NewCamera> all_cams_list = new ArrayList<NewCamera>();
    /**
     * Page last shown by set_page, which is read by itActivePage.
     */
    public static int cur_position = 0;
    /**
     * Devices of the current round still waiting for their stream URIs. onDevicesFound sets it to
     * the discovery count. It drops by one for each skipped duplicate host and for each device
     * whose streams are finished, and collect runs early when it reaches zero.
     */
    public int cn_all_devices_to_setup = 0;
    /**
     * Time start_onvif began the round. collect_cur_devices subtracts it from now so that rounds
     * start one period apart, whatever the time each round took.
     */
    long start_tick_DevicesFound = 0;
    static String s_err, s_err2;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * this object. Every collect, restart and screen message runs there, one at a time.
     */
    final Handler mHandler = new Handler();
    Context mcontext = null;
    AClassUtils aclassUtils;
    /**
     * True when a camera service owns this object. Several messages then skip dialogs, toasts or
     * film-list updates meant for the activity.
     */
    boolean use_CameraService = false;
    /**
     * Once set by zero_all_FINALLY, start_onvif, collect_cur_devices and next_scan_devices return
     * early, which ends the repeating discovery loop.
     */
    public boolean yes_destroy = false;
    boolean use_old_old_real_devices = false, need_refresh_all_cameras = false;
    static int err = 0;
    static long u_tag = 0;
    /**
     * Number of collect rounds since the last reset. The USB and RTSP-only paths also set it to 1,
     * so Onvif_probe_finished reports true after those paths too.
     */
    public static int counter_all_probes = 0;
    /**
     * Position in all_ip_addr_list and success count for the smart connect chain.
     * smart_connect_to_all_ip_addrs resets both.
     */
    int index_of_ip_addr_list = 0, cn_amount_ok_smart_connections = 0;
    String ip_addr_list = "";



    /**
     * mSync guards removals from all_ip_addr_list.
     */
    private final Object mSync = new Object(), mSync_usbcam = new Object();

    /**
     * Stores me before anything else, because exec_task_of_ip_finder at the end reads me and
     * returns when it is null.
     */
    public AClass(Context context, boolean use_CameraService) {
        yes_destroy = false;
        me = this;
        u_tag = System.currentTimeMillis();
        mcontext = context;
        // Global settings read from the package are filled in before any camera code runs.
        V.targetSdk = MU.get_targetSdkVersion(mcontext);
        V.A_NAME = mcontext.getPackageName();
        this.use_CameraService = use_CameraService;
        counter_all_probes = 0;
        aclassUtils = new AClassUtils(this, mcontext);
        // Forced to IP-camera mode, so the following branch always enables use_ip_cams and saves
        // that preference.
        V.it_app_for_IPcam = 1; //1 = app for Surveillance cameras  0 = app for android camera
        // The multicast lock is taken before start_onvif, so discovery replies sent to a multicast
        // group are not filtered out by the Wi-Fi driver.
        lockMulticast(mcontext);
        MyPTZ.init_move_arr();
        if (V.it_app_for_IPcam == 1) {
            V.use_ip_cams = true;
            SettingsActivity.Save_bool_pref(null, MU.s(mcontext, R.string.use_ip_cams), V.use_ip_cams);
        }
        // Discovery starts first. The address scan then starts only if no earlier scan left a list
        // in all_ip_addr_list.
        start_onvif();
        AClass.exec_task_of_ip_finder(0);
    }

    /**
     * True while no address scan has produced a list. An empty list still counts as scanned.
     */
    public static boolean check_zero_all_ip_addr_list() {
        return (all_ip_addr_list == null);
    }

    public static int get_count_ip_addrs_list() {
        return (all_ip_addr_list != null) ? all_ip_addr_list.size() : 0;
    }

    /**
     * The code argument is not read. The scan runs at most once until zero_all_ip_addr_list sets
     * the list back to null.
     */
    public static void exec_task_of_ip_finder(int code) {
        if (me != null) {
            //start scanning IP addresses
            if (!check_zero_all_ip_addr_list()) return;
            new NetworkFinder(me, me.mcontext).execute();
        }
    }

    public static int amount_ip_cams() {
        return me != null ? me.all_cams_list.size() : 0;
    }

    public static int amount_usb_cams() {
        return 0;
    }

    /**
     * True after the first collect round, or after a USB or RTSP-only camera set the counter to 1.
     */
    public static boolean Onvif_probe_finished() {
        return counter_all_probes >= 1;
    }

    /**
     * Receives the result of one ONVIF discovery and hands each device to the handler.
     */
    DiscoveryListener discoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscoveryStarted() {

        }


        @Override
        public void onDevicesFound(List<Device> devices) {
            // For example, three discovered devices set the count to 3. If one of them is a host
            // already in cur_devices, on_DevicesFound lowers it to 2 before any stream requests
            // are made.
            cn_all_devices_to_setup = devices.size();
            err = 0;
            for (final Device d : devices) {
                final OnvifDevice dev = (OnvifDevice) d;
                Runnable pr0 = new Runnable() {
                    @Override
                    public void run() {
                        on_DevicesFound(dev);
                    }
                };
                // Each device is set up in its own handler message, so cur_devices changes only on
                // the handler thread.
                mHandler.post(pr0);
            }
            // collect_runn is a fallback that fires after the wait even if some devices never
            // report their streams. With no devices it runs at once, which restarts cameras on the
            // first round.
            int delay = (cn_all_devices_to_setup != 0) ? V.WAITE_ALL_ONVIF_CAMS_GET_STREAMS_ms : 0;
            mHandler.postDelayed(collect_runn, delay);
        }
    };

    private String Get_full_ip_w_port(OnvifDevice d) {
        List<String> addresses = d.getAddresses();
        if (addresses.size() > 0) {
            // split always returns at least one element here, so the text before the first
            // "/onvif" (the whole address when it has none) is returned.
            String k = addresses.get(0);
            String arr_s[] = k.split("/onvif");
            if (arr_s.length > 0) {
                k = arr_s[0];
                return k;
            }
        }
        return null;

    }

    /**
     * An empty key is reported as existing, so a device without a usable address is dropped like a
     * duplicate. Hosts are compared ignoring case.
     */
    private boolean check_existing_dev(String k) {
        if (MU.S_empty(k)) return true;
        for (OnvifDevice d : cur_devices) {
            if (d.host.equalsIgnoreCase(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the per-device chain: get services, then device information, then media profiles and
     * PTZ.
     */
    private void on_DevicesFound(final OnvifDevice announced_dev) {
        String k = Get_full_ip_w_port(announced_dev);
        // The count is lowered for a skipped device as well, so the round can still end early once
        // all other devices have finished.
        if (check_existing_dev(k)) {
            cn_all_devices_to_setup--;
            return;
        }
        // A new device object is built from the host with the configured credentials, because the
        // announced object carries no login.
        final OnvifDevice dev = new OnvifDevice(k,V.Username, V.Password);
        dev.Init_service_info();
        // Added before its services are fetched, so a second announcement of the same host in this
        // round is seen as a duplicate.
        cur_devices.add(dev);
        final OnvifManager onvifManager = new OnvifManager();
        onvifManager.getServices(dev, new OnvifServicesListener() {
            @Override
            public void onServicesReceived(OnvifDevice outdev, OnvifServices services) {
                get_full_device_information(outdev,onvifManager);
            }
        });
    }

    /**
     * The serial number is the key used to tell cameras apart across rounds and to sort them.
     */
    private void get_full_device_information(final OnvifDevice onvif_dev, final OnvifManager onvifManager) {
        onvifManager.getDeviceInformation(onvif_dev, new OnvifDeviceInformationListener() {
            @Override
            public void onDeviceInformationReceived(OnvifDevice dev, OnvifDeviceInformation info) {
                String serial = info.getSerialNumber();
                dev.serial = serial;
                // This local flag hides the static err. Here it only means the serial is already
                // in real_devices.
                boolean err;
                err = false;
                //check device
                if (real_devices != null) {
                    // A serial already in real_devices stops the chain here. That device then
                    // never lowers cn_all_devices_to_setup, so the round ends through the delayed
                    // collect_runn rather than through check_finish_opros_onvif_devs.
                    for (OnvifDevice d : real_devices) {
                        if (d.serial.equalsIgnoreCase(serial)) {
                            err = true;
                            break;
                        }
                    }
                }
                // Only devices with a new serial go on to media profiles, PTZ and stream URIs.
                if (!err) {
                    get_onvif_MediaProfiles(onvif_dev, onvifManager);
                }
                AClass.err = 0;
            }
        });
    }

    /**
     * Sends the media profile request and the PTZ request side by side. Stream completion is
     * counted only on the media side.
     */
    private void get_onvif_MediaProfiles(final OnvifDevice dev, final OnvifManager onvifManager) {
        onvifManager.getMediaProfiles(dev, new OnvifMediaProfilesListener() {

            @Override
            public void onMediaProfilesReceived(OnvifDevice dev, List<OnvifMediaProfile> onvifMediaProfiles) {
                // The expected stream count is set from the profile count before any URI request
                // goes out. check_finished_streams then has a target to compare against.
                dev.set_num_streams(onvifMediaProfiles.size());
                for (OnvifMediaProfile mediaProfile : onvifMediaProfiles) {
                    getMediaStreamURI(onvifManager, dev, mediaProfile);
                }
            }
        });
        // PTZ results are added to the device's ptz_tokens and ptz_spaces lists, so later camera
        // code can move the camera.
        onvifManager.getPTZ(dev, new OnvifPtzListener() {
            @Override
            public void onPtzReceived(OnvifDevice dev, List<OnvifPTZInformation> ptz_infos, String tag) {
                if (ptz_infos.size() > 0) {
                    //Use only first ptz_info
                    OnvifPTZInformation ptz_info = ptz_infos.get(0);
                    String token = ptz_info.getToken();
                    String space = ptz_info.getRelative_pan_tilt_uri();
                    dev.ptz_tokens.add(token);
                    dev.ptz_spaces.add(space);
                }
            }
        });
    }

    /**
     * A null profile sends no request and is not removed from the expected stream count.
     */
    private void getMediaStreamURI(final OnvifManager onvifManager, final OnvifDevice dev, final OnvifMediaProfile mediaProfile) {
        if (mediaProfile != null) {
            onvifManager.getMediaStreamURI(dev, mediaProfile, new OnvifMediaStreamURIListener() {
                @Override
                public void onMediaStreamURIReceived(OnvifDevice outdev, OnvifMediaProfile profile, String uri) {
                    // Keeps the last received URI in the shared error string.
                    s_err = uri;
                    // uri_mediaProfiles and tokens grow together, so the token at index i belongs
                    // to the URI at index i.
                    int ind = outdev.uri_mediaProfiles.indexOf(uri);
                    // For example, if three profiles report URIs A, B and A, the list holds A and
                    // B. The expected count drops from 3 to 2, so the device still finishes after
                    // its third reply.
                    if (ind == -1) {
                        outdev.uri_mediaProfiles.add(uri);
                        String token = profile.token;
                        outdev.tokens.add(token);
                    }
                    else {
                        // A repeated URI lowers the expected stream count, so finishing does not
                        // wait for a URI that is never stored.
                        outdev.dec_num_streams();
                    }
                    // Once all of the device's stream replies are in, the device is counted as set
                    // up.
                    if (outdev.check_finished_streams()) {
                        check_finish_opros_onvif_devs(outdev);
                    }
                }
            });
        }
    }


    /**
     * Rebuilds each device from its host and credentials, then copies serial, stream URIs, profile
     * tokens, PTZ tokens and PTZ spaces entry by entry into the new device's lists.
     */
    private void Copy_dev_list_from(List<OnvifDevice> to, List<OnvifDevice> from) {
        for (OnvifDevice devv : from) {
            String host = devv.host;
            String username = devv.getUsername();
            String password = devv.getPassword();

            OnvifDevice dev = new OnvifDevice(host, username, password);
            dev.Init_service_info();
            to.add(dev);
            dev.serial = devv.serial;
            // Entries are copied one by one into the new device's lists, so the snapshot does not
            // share list objects with the source devices.
            for (String uri : devv.uri_mediaProfiles) {
                dev.uri_mediaProfiles.add(uri);
            }

            for (String tok : devv.ptz_tokens) {
                dev.ptz_tokens.add(tok);
            }

            for (String tok : devv.tokens) {
                dev.tokens.add(tok);
            }
            for (String tok : devv.ptz_spaces) {
                dev.ptz_spaces.add(tok);
            }
        }
    }

    /**
     * Begins one discovery round. It runs from the constructor and again from start_onvif_runn
     * each period, and does nothing after zero_all_FINALLY.
     */
    public void start_onvif() {
        if (yes_destroy) return;
        start_tick_DevicesFound = System.currentTimeMillis();

        // A new list stands for the new round. Late callbacks from the previous round still hold
        // the old device objects, which check_finish_opros_onvif_devs does not find in this list.
        cur_devices = new ArrayList<OnvifDevice>();

        // The flag is read, and cleared, by collect_cur_devices in the same round.
        use_old_old_real_devices = (old_real_devices != null);

        // With IP cameras off, no discovery runs. An empty collect follows 300 ms later, and with
        // the counter at 0 it still restarts the cameras, for example to bring up the phone
        // camera.
        if (V.use_ip_cams) {
            // A snapshot saved by zero_all_FINALLY replaces network discovery for one round. It is
            // cleared here so that later rounds discover normally. The counter reset and the
            // emptied real_devices force the following collect to restart all cameras.
            if (use_old_old_real_devices) {
                counter_all_probes = 0;
                zero_real_devices();
                Copy_dev_list_from(cur_devices, old_real_devices);
                old_real_devices = null;
                mHandler.postDelayed(collect_runn, 300);
            } else {
                // The discovery timeout bounds how long onDevicesFound waits before it delivers
                // its list.
                DiscoveryManager discoveryManager = new DiscoveryManager();
                discoveryManager.setDiscoveryTimeout(V.DiscoveryTimeout_ms);
                discoveryManager.discover(DiscoveryMode.ONVIF, discoveryListener);
            }
        } else {
            // Resetting the counter makes the next collect a first round, which always restarts
            // cameras.
            counter_all_probes = 0;
            mHandler.postDelayed(collect_runn, 300);
        }
        create_bigUSB_Ifneed(true);
    }

    /**
     * Called when a device has all its stream URIs. It counts the device only if it belongs to the
     * current round's list.
     */
    private void check_finish_opros_onvif_devs(final OnvifDevice dev) {
        // indexOf uses the device's equals method, so a late device object from an older round
        // does not lower the current count.
        if (cur_devices.indexOf(dev) != -1) cn_all_devices_to_setup--;
        // The delayed fallback is removed and a collect is posted at once, so a round runs only
        // one collect even when both paths would fire.
        if (cn_all_devices_to_setup == 0) {
            //all devices are set up: collect them now
            mHandler.removeCallbacks(collect_runn);
            mHandler.post(collect_runn);
        }
    }

    /**
     * Posted by discovery, by the early finish in check_finish_opros_onvif_devs, and by the
     * snapshot path of start_onvif.
     */
    Runnable collect_runn = new Runnable() {
        @Override
        public void run() {
            collect_cur_devices();
        }
    };

    /**
     * Ends a round. It drops devices without a stream URI, merges earlier accepted devices, sorts
     * by serial, decides whether to restart all cameras, and schedules the next round.
     */
    public void collect_cur_devices() {
        List<OnvifDevice> bad_l = new ArrayList<OnvifDevice>();
        if (yes_destroy) return;
        s_err2 = "";
        int bad;

        // The snapshot round counts as used once it reaches collect.
        if (use_old_old_real_devices) {
            use_old_old_real_devices = false;
        }

        // s_err2 collects one line per serial.
        for (OnvifDevice dv : cur_devices) {
            bad = 1;
            String str = dv.serial;
            s_err2 = s_err2 + "\n" + str;

            // A device counts as usable if any of its URIs is non-empty. A device with no URIs
            // keeps bad at 1.
            for (String uri : dv.uri_mediaProfiles) {
                if (!MU.S_empty(uri)) {
                    bad = 0;
                    break;
                } else {
                    bad = 1;
                }
            }

            // Bad devices are gathered first and removed in a second loop, because removing from
            // cur_devices while iterating over it would throw.
            if (bad == 1) {
                //no one uri
                bad_l.add(dv);
            }
        }

        for (OnvifDevice dv: bad_l) {
            cur_devices.remove(dv);
        }

        // After the first round the accepted devices stop their chain at the serial check, so
        // this round's list holds only new ones: the accepted ones are counted with them.
        if (counter_all_probes > 0) {
            // contains relies on equals, so a device already carried over is not added twice.
            for (OnvifDevice dv : real_devices) {
                if (!cur_devices.contains(dv)) cur_devices.add(dv);
            }
        }

        // Sorting by serial keeps the camera order, and so the page order, the same between rounds
        // whatever the reply order was.
        if (cur_devices != null) {
            // Serials are compared case-sensitively here, while the duplicate checks ignore case.
            Collections.sort(cur_devices, new Comparator<OnvifDevice>() {
                @Override
                public int compare(OnvifDevice onvifDevice, OnvifDevice onvifDevice2) {
                    return onvifDevice.serial.compareTo(onvifDevice2.serial);
                }
            });
        }

        // Restart when this is the first round or when the merged list is longer than the accepted
        // one. For example, with 2 accepted cameras, a round with 3 restarts all cameras. A round
        // with 2 or with 1 leaves them running and only checks for broken connections.
        boolean it_main_refresh_needed = (real_devices.size() >= cur_devices.size()) ? (counter_all_probes == 0) : true;

        // Counted before the next round is scheduled, so only the first round after a reset sees
        // 0.
        counter_all_probes++;

        if (it_main_refresh_needed) {

            // real_devices now shares this list object. The next start_onvif gives cur_devices a
            // new list, so later rounds do not change it.
            real_devices = cur_devices;
            // The message is handled on the handler, where Show_to_Scr calls Start_all_cameras(2).
            postmes(V.mes_OnvifFound_finished, 2, 0, 0, 0, "", "", 0, null);

        } else {
            // With no cameras running there is nothing to check for broken connections.
            if (all_cams_list.size() > 0) {
                check_camera_w_break_connection();
            }
        }

        // The next round is timed from when this round started. With a 60 s period and a round
        // that took 8 s, the next start comes 52000 ms later.
        long tick_now = System.currentTimeMillis();
        long dd = tick_now - start_tick_DevicesFound;
        // A round that took longer than the period gives a negative value, which is clamped to 0
        // so the next round starts at once.
        long del = (V.PERIOD_repeat_DevicesFound_sec * 1000) - dd;
        // A start time of 0 means start_onvif never set it, and the next round is then started at
        // once.
        del = ((del < 0) || (start_tick_DevicesFound == 0)) ? 0 : del;

        // The flag is cleared inside check_camera_w_break_connection before it returns, so the
        // next round is scheduled after that check too.
        if (!need_refresh_all_cameras) next_scan_devices(del);
    }


    /**
     * Closes settings and removes all pages before the restart message is posted. tp becomes the
     * page argument of Start_all_cameras.
     */
    public void refresh_all_pages_after_add_del_cams(Handler handler, int tp) {
        SettingsActivity.finish_IfCan();
        if (MainActivity.me != null) MainActivity.me.removePages();
        postmes(V.mes_OnvifFound_finished, tp, 0, 0, 0, "", "", 0, null);
    }

    /**
     * Stops and forgets every camera and restarts only the saved RTSP-only ones. ONVIF cameras and
     * the phone camera are not rebuilt.
     */
    public void Start_all_cameras222() {
        stop_all_cameras(true);
        zero_all_cameras();
        Start_all_cameras_non_onvif_IfCan();
    }

    /**
     * Serials are compared ignoring case.
     */
    private boolean check_cam_exists(String k) {
                for (NewCamera ccam : all_cams_list) {
                    if (ccam.serial.equalsIgnoreCase(k)) return true;
                }
         return false;
    }

    /**
     * Builds a NewCamera that wraps the phone camera at position i. Any exception during setup is
     * swallowed, and the camera object is returned even if it was not fully set up.
     */
    public  NewCamera setup_android_camera(int i) {
        NewCamera cam = new NewCamera(this,mcontext);
        try {
            // Profile index -1 with no URIs marks this camera as having no network stream list.
            cam.set_uri_mediaProfiles(-1,null, null);
            Size sz = AndroidCamera.Get_frame_size_phone(V.HD_capture_phone);
            int w = sz.getWidth(), h = sz.getHeight();
            // The frame size comes from the HD setting and is passed to the phone camera wrapper.
            AndroidCamera andro_cam = new AndroidCamera(mcontext.getApplicationContext(),cam,w,h);
            cam.set_android_cam(andro_cam);
            cam.start_netcam(V.Android_camera, V.Android_camera, i, null, 0);
        } catch(Exception ee) {}
        return cam;
    }


    /**
     * Rebuilds the whole camera list from scratch: the phone camera (if enabled) at index 0, then
     * one camera per accepted ONVIF device, then the saved RTSP-only cameras. Page handling
     * follows.
     */
    public void Start_all_cameras(int page_number_to_query) {
        try {
            stop_all_cameras(false);
            zero_all_cameras();
            // After zero_all_cameras the list is empty, so i is always 0 here and the phone camera
            // takes position 0.
            int i = all_cams_list.size();

            // The phone camera is added only in this empty state, so there is at most one.
            if ((i == 0) && (V.use_android_camera)) {
                NewCamera cam = setup_android_camera(all_cams_list.size());
                all_cams_list.add(cam);
            }

            i = all_cams_list.size();

            // i is the position passed to start_netcam, and it advances only when a camera is
            // actually added.
            if (real_devices != null) {
                for (OnvifDevice dev : real_devices) {
                    String uri = "";
                    String serial = dev.serial;
                    String ip_str = "";
                    // The first stream URI is used to start the camera, and its host becomes the
                    // camera's entry in ip_addrs_onvif.
                    boolean uri_present = (dev.uri_mediaProfiles.size() > 0);
                    if (uri_present) {
                        uri = dev.uri_mediaProfiles.get(0);
                        ip_str = MU.extract_ip_addr_only(mcontext, uri, serial, false);
                        ip_addrs_onvif.add(ip_str);
                        s_err = "";
                    } else {
                        s_err = uri;
                    }
                    s_err = "";
                    try {
                        // The cap counts every camera in the list, including the phone camera, so
                        // at most 15 are started in total.
                        if (all_cams_list.size() < 15) {
                            NewCamera cam = new NewCamera(this, mcontext);
                            cam.set_uri_mediaProfiles(0, dev.uri_mediaProfiles, dev);
                            cam.start_netcam(uri, serial, i, null, 0);
                            all_cams_list.add(cam);
                            i++;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // Hosts now served as ONVIF cameras are removed from the scanned list, so smart
            // connect does not probe them again as RTSP-only cameras.
            Remove_onvif_ip_addr_from_all_ip_list();

            // RTSP-only cameras are started after ONVIF ones, so they take the later positions.
            Start_all_cameras_non_onvif_IfCan();

        } catch (Exception e) {
            err = 0;
        }

        // Page refresh runs even if starting cameras threw, so the pages always match whatever is
        // in the list.
        boolean make_isshow = refresh_pages_after_camera_were_found(page_number_to_query);
        if (make_isshow) {
            reset_pages(page_number_to_query);
        }
    }

    /**
     * Starts every saved serial that MU marks as RTSP-only and not USB or phone camera. Mode 0
     * adds each one to all_cams_list without dialogs.
     */
    public void Start_all_cameras_non_onvif_IfCan() {
        for (String nm : SettingsActivity.list_of_all_serials) {
            boolean it_non_onvif = MU.Check_non_onvif_cam(nm);
            boolean it_usb_cam = MU.Check_usb_cam(nm);
            boolean it_android_camera = MU.Check_android_camera(nm);
            // USB and phone camera entries are also excluded, even if MU marks them as RTSP-only.
            if (!it_usb_cam && !it_android_camera && it_non_onvif) {
                start_non_onvif_camera(mcontext, mHandler, nm,0);
            }
        }
    }

    /**
     * Builds a short status text. For example, 2 accepted and 3 current devices, with one camera
     * at draw=1 and fps=15, give "r=2cur=3 draw=1 fps=15" and a newline.
     */
    private String get_test_stroka() {
        String strM = "  // ";

        if (all_cams_list.size() > 0) {
            NewCamera cam = all_cams_list.get(0);
            strM = " draw=" + cam.ok_draw_frame + " fps=" + cam.fps;
        }

        if (all_cams_list.size() > 1) {
            NewCamera cam = all_cams_list.get(1);
            strM = strM + "  draw=" + cam.ok_draw_frame;
        }

        // The counts are put in front of the per-camera part, which the earlier steps wrote.
        strM = "r=" + real_devices.size() + "cur=" + cur_devices.size() + strM + "\n";
        return strM;
    }

    /**
     * Schedules the next start_onvif after del ms, replacing any round already scheduled. A
     * negative delay means one full period.
     */
    public void next_scan_devices(long del) {
        if (!V.use_ip_cams) return;
        try {
            mHandler.removeCallbacks(start_onvif_runn);
            if (yes_destroy) return;
            // For example, with a 30 s period, -1 becomes 30000 ms.
            if (del < 0) del = V.PERIOD_repeat_DevicesFound_sec * 1000;
            mHandler.postDelayed(start_onvif_runn, del);
        } catch (Exception e) {}
    }

    /**
     * Public so that code outside this class can cancel or post the next round.
     */
    public Runnable start_onvif_runn = new Runnable() {
        @Override
        public void run() {
            start_onvif();
        }
    };

    /**
     * All screen work is funnelled through Show_to_Scr on the handler's thread.
     * V.mes_OnvifFound_finished restarts all cameras, using k_ as the page argument.
     */
    public void postmes(final int code_, final int k_, final  int k2_, final int k3_, final int k4_,
                        final String st_, final String st_k, int delay, final Object obj) {
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Show_to_Scr(code_, k_, k2_, k3_, k4_, st_, st_k, obj);
                }
            };
            // The delay lets callers such as check_camera_w_break_connection hold the restart back
            // for 2000 ms.
            mHandler.postDelayed(r, delay);
        } catch (Exception e) {
            err = 0;
        }
    }

    /**
     * The page argument is not read, and page 0 is shown without delay.
     */
    public void reset_pages(int page_number_to_query) {
        if (MainActivity.me == null) return;
        set_page(0, 0);
    }

    /**
     * Rebuilds the pager for the new camera count. Its return value always allows reset_pages.
     */
    private boolean refresh_pages_after_camera_were_found(int page_number_to_query) {
        boolean make_isshow = true;
        // amount_usb_cams always gives 0, so this counts the entries in all_cams_list.
        int cn_cams = amount_ip_cams() + amount_usb_cams();
        if (MainActivity.me != null) {
            MainActivity.me.setup_SectionsPagerAdapter(true);
        }
        // With no cameras, a not-found page is shown: STATUS_NO_ONVIF_CAMS_DETECTED in IP-camera
        // mode, 0 otherwise. Camera threads are still started 1500 ms later, and the method always
        // returns true.
        if (cn_cams == 0) {
            int page_code = NewCamera.STATUS_NO_ONVIF_CAMS_DETECTED;
            String str = MU.s(mcontext, R.string.onvif_not_found);
            if (V.it_app_for_IPcam == 0) {
                page_code = 0;
            }
            if (MainActivity.me != null) {
                MainActivity.me.change_page(0, str, page_code,null);
            }
        }
        mHandler.postDelayed(start_thread_all_cam_runn, 1500);
        return make_isshow;
    }

    /**
     * Starts the threads of the cameras built by Start_all_cameras, 1500 ms after the pages were
     * rebuilt.
     */
    final Runnable start_thread_all_cam_runn =  new Runnable() {
        public void run() {
            start_thread_all_cam();
        }
    };

    /**
     * Cameras are set up in Start_all_cameras but start reading frames only here. An exception
     * stops the loop for the remaining cameras.
     */
    public void start_thread_all_cam() {
        try {
            for (NewCamera cam : all_cams_list) {
                if (cam != null) {
                    cam.start_thread(0, false);
                }
            }
        } catch (Exception e) {}
        create_bigUSB_Ifneed(true);
    }


    /**
     * for_reset is not read. Each camera is stopped on its own, so one failure does not keep the
     * others running.
     */
    public void stop_all_cameras(boolean for_reset) {
        for (NewCamera cam : all_cams_list) {
            if (cam != null) {
                    try {
                        cam.stop_camera();
                    } catch (Exception e) {
                        err = 0;
                    }
            }
        }
    }

    public void zero_all_usb_cameras() {
    }

    public void clear_all_cameras() {
        all_cams_list = new ArrayList<NewCamera>();
    }

    /**
     * The camera list and the list of ONVIF hosts are emptied together, so the host list never
     * names a camera that is no longer in the list.
     */
    public void zero_all_cameras() {
        clear_all_cameras();
        ip_addrs_onvif = new ArrayList<String>();
    }

    /**
     * Static so that init_vars can call it without an instance. It also empties ip_addrs_onvif.
     */
    public static void zero_real_devices() {
        real_devices = new ArrayList<OnvifDevice>();

        ip_addrs_onvif = new ArrayList<String>();
    }

    /**
     * Returning to null lets exec_task_of_ip_finder run a new address scan.
     */
    public static void zero_all_ip_addr_list() {
        NetworkFinder.ipString = null;
        all_ip_addr_list = null;
    }

    /**
     * Shuts this instance down. Later rounds stop, cameras stop, the multicast lock is released,
     * and me is cleared so the static helpers stop using this object.
     */
    public void zero_all_FINALLY(boolean for_reset) {
        // Set first, so handler messages that are already queued return early in start_onvif and
        // collect_cur_devices.
        yes_destroy = true;
        // Queued discovery and collect messages are removed. postmes messages already queued may
        // still run.
        mHandler.removeCallbacks(start_onvif_runn);
        mHandler.removeCallbacks(collect_runn);
        stop_all_cameras(true);
        zero_all_usb_cameras();
        zero_all_cameras();
        Logs.destroy_IfCan();
        unlockMulticast_IfCan();

        // With for_reset, global settings and counters are returned to their first-run values, so
        // the next instance starts a first round.
        if (for_reset) {
            SettingsActivity.Need_show_warning_non_legal_disk_space_allocation_index = false;
            // The snapshot is kept only in this service mode, and the next instance's start_onvif
            // uses it in place of discovery.
            if (V.start_service_code == V.start_service_code_W_OLD_CAMERAS) {
                save_real_devices();
            } else {
                old_real_devices = null;
            }
            V.landscape = true;
            V.now_unlegal_camera = false;
            Media_VideoBuf_Encoder.what_my_video_codec = -1;
            // The next instance runs a new address scan.
            zero_all_ip_addr_list();
            counter_all_probes = 0;
            cur_position = 0;
        }
        // Emptied only now, after the snapshot above was taken from it.
        zero_real_devices();
        // The saved serial list and the cloud list are written back before the instance is
        // dropped.
        SettingsActivity.Read_Write_stroka_all_serials(null, 1);
        MyCloud.Read_Write_all_cloud_list(SettingsActivity.pref, 1);
        // After this, amount_ip_cams returns 0 and exec_task_of_ip_finder does nothing until a new
        // AClass is built.
        me =null;
    }

    /**
     * Copies each device into new objects, so that zero_real_devices in zero_all_FINALLY leaves
     * the snapshot intact.
     */
    public void save_real_devices() {
        old_real_devices = new ArrayList<OnvifDevice>();
        Copy_dev_list_from(old_real_devices, real_devices);
    }

    /**
     * Static reset. The snapshot survives only in the service mode that reuses earlier cameras.
     */
    public static void init_vars() {
        zero_real_devices();
        if (V.start_service_code != V.start_service_code_W_OLD_CAMERAS) {
            old_real_devices = null;
        }
    }

    /**
     * Called by a collect round that did not restart everything. If any IP camera asks for a
     * screen refresh, all cameras are restarted. Otherwise only the IP cameras whose connection
     * broke restart their threads.
     */
    private void check_camera_w_break_connection() {
        err = 0;
        List<NewCamera> bad_l = new ArrayList<NewCamera>();
        need_refresh_all_cameras = false;
        for (NewCamera cam : all_cams_list) {
            // Only bad_l matters after the loop. The flag's value from each pass is replaced by
            // the size test below.
            need_refresh_all_cameras = (cam.ok_draw_frame == NewCamera.STATUS_Need_refresh_screen) && cam.is_any_ip_cam();
            if (need_refresh_all_cameras) bad_l.add(cam);
        }
        // For example, if camera 2 of 3 reports Need_refresh_screen, bad_l holds one camera, and
        // the whole set is restarted instead of that one camera.
        need_refresh_all_cameras = (bad_l.size() > 0);
        if (need_refresh_all_cameras) {
            //restart all cameras when some ip camera lost its connection
            for (NewCamera cam : bad_l) {
                // Status is reset first, so the next check does not ask for another restart before
                // the delayed one has run.
                cam.ok_draw_frame = 0;
            }
            // Page argument 2 and a 2000 ms delay are passed through postmes to Start_all_cameras.
            postmes(V.mes_OnvifFound_finished, 2, 0, 0, 0, "", "", 2000, null);
            need_refresh_all_cameras = false;
            return;
        }
        // Without a full restart, each IP camera in Break_connection restarts its own thread with
        // that status.
        for (NewCamera cam : all_cams_list) {
            if (cam.is_any_ip_cam() && (cam.ok_draw_frame == NewCamera.STATUS_Break_connection)) {
                cam.start_thread(NewCamera.STATUS_Break_connection, false);
            }
        }
    }

    /**
     * Returns index if that camera exists and has a stream, otherwise the first camera with a
     * stream. For example, index 5 with three cameras, where only camera 1 has a stream, gives 1.
     * If no camera has a stream, index is returned unchanged.
     */
    private int check_legal_camera_index(int index) {
        int cur_index = 0, cn_index = 0;
        boolean exist = false;
        cur_index = index;
        try {
            cn_index = all_cams_list.size();
            // The bounds test comes first, so get is never called with an index past the end.
            if ((cur_index < cn_index) &&  all_cams_list.get(cur_index).exists_stream) {
                exist = true;
            }
            // The fallback search starts again at 0 and stops at the first camera with a stream.
            if (!exist) {
                cn_index = 0;
                for (NewCamera cam : all_cams_list) {
                    if (cam.exists_stream) {
                        cur_index = cn_index;
                        exist = true;
                        break;
                    }
                    cn_index++;
                }
            }
        } catch (Exception ee) {
        }
        return cur_index;
    }

    /**
     * Refreshes the file list only when the player is closed, the files screen is open, and its
     * list is still empty. The value 200 is passed to that screen.
     */
    private void update_film_list_IfCan() {
        boolean yes_can = false;
        try {
            // Both screens are read through their static me fields, which are null when the screen
            // is closed.
            if ((PlayApp.me == null) && (MyFilesApp.me != null)) yes_can = true;
            if (yes_can && (MyFilesApp.file_list.size() != 0)) yes_can = false;
            if (yes_can) MyFilesApp.me.upate_file_list(200);
        } catch(Exception e3) {}
    }

    /**
     * Runs on the handler thread for each postmes message. It performs the action for code_ and,
     * if the case produced text in strM, shows it as a toast at the end.
     */
    private void Show_to_Scr(int code_, int k_, final int k2_, final int k3_, final int k4_, final String st_, final String st_k, Object obj) {
        String strM = null;
        int t_msg = Gravity.RIGHT;
        // Any exception is swallowed, and whatever message was built before it is still shown.
        // t_msg is Gravity.RIGHT by default and Gravity.LEFT for video-recording status.
        try {
            // k_, k2_, k3_ and k4_ mean different things in each case. For example, k2_ is the
            // camera position for status and motion messages, and a percentage for connection
            // progress.
            switch (code_) {
                case V.mes_OnvifFound:
                    if (!MU.S_empty(st_)) strM = st_;
                    break;
                case V.mes_OnvifFound_finished:
                    // This is how collect rounds, camera additions and deletions restart every
                    // camera.
                    Start_all_cameras(k_);
                    break;
                case V.mess_change_cam_status:
                    // A STATUS_TESTING message is processed even with no main screen. Its title
                    // still reaches a page only when MainActivity.me exists.
                    if ((MainActivity.me != null) || (k_ == NewCamera.STATUS_TESTING)) {
                        String page_title = aclassUtils.get_title_of_label_fragment(k2_,k_);
                        // STATUS_TESTING takes its title from st_ instead of from the label lookup.
                        if (k_ == NewCamera.STATUS_TESTING) page_title = st_;
                        if (MainActivity.me != null) {
                            MainActivity.me.change_page(k2_, page_title,k_,st_);
                            if (k_ == 99) MainActivity.show_to_buy(mcontext);
                        }
                    }
                    break;
                case V.mes_onCreateViewFragment:
                case V.mes_onSurfaceTextureDestroyed:
                case V.mes_onSurfaceTextureAvailable:
                case V.mes_free_codec:
                case V.mess_information:
                    //Filename_or_msg
                    if (!MU.S_empty(st_)) strM = st_;
                    break;
                // Passes the stream URI index k_ for the camera named by st_ to the settings
                // screen.
                case V.mess_update_uri_index:
                    SettingsActivity.Read_Save_target_uri_index(null, mcontext, st_, k_,true);
                    break;
                // Updates the menu page of camera k2_ with status k_ and value k3_.
                case V.mess_change_menu_status:
                    //changing menu-bat page
                    if (MainActivity.me != null) MainActivity.me.change_munu_page(k2_, k_,k3_);
                    break;
                // k2_ selects the camera. Its detector supplies the processing time, the motion
                // area rectangles and the matrix size drawn over its page.
                case V.mes_motion_detected_changed:
                    //reposition area rects of zoom window and mess-area
                    {
                        // A position past the end gives a null camera, and then nothing is drawn.
                        NewCamera newcam = get_NewCamera(k2_);
                        DtcClass dtcObj = (newcam != null) ? newcam.dtc_Obj : null;
                        if (dtcObj != null) {
                            boolean zoom_allow_visible = false;
                            // The zoom window is offered only when multitouch allows it, and never
                            // for the phone camera.
                            if (newcam.multitouch != null) zoom_allow_visible = newcam.multitouch.check_visible_min_zoom();
                            if (newcam.it_android_camera) zoom_allow_visible = false;
                            Rect rect_in_surface = newcam.rect_in_surface2;
                            int max_proces_frame_ms = dtcObj.max_process_frame_ms;
                            ArrayList<Rect> liast = dtcObj.generate_list_of_super_areas_gabarit(DtcClass.MAX_SUPER_REGIONS_TO_VIEW);
                            if (MainActivity.me != null) MainActivity.me.show_motion_detection(k2_, max_proces_frame_ms, k_, zoom_allow_visible, k3_, rect_in_surface, liast, dtcObj.summa_matrix_width, dtcObj.summa_matrix_height);
                        }
                    }
                    break;
                // k_ is the encoder event: 0 updates the film list, 2 reports a saved photo, and
                // every other value only updates the recording indicator.
                case V.mes_media_encorder:
                    t_msg = Gravity.LEFT;
                    // With a camera service, event 1 shows nothing here. The recording indicator
                    // below is still updated.
                    if ((k_ == 1) && use_CameraService) {
                    } else if (k_ == 0) {
                        if (!use_CameraService) {
                            update_film_list_IfCan();
                        }
                    } else if ((k_ == 2) && (!use_CameraService)) {
                        strM = MU.s(mcontext, R.string.photo_saved);
                    }
                    // Event 2 only shows the toast. The other events update the recording
                    // indicator of camera k2_ with state k4_.
                    if ((MainActivity.me != null) && (k_ != 2)) MainActivity.me.show_start_stop_video_writing(k4_, k_, k2_, k2_);
                    break;
                case V.mes_start_camera:
                    if (use_CameraService) {
                        show_mess(MU.s(mcontext, R.string.camera_started) + " [" + (k_ + 1) + "]", Gravity.LEFT);
                    }
                    break;
                // During the address scan, a negative k_ means it has finished: the wait dialog
                // closes and hosts already used by ONVIF cameras are removed. Otherwise k_ is the
                // count found so far.
                case V.mess_ip_addr:
                    if (!use_CameraService) {
                        // The activity-only dialogs are skipped when a camera service owns this
                        // object.
                        if (k_ < 0) {
                            CallDialog.finish_wait_dialog_IfCan();
                            Remove_onvif_ip_addr_from_all_ip_list();
                        } else {
                            String st_found = MU.s(mcontext, R.string.Total_addresses_found) + ":  " + k_;
                            CallDialog.show_text_progress(CallDialog.wait_dialog, st_found, 0);
                        }
                    }
                    break;
                // k2_ is the percent done. k_ chooses between the single-camera dialog (1) and the
                // smart connect dialog (2), and the smart connect text also names the address
                // being probed.
                case V.mess_connect_monitor:
                    {
                        String st_done = MU.s(mcontext, R.string.Done) + ":  " + (k2_) + "%";
                        // Other values of k_ show no progress text.
                        if (k_ == 1) {
                            CallDialog.show_text_progress(CallDialog.wait_1_connect_dialog, st_done, 0);
                        } else if (k_ == 2) {
                            st_done = MU.s(mcontext, R.string.ip_addr) + ":  " + ip_addr_list + "\n" + st_done;
                            CallDialog.show_text_progress(CallDialog.wait_smart_connect_dialog, st_done, 1);
                        }
                    }
                    break;
                // k_ is the cloud result and k2_ says how to show it: any non-zero value gives a
                // toast, and NEED_SHOW_DIALOG also opens an information dialog.
                case V.mes_cloud:
                    {
                        String st_cloud = null;
                        // A result other than these three leaves st_cloud null, so no text is
                        // shown for it.
                        if (k_ == BigSardine.ERROR_NO_INTERNET) {
                            st_cloud = MU.s(mcontext,R.string.no_internet);
                        } else if (k_ == BigSardine.ERROR_NOLEGAL_ACCOUNT) {
                            st_cloud = MU.s(mcontext,R.string.nolegal_account);
                        } else if (k_ == BigSardine.NO_ERROR_GET_LIST) {
                            st_cloud = MU.s(mcontext,R.string.cloud_info) + ":  " + k3_ + " " + MU.s(mcontext, R.string.files);
                            if (k2_ == BigSardine.NEED_SHOW_DIALOG) {
                                String st_size = Utils.get_float_from_multi_coeff((int)BigSardine.MULTI_COEFF, k4_) + " Mb.";
                                st_cloud += ",  " + st_size;
                                st_cloud += "\n\n" + MU.s(mcontext, R.string.cloud_ready);
                            }
                        }
                        if (!use_CameraService) {
                            if (k2_ != 0) {
                                strM = st_cloud;
                            }

                            if (k2_ == BigSardine.NEED_SHOW_DIALOG) {
                                String title_settings = MU.s(mcontext, R.string.cloud_info);
                                SettingsActivity.show_info(AClassUtils.get_activity_context(), title_settings, mHandler, null, st_cloud, null, 0);
                            }

                        }
                    }
                    break;

                // This case reads st_k, not st_. Show_toast sends its text through here.
                case V.mes_common_info:
                    if (!MU.S_empty(st_k)) {
                        s_err = st_k;
                        strM = s_err;
                    }
                    break;
            }

          } catch (Exception e) { }
        show_mess(strM, t_msg);
    }

    /**
     * The page index is stored only when the posted message runs, so itActivePage changes together
     * with the visible page.
     */
    private void set_page(final int page_number_to_query, int delay) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                cur_position = page_number_to_query;
                MainActivity.me.show_page(page_number_to_query);
            }
        };
        // A negative delay means 1000 ms.
        if (delay < 0) delay = 1000;
        mHandler.postDelayed(r, delay);
    }


    /**
     * True only for the page last shown through set_page.
     */
    public static boolean itActivePage(int num_pos) {
        return cur_position == num_pos;
    }

    /**
     * Returns null for a position past the end of the list. Negative positions are passed on to
     * ArrayList.get, which throws for them.
     */
    public NewCamera get_NewCamera(int num) {
        if (num >= all_cams_list.size()) {
            return null;
        }
        else return all_cams_list.get(num);
    }


    private void create_bigUSB_Ifneed(boolean first) {
    }

    private void after_bad_connect_usb_camera() {
        postmes(V.mess_change_cam_status, NewCamera.STATUS_Bad_initialization, -1, 0, 0, null, "", 0, null);
    }

    /**
     * Called when a USB camera connects. Nothing happens once 15 cameras exist.
     */
    public void after_good_connect_usb_camera(NewCamera cam) {
        if (all_cams_list.size() >= 15) {
            //maximum cameras amount = 15
            return;
        }
        // Counts as a finished probe, so Onvif_probe_finished reports true even without ONVIF
        // cameras.
        counter_all_probes = 1;
        try {
            synchronized (mSync_usbcam) {
            }

            // Page argument 2 restarts every camera through Start_all_cameras.
            refresh_all_pages_after_add_del_cams(mHandler, 2);

        } catch (Exception e) {}
    }

    /**
     * Static and tied to me. An exception, including a null me, is swallowed and ends the loop.
     */
    public static void save_camera_duration_all() {
        try {
            for (NewCamera cam : me.all_cams_list) {
                if (cam != null) {
                    cam.save_camera_duration();
                }
            }
        } catch (Exception e) {}
    }


    public void set_new_resolution(NewCamera cam, Handler mHandler) {
    }

    /**
     * The lock is created from the application context and tagged with the package name. It is
     * acquired only if not already held, and any failure leaves discovery running without it.
     */
    private void lockMulticast(Context contex) {
        try
        {
            Context context = contex.getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return;
            // Field initializers run before the constructor body, so lock is already null when
            // this assignment runs, and the initializer below does not undo it.
            lock = wifiManager.createMulticastLock("ONVIF-" + contex.getPackageName());

            // The lock is reference counted, so acquiring only when it is not held keeps one
            // release enough.
            if (!lock.isHeld()) {
                lock.acquire();
            }
        } catch(Exception ee) {}
    }

    /**
     * Kept so that zero_all_FINALLY can release the same lock object.
     */
    WifiManager.MulticastLock lock = null;

    /**
     * Exceptions from release are swallowed, so teardown continues.
     */
    private void unlockMulticast_IfCan() {
        try
        {
            if (lock != null) lock.release();
        } catch(Exception ee) {}
    }

    /**
     * Applies the current motion detection settings to every camera. An exception ends the loop
     * early.
     */
    public void setup_DTC_params_all_cams() {
        try {
            for (NewCamera cam : all_cams_list) {
                if (cam != null) {
                    cam.setup_DTC_params();
                }
            }
        } catch (Exception e) {}
    }


    public Runnable when_not_otg_feature_runn = new Runnable() {
        @Override
        public void run() {
        }
    };


    /**
     * Only cameras whose running_ffmpeg flag is set reload their cloud settings.
     */
    public static void update_my_cloud_for_all_cameras() {
        AClass aClass = me;
        if (aClass == null) return;
        try {
            for (NewCamera cam : aClass.all_cams_list) {
                if (cam != null && cam.running_ffmpeg) {
                    cam.get_my_cloud_from_list();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Routed through the V.mes_common_info message, so the toast is shown on the handler thread.
     */
    private void Show_toast(final String str) {
        postmes(V.mes_common_info,0,0,0,0,"",str,0,null);
    }

    /**
     * The toast is posted 5 ms later on the handler with the given gravity, using the application
     * context.
     */
    private void show_mess(final String mes, final int gravi) {
        try {
            Runnable runn = new Runnable() {
                public void run() {
                    Context context = mcontext.getApplicationContext();
                    if (use_CameraService){
                        context = mcontext.getApplicationContext();
                    }
                    MU.Show_toast(context, mes, gravi, "S");
                }
            };
            // The null test is a guard only: mHandler is final and always set.
            if (mHandler != null) mHandler.postDelayed(runn, 5);
        } catch (Exception e) {  }
    }

    /**
     * Counts saved serials that MU marks as RTSP-only, including any that are also USB or phone
     * camera entries.
     */
    public int how_many_non_onvif_IfCan() {
        int n = 0;
        for (String k : SettingsActivity.list_of_all_serials) {
            if (MU.Check_non_onvif_cam(k)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Starts a camera that is reached only by RTSP address. tf_connect_non_onvif picks the mode: 0
     * at startup from saved serials, 1 when the user enters one address, 2 for each step of smart
     * connect.
     */
    public void start_non_onvif_camera(Context context, final Handler mHandler, String serial, int tf_connect_non_onvif) {
        NewCamera cam = null;
        String uri = serial;
        // Counts as a finished probe, as in after_good_connect_usb_camera.
        counter_all_probes = 1;
        // In smart connect a null address means a host already used by ONVIF, and the chain moves
        // on to the next address.
        if ((tf_connect_non_onvif == 2) && (serial == null)) {
            //get next uri
            start_non_onvif_next_camera(context,mHandler);
            return;
        }
        int ii = 0;
        try {
            // The current size becomes the new camera's position.
            ii = all_cams_list.size();
            // At 15 cameras nothing is started and no callback runs, so a smart connect chain
            // stops at this step.
            if ((all_cams_list.size() < 15)) {
                // The connection result is reset, so the dialogs read only this attempt's outcome.
                V.result_of_camera_connection = 0;
                boolean exists = false;
                // Smart connect skips the duplicate check. Modes 0 and 1 compare the address with
                // each camera's RTSP URI, ignoring case.
                if (tf_connect_non_onvif != 2) {
                    for (NewCamera cam2 : all_cams_list) {
                        String k5 = cam2.rtsp_uri;
                        if (k5.equalsIgnoreCase(uri)) {
                            exists = true;
                            break;
                        }
                    }

                    if (exists) {
                        String title = MU.s(context, R.string.connect_the_camera_BAD);
                        if (tf_connect_non_onvif == 1) {
                                    String mes = MU.s(context, R.string.the_same_camera_info);
                                    SettingsActivity.show_info(context, title, mHandler, null, mes, null, 0);
                        } else if (tf_connect_non_onvif == 2) {
                            start_non_onvif_next_camera(context,mHandler);
                        }
                        return;
                    }
                }
                {
                    // Only mode 0 adds the camera to all_cams_list here. Modes 1 and 2 keep it
                    // outside the list.
                    cam = new NewCamera(this,context);
                    try {
                        if (tf_connect_non_onvif == 0) all_cams_list.add(cam);
                    } catch(Exception ee) {}
                    // The candidate list starts with the given address, then adds the URL built
                    // from it for each known stream path, skipping repeats. For example, two paths
                    // that give the same URL add one entry.
                    List<String> list = new ArrayList<String>();
                    list.add(uri);
                    String[] list_all_streams = Alarmer.all_streams;
                    // Alarmer supplies the stream paths, and construct_rtsp_url joins each one
                    // with the address.
                    for (String str : list_all_streams) {
                        String uri_found = Alarmer.construct_rtsp_url(uri, str);
                        err = 0;
                        int ind = list.indexOf(uri_found);
                        if (ind == -1) {
                            list.add(uri_found);
                        }
                    }

                    // Profile index 0 picks the first candidate, which is the address as given.
                    cam.set_uri_mediaProfiles(0, list, null);
                }
                Runnable show_result = null;
                // The result runnable decides what follows a connection attempt. Mode 1 shows a
                // result dialog, mode 2 moves on to the next address, and mode 0 has none.
                if (tf_connect_non_onvif == 1) {
                    show_result = new Runnable() {
                        public void run() {
                            try {
                                if (CallDialog.me != null) CallDialog.me.dialog.cancel();
                            }catch(Exception e){}
                            show_result_of_camera_connection(context, uri, V.result_of_camera_connection, mHandler);
                            V.result_of_camera_connection = 0;
                        }
                    };
                    if (MainActivity.me != null) {
                       CallDialog.wait_1_connect_dialog = MainActivity.me.show_waiting_finish_connec_camera(context);
                    }
                } else if (tf_connect_non_onvif == 0) {
                    // Startup cameras report no result. Their threads start later in
                    // start_thread_all_cam.
                    show_result = null;
                } else if (tf_connect_non_onvif == 2) {
                    // Passing the next step in as the camera's callback makes smart connect probe
                    // one address at a time.
                    show_result = new Runnable() {
                        public void run() {
                            start_non_onvif_next_camera(context, mHandler);
                        }
                    };
                }
                // The address is passed as both stream URI and serial.
                cam.start_netcam(uri, uri, ii, show_result, tf_connect_non_onvif);
                // Cameras started by the user or by smart connect start at once. Mode 0 waits for
                // the thread pass that follows the page refresh.
                if (tf_connect_non_onvif != 0) {
                    cam.start_thread(0, true);
                }
            }
        } catch(Exception ee) {
            err = 0;
        }
    }



    /**
     * One step of smart connect, posted to the handler. It counts the last success, updates the
     * dialog, and then either probes the next address or ends the run.
     */
    private void start_non_onvif_next_camera(final Context context, final Handler mHandler) {
        Runnable runn = new Runnable() {
            public void run() {
               // A result of 2 from the last attempt counts as a success and gives a short
               // vibration.
               if (V.result_of_camera_connection == 2) {
                   cn_amount_ok_smart_connections++;
                   PlayApp.vibrate(context, 320);
                   // Counted once: a skipped address that follows brings no new result.
                   V.result_of_camera_connection = 0;
               }
               String k = MU.s(mcontext, R.string.connect_the_camera_BAD_info) + ":  " + cn_amount_ok_smart_connections;

               CallDialog.show_text_progress(CallDialog.wait_smart_connect_dialog, k, 0);

                // Each address is probed with only the first known stream path.
                // start_non_onvif_camera then adds the other paths as candidates.
                String str_uri = Alarmer.all_streams[0];
                // The chain ends when the list runs out or the dialog was aborted. For example,
                // with three addresses where the second is used by ONVIF, the steps probe the
                // first, pass over the second at once, probe the third, and then end.
                if ((index_of_ip_addr_list < all_ip_addr_list.size()) && (!V.dialog_aborted)) {
                   ip_addr_list = all_ip_addr_list.get(index_of_ip_addr_list);
                   String uri = "rtsp://" + ip_addr_list + "/" + str_uri;
                   index_of_ip_addr_list++;
                   // A host already used by ONVIF becomes a null address, which makes
                   // start_non_onvif_camera skip straight to the next step.
                   int ind = ip_addrs_onvif.indexOf(ip_addr_list);
                   if (ind != -1) {
                     uri = null;
                   }
                   V.camera_smart_connect_dialog_aborted = false;
                   // The step itself does not wait. The next step comes from the camera callback,
                   // or at once for a skipped address.
                   start_non_onvif_camera(context,mHandler,uri,2);
                   String s2 = "\n" + MU.s(mcontext, R.string.Done) + ":  " + "0%";
                   String mess = MU.s(mcontext,R.string.ip_addr) + ":  " + ip_addr_list + s2;
                   CallDialog.show_text_progress(CallDialog.wait_smart_connect_dialog, mess, 1);
               } else {
                   // On finish the progress dialog is closed, the add-camera dialog closes if
                   // anything connected, and the user sees the count.
                   CallDialog.wait_smart_connect_dialog_IfCan();
                   if (cn_amount_ok_smart_connections > 0) {
                        CallDialog.finish_add_camera_dialog_IfCan();
                    }
                   String title = MU.s(context, R.string.connect_the_camera_BAD_info) + ":  " + cn_amount_ok_smart_connections + ".";
                   if (cn_amount_ok_smart_connections == 0) {
                       String dialog_title = MU.s(context, R.string.connect_the_camera_BAD);
                       SettingsActivity.show_info(context, dialog_title, mHandler, null, title, null, 0);
                   } else {
                           refresh_all_pages_after_add_del_cams(mHandler,1);
                   }
               }
            }
        };
        mHandler.post(runn);
    }

    /**
     * Starts smart connect over every scanned address and shows a dialog with an estimated wait.
     * Nothing happens before an address scan has produced a list.
     */
    public void smart_connect_to_all_ip_addrs(final Context context, final Handler mHandler) {
        // The counters and abort flags are reset, so a new run does not take over a previous run's
        // state.
        if (all_ip_addr_list == null) return;
        V.result_of_camera_connection = 0;
        index_of_ip_addr_list = 0;
        cn_amount_ok_smart_connections = 0;
        V.dialog_aborted = false;
        V.camera_smart_connect_dialog_aborted = false;
        start_non_onvif_next_camera(context,mHandler);
        // The step is posted, so when called on the handler's thread it runs only after this
        // method has stored the dialog in CallDialog.wait_smart_connect_dialog.
        int cn = all_ip_addr_list.size();
        // The estimate is the address count times the per-address limit, with two thirds of that
        // as the lower bound. For example, 9 addresses at 10 s give 60-90 seconds.
        int cn_sec_max = cn * V.Max_time_connect_to_all_avail_streams_sec;
        int cn_sec_min = cn_sec_max*2/3;
        String ss = MU.s(context,R.string.s_waite) + " " +  cn_sec_min + "-" + cn_sec_max + " " + MU.s(context,R.string.seconds) +  ".";
        // Sets the flag that start_non_onvif_next_camera checks, so the chain ends at its next
        // step.
        final Runnable abort_runnable = new Runnable() {
            public void run() {
                V.dialog_aborted = true;
            }
        };

        // Sets a separate abort flag, which each step clears before it probes an address, and
        // gives a short vibration.
        final Runnable camera_smart_connect_dialog_runn = new Runnable() {
            public void run() {
                V.camera_smart_connect_dialog_aborted = true;
                PlayApp.vibrate(context, 60);
            }
        };

        String title = MU.s(context, R.string.smart_connect_info);
        // The dialog is stored so that each step can update its text and the final step can close
        // it.
        CallDialog.wait_smart_connect_dialog = SettingsActivity.show_info(context, title, mHandler, camera_smart_connect_dialog_runn, ss, abort_runnable, 0);
    }

    /**
     * Removes from the scanned list every address used by an ONVIF camera.
     */
    private void Remove_onvif_ip_addr_from_all_ip_list() {
        if (all_ip_addr_list == null) return;
        List<String> bad_list = new ArrayList<String>();
        int ind;
        // Matches are gathered first and removed in a second loop, because removing from the list
        // while iterating over it would throw.
        for (String ip_src : all_ip_addr_list) {
          ind = ip_addrs_onvif.indexOf(ip_src);
          if (ind != -1) {
              bad_list.add(ip_src);
            }
        }

        // Removal is done under mSync. An exception during removal is swallowed, and addresses not
        // yet removed stay in the list.
        synchronized (mSync) {
            try {
                for (String ip_src : bad_list) {
                    all_ip_addr_list.remove(ip_src);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Removes the serial from the saved list, writes the list out, and drops the camera's cloud
     * entry. The running camera list is not touched.
     */
    public static void delete_camera(String serial) {
        try {
            if (SettingsActivity.list_of_all_serials.indexOf(serial) != -1)
            SettingsActivity.list_of_all_serials.remove(serial);
        } catch(Exception ee1) {}
        SettingsActivity.Read_Write_stroka_all_serials(null,1);
        MyCloud.delete_cloud_from_list(serial);
    }

    /**
     * USB cameras are deleted at once. Other cameras ask for confirmation first. Either way the
     * pages are rebuilt and all cameras are restarted with page argument 2.
     */
    public void delete_cam(final Context context, final Handler mHandler, final String serial, String serial_text) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                delete_camera(serial);
                refresh_all_pages_after_add_del_cams(mHandler,2);
            }
        };
        // Only MU.Check_usb_cam decides here. Phone camera serials go through the confirmation
        // dialog.
        boolean is_usb_camera_or_android_camera = (MU.Check_usb_cam(serial));
        if (!is_usb_camera_or_android_camera) {
            String TITLE =  MU.s(context, R.string.delete_cam);
            String mess = MU.s(context, R.string.delete_cam) + " " + serial_text + "?";
            SettingsActivity.show_info(context, TITLE, mHandler, runnable, mess, null, 0);
        } else runnable.run();
    }

    /**
     * Builds the dialog shown after the user connects one address. mode_res below 2 is a failure,
     * which offers a try-again button. 2 or more is a success, which offers OK and rebuilds the
     * pages.
     */
    private void show_result_of_camera_connection(final Context context, String stru, int mode_res,final Handler mHandler) {
        String TITLE  = null, TEXT_1   = MU.s(context, R.string.connect_the_camera_OK), TEXT_2   = null,
                BTN_POS0 = MU.s(context, R.string.OK), BTN_POS = null, BTN_NEG= null ;
        Runnable add_run, again_run;
        final Runnable show_smart_connect;
        int ico_id = -1;
        // For example, a result of 0 or 1 gives the failure dialog, and 2 gives the success
        // dialog.
        final boolean need_again = (mode_res < 2);
        TITLE  = TEXT_1;

        {
            TEXT_1  = MU.s(context, R.string.connect_the_camera_OK_comment) + "\n\n";
        }

        // On success this rebuilds the pages with argument 1, which restarts all cameras. The
        // failure branch sets it to null.
        add_run = new Runnable() {
            public void run() {
                if (!need_again) AClass.this.refresh_all_pages_after_add_del_cams(mHandler, 1);
            }};

        // Opens the add-camera information dialog through a separate handler message.
        show_smart_connect = new Runnable() {
            public void run() {
                Runnable add_run_info = new Runnable() {
                    public void run() {
                        String dialog_title = MU.s(context, R.string.add_non_onvif_cam);
                        SettingsActivity.show_info(context, dialog_title, mHandler, null, null, null, 0);
                    }
                };
                mHandler.post(add_run_info);
            }
        };

        String TEXT_ERR = TEXT_1;
        // A failure swaps in the failure title, try-again text, failure comment and icon, and the
        // try-again action reopens the add-camera dialog.
        if (need_again) {
            TITLE =  MU.s(context, R.string.connect_the_camera_BAD);
            TEXT_2   = MU.s(context, R.string.try_again);
            TEXT_ERR  = MU.s(context, R.string.connect_the_camera_BAD_comment);
            again_run = new Runnable() {
                public void run() {
                    if (MainActivity.me != null) MainActivity.me.call_add_non_onvif_cam(context, mHandler);
                }};
            ico_id = R.drawable.setup44_blue;
            add_run = null;
        } else {
            ico_id = -1;
            again_run = null;
            BTN_POS = BTN_POS0;
        }
        // The same add_run is passed twice, so that action in the dialog also rebuilds the pages
        // after a success.
        new CallDialog(context,TITLE,mHandler,again_run,add_run,TEXT_ERR,TEXT_2,BTN_POS,BTN_NEG, null, add_run, ico_id, show_smart_connect, -1, null);
    }

}
