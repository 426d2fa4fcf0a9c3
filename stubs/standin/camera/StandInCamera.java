/*
 * Stand-in for an ONVIF IP camera (a device that can't be had here): a plain stand-in that lets
 * the app's ONVIF code run. On 127.0.0.1 only, on ephemeral ports, it answers the WS-Discovery
 * Probe over UDP (unicast to the sender), the SOAP calls GetServices, GetDeviceInformation,
 * GetProfiles, GetStreamUri, GetNodes and the PTZ calls over HTTP, and accepts (and holds) TCP
 * connections on its RTSP port; it streams nothing.
 */
package standin.camera;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HttpRequest;

/**
 * Fakes an ONVIF camera on loopback sockets. start() must run before the port and address getters,
 * because they read the sockets it opens. One daemon thread per socket answers discovery, SOAP
 * over HTTP and RTSP, and stop() closes all three along with the held connections. Tests read
 * calls, lastVelocity and moving to see what the app sent.
 */
public class StandInCamera {

    public String manufacturer = "StandIn";
    public String model = "SIC-1";
    public final String serial;
    /** An empty user name lets every call in without a UsernameToken. */
    public final String user;
    public final String password;
    /** With false there is no PTZ service and GetNodes is refused. */
    public boolean ptz = true;
    public final String[] profileTokens = {"Profile_1", "Profile_2"};
    public final String[] streamPaths = {"main", "sub"};

