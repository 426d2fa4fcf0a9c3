package be.jalrovan.onvif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ab.aa.ptz.MyPTZ;
import be.jalrovan.onvif.listeners.DiscoveryListener;
import be.jalrovan.onvif.models.Device;
import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.models.OnvifMediaProfile;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.StandInCamera;

/** Discovery, the AClass chain of calls, a refused login and MyPTZ, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class OnvifTest {

    private StandInCamera cam;

    @Before
    public void startCamera() throws Exception {
        cam = new StandInCamera("SN-0001", "admin", "secret");
        cam.start();
    }

    @After
    public void stopCamera() {
        cam.stop();
        System.clearProperty("onvif.discovery.port");
    }

    @Test
    public void discoveryFindsTheStandIn() {
        System.setProperty("onvif.discovery.host", "127.0.0.1");
        System.setProperty("onvif.discovery.port", String.valueOf(cam.getDiscoveryPort()));
        final AtomicReference<List<Device>> found = new AtomicReference<>();
        DiscoveryManager manager = new DiscoveryManager();
        manager.setDiscoveryTimeout(800);
        manager.discover(DiscoveryMode.ONVIF, new DiscoveryListener() {
            @Override
            public void onDiscoveryStarted() {
            }

            @Override
            public void onDevicesFound(List<Device> devices) {
                found.set(devices);
            }
        });
        waitFor(() -> found.get() != null);
        assertEquals(1, found.get().size());
        assertEquals(Arrays.asList(cam.getXAddr()), ((OnvifDevice) found.get().get(0)).getAddresses());
    }

    @Test
    public void chainGivesSerialStreamUrisAndPtzNode() {
        OnvifDevice dev = connect("secret");
        waitFor(() -> dev.ptz_tokens.size() == 1 && dev.uri_mediaProfiles.size() == 2);
        assertEquals("SN-0001", dev.serial);
        assertEquals(Arrays.asList(cam.getStreamUri(0), cam.getStreamUri(1)), dev.uri_mediaProfiles);
        assertEquals(Arrays.asList("Profile_1", "Profile_2"), dev.tokens);
        assertEquals("PTZNode_1", dev.ptz_tokens.get(0));
    }

    @Test
    public void wrongPasswordLeavesNoStreamUri() throws Exception {
        OnvifDevice dev = connect("wrong");
        waitFor(() -> cam.calls.contains("GetServices refused"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GetServices refused"), cam.calls);
        assertTrue(dev.uri_mediaProfiles.isEmpty());
        assertEquals("", dev.serial);
    }

    @Test
    public void myPtzRightTwiceMovesThenStops() {
        OnvifDevice dev = connect("secret");
        waitFor(() -> dev.ptz_tokens.size() == 1 && dev.uri_mediaProfiles.size() == 2);
        MyPTZ.init_move_arr();
        assertEquals(MyPTZ.MOVE_RIGHT, MyPTZ.do_ptz(dev, 0, MyPTZ.MOVE_RIGHT));
        assertEquals(-2, MyPTZ.do_ptz(dev, 0, MyPTZ.MOVE_RIGHT));
        waitFor(() -> cam.calls.contains("Stop"));
        List<String> calls = cam.calls;
        assertEquals(Arrays.asList("ContinuousMove", "Stop"), calls.subList(calls.size() - 2, calls.size()));
        assertEquals("0.2,0.0", cam.lastVelocity);
        assertEquals(false, cam.moving);
    }

    /** The calls AClass makes for a found device, with the host it takes from the XAddr. */
    private OnvifDevice connect(String password) {
        OnvifDevice dev = new OnvifDevice("http://127.0.0.1:" + cam.getHttpPort(), "admin", password);
        dev.Init_service_info();
        OnvifManager m = new OnvifManager();
        m.getServices(dev, (d, services) -> m.getDeviceInformation(d, (d2, info) -> {
            d2.serial = info.getSerialNumber();
            m.getMediaProfiles(d2, (d3, profiles) -> {
                d3.set_num_streams(profiles.size());
                for (OnvifMediaProfile p : profiles) {
                    m.getMediaStreamURI(d3, p, (d4, profile, uri) -> {
                        d4.uri_mediaProfiles.add(uri);
                        d4.tokens.add(profile.token);
                    });
                }
            });
            m.getPTZ(d2, (d3, ptzs, msg) -> d3.ptz_tokens.add(ptzs.get(0).getToken()));
        }));
        return dev;
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
