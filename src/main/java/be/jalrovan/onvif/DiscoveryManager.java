package be.jalrovan.onvif;

import be.jalrovan.onvif.listeners.DiscoveryCallback;
import be.jalrovan.onvif.listeners.DiscoveryListener;
import be.jalrovan.onvif.models.Device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sends one WS-Discovery Probe (SOAP over UDP) and collects the ProbeMatches that come back within
 * the discovery timeout. The probe goes to the settings onvif.discovery.host and
 * onvif.discovery.port (system properties; the port may be a comma-separated list), by default the standard multicast group
 * 239.255.255.250:3702.
 */
public class DiscoveryManager {

    private int discoveryTimeout = 5000;

    public void setDiscoveryTimeout(int discoveryTimeout) {
        this.discoveryTimeout = discoveryTimeout;
    }

    /**
     * Returns at once; the probe is sent and the replies read on a background thread. The listener
     * gets every device found in one onDevicesFound call when the timeout has passed, on that
     * thread.
     */
    public void discover(final DiscoveryMode mode, final DiscoveryListener listener) {
        final List<Device> found = new ArrayList<>();
        final DiscoveryCallback callback = new DiscoveryCallback() {
            @Override
            public void onDiscoveryStarted() {
                listener.onDiscoveryStarted();
            }

            @Override
            public void onDevicesFound(List<Device> devices) {
                found.addAll(devices);
            }

            @Override
            public void onDiscoveryFinished() {
                listener.onDevicesFound(found);
            }
        };
        new Thread() {
            @Override
            public void run() {
                DatagramSocket server = null;
                try {
                    String host = System.getProperty("onvif.discovery.host", "239.255.255.250");
                    byte[] probe = probeXml(mode).getBytes("UTF-8");
                    server = new DatagramSocket();
                    // Several ports (comma-separated) stand for several devices on this machine.
                    for (String port : System.getProperty("onvif.discovery.port", "3702").split(",")) {
                        server.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(host), Integer.parseInt(port.trim())));
                    }
                } catch (IOException e) {
                    // No probe went out: the round ends with no device.
                    if (server != null) {
                        server.close();
                    }
                    callback.onDiscoveryFinished();
                    return;
                }
                new DiscoveryThread(server, discoveryTimeout, mode, callback).start();
            }
        }.start();
    }

    private static String probeXml(DiscoveryMode mode) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"" +
                " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"" +
                " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"" +
                " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">" +
                "<e:Header><w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID>" +
                "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>" +
                "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>" +
                "</e:Header><e:Body><d:Probe><d:Types>" + mode.type + "</d:Types></d:Probe></e:Body></e:Envelope>";
    }
}