    /** PTZ state: the last ContinuousMove velocity "x,y" and whether the camera is moving. */
    public volatile String lastVelocity = null;
    public volatile boolean moving = false;
    /** Every SOAP call by its operation name; a refused one as "name refused". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private DatagramSocket udp;
    private ServerSocket http;
    private ServerSocket rtsp;
    private final List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());

    public StandInCamera(String serial, String user, String password) {
        this.serial = serial;
        this.user = user;
        this.password = password;
    }

    public int getDiscoveryPort() {
        return udp.getLocalPort();
    }

    public int getHttpPort() {
        return http.getLocalPort();
    }

    public int getRtspPort() {
        return rtsp.getLocalPort();
    }

    public String getXAddr() {
        return "http://127.0.0.1:" + getHttpPort() + "/onvif/device_service";
    }

    public String getStreamUri(int profile) {
        return "rtsp://127.0.0.1:" + getRtspPort() + "/" + streamPaths[profile];
    }

    public void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(0, local);
        http = new ServerSocket(0, 50, local);
        rtsp = new ServerSocket(0, 50, local);
        daemon(new Runnable() {
            public void run() {
                answerProbes();
            }
        });
        daemon(new Runnable() {
            public void run() {
                while (!http.isClosed()) {
                    try (Socket s = http.accept()) {
                        answerHttp(s);
                    } catch (IOException e) {
                        // a closed server ends the loop, a broken client is dropped
                    }
                }
            }
        });
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // Held connections never get a reply, whereas a real camera answers RTSP
                        // requests such as OPTIONS and DESCRIBE, so no RTSP handshake takes place
                        // here.
                        held.add(rtsp.accept());
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        udp.close();
        close(http);
        close(rtsp);
        synchronized (held) {
            for (Socket s : held) {
                close(s);
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "StandInCamera");
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    private void answerProbes() {
        byte[] buffer = new byte[8192];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                udp.receive(in);
                String probe = new String(in.getData(), 0, in.getLength(), "UTF-8");
                // Any datagram containing "Probe" is answered; the probe's Types and Scopes are
                // not matched, as a real WS-Discovery target does before it replies.
                if (!probe.contains("Probe")) {
                    continue;
                }
                String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"" +
                        " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">" +
                        "<s:Header><a:MessageID>uuid:" + java.util.UUID.randomUUID() + "</a:MessageID>" +
                        "<a:RelatesTo>" + find(probe, "MessageID") + "</a:RelatesTo>" +
                        "<a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>" +
                        "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action></s:Header>" +
                        "<s:Body><d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>urn:uuid:standin-" + serial +
                        "</a:Address></a:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types>" +
                        "<d:Scopes>onvif://www.onvif.org/hardware/" + model + "</d:Scopes>" +
                        "<d:XAddrs>" + getXAddr() + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>" +
                        "</d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
                byte[] out = reply.getBytes("UTF-8");
                udp.send(new DatagramPacket(out, out.length, in.getAddress(), in.getPort()));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** One request per connection: reads headers and body, answers, and closes. */
    private void answerHttp(Socket s) throws IOException {
        String request = new String(new HttpRequest(s.getInputStream()).body, "UTF-8");
        Matcher m = Pattern.compile("Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(request);
        String op = m.find() ? m.group(1) : "";
        int status = 200;
        String answer;
        if (!authorized(request)) {
            calls.add(op + " refused");
            status = 400;
            answer = fault("ter:NotAuthorized", "Sender not Authorized");
        } else if (op.equals("GetNodes") && !ptz) {
            calls.add(op + " refused");
            status = 400;
            answer = fault("ter:ActionNotSupported", "No PTZ");
        } else {
            calls.add(op);
            answer = reply(op, request);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"" +
                " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"" +
                " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"" +
                " xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>" + answer + "</s:Body></s:Envelope>";
        byte[] out = xml.getBytes("UTF-8");
        OutputStream os = s.getOutputStream();
        os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request") +
                "\r\nContent-Type: application/soap+xml; charset=utf-8\r\nContent-Length: " + out.length +
                "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        os.write(out);
        os.flush();
    }

    private String reply(String op, String request) {
        String base = "http://127.0.0.1:" + getHttpPort() + "/onvif/";
        switch (op) {
            case "GetServices":
                return "<tds:GetServicesResponse>" +
                        service("http://www.onvif.org/ver10/device/wsdl", base + "device_service") +
                        service("http://www.onvif.org/ver10/media/wsdl", base + "media_service") +
                        (ptz ? service("http://www.onvif.org/ver20/ptz/wsdl", base + "ptz_service") : "") +
                        "</tds:GetServicesResponse>";
            case "GetDeviceInformation":
                return "<tds:GetDeviceInformationResponse><tds:Manufacturer>" + manufacturer + "</tds:Manufacturer>" +
                        "<tds:Model>" + model + "</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion>" +
                        "<tds:SerialNumber>" + serial + "</tds:SerialNumber><tds:HardwareId>1</tds:HardwareId>" +
                        "</tds:GetDeviceInformationResponse>";
            case "GetProfiles": {
                StringBuilder b = new StringBuilder("<trt:GetProfilesResponse>");
                // Each profile carries only its token and a Name, while real GetProfiles responses
                // also hold the video source and encoder configurations.
                for (int i = 0; i < profileTokens.length; i++) {
                    b.append("<trt:Profiles token=\"").append(profileTokens[i]).append("\" fixed=\"true\"><tt:Name>")
                            .append(streamPaths[i]).append("</tt:Name></trt:Profiles>");
                }
                return b.append("</trt:GetProfilesResponse>").toString();
            }
            case "GetStreamUri": {
                String token = find(request, "ProfileToken");
                for (int i = 0; i < profileTokens.length; i++) {
                    if (profileTokens[i].equals(token)) {
                        return "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>" + getStreamUri(i) + "</tt:Uri>" +
                                "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:Timeout>PT0S</tt:Timeout>" +
                                "</trt:MediaUri></trt:GetStreamUriResponse>";
                    }
                }
                return fault("ter:NoProfile", "No such profile");
            }
            case "GetNodes":
                return "<tptz:GetNodesResponse><tptz:PTZNode token=\"PTZNode_1\" FixedHomePosition=\"false\">" +
                        "<tt:Name>PTZNode_1</tt:Name></tptz:PTZNode></tptz:GetNodesResponse>";
            case "ContinuousMove": {
                Matcher m = Pattern.compile("PanTilt[^>]*\\bx=\"([^\"]*)\"[^>]*\\by=\"([^\"]*)\"").matcher(request);
                lastVelocity = m.find() ? m.group(1) + "," + m.group(2) : null;
                moving = true;
                return "<tptz:ContinuousMoveResponse/>";
            }
            case "Stop":
                moving = false;
                return "<tptz:StopResponse/>";
            default:
                // Any other operation gets an empty success response, even an unknown one or the
                // empty name when no Body element matched, where a real SOAP service answers with
                // a fault.
                return "<tptz:" + op + "Response/>";
        }
    }

    private static String service(String namespace, String xaddr) {
        return "<tds:Service><tds:Namespace>" + namespace + "</tds:Namespace><tds:XAddr>" + xaddr +
                "</tds:XAddr><tds:Version><tt:Major>2</tt:Major><tt:Minor>0</tt:Minor></tds:Version></tds:Service>";
    }

    private static String fault(String subcode, String reason) {
        return "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode + "</s:Value></s:Subcode></s:Code>" +
                "<s:Reason><s:Text xml:lang=\"en\">" + reason + "</s:Text></s:Reason></s:Fault>";
    }

    /** The UsernameToken must name the user and carry Base64(SHA1(nonce + created + password)). */
    private boolean authorized(String request) {
        if (user.isEmpty()) {
            return true;
        }
        try {
            String nonce = find(request, "Nonce");
            String created = find(request, "Created");
            if (!user.equals(find(request, "Username")) || nonce == null || created == null) {
                return false;
            }
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(Base64.getDecoder().decode(nonce));
            sha1.update(created.getBytes("UTF-8"));
            sha1.update(password.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(find(request, "Password"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Text of the first element with this local name, or null. */
    private static String find(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }
}
