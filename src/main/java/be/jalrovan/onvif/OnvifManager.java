/*
 * Turns each ONVIF call into a SOAP envelope, posts it to the device from one shared worker
 * thread, and hands the parsed reply to the caller's listener through a main-thread handler. Each
 * public method reads a service path from device.getPath() on the caller's thread and wraps its
 * arguments and listener in a request object. execute queues that request, post sends it and
 * returns the reply text, and answer parses it by request type into a Runnable that is posted to
 * the main thread. Paths replaced by a services answer apply only to calls made after that answer.
 * The PTZ calls read profile tokens and PTZ spaces from lists held on the device.
 */
package be.jalrovan.onvif;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import be.jalrovan.onvif.listeners.OnvifDeviceInformationListener;
import be.jalrovan.onvif.listeners.OnvifMediaProfilesListener;
import be.jalrovan.onvif.listeners.OnvifMediaStreamURIListener;
import be.jalrovan.onvif.listeners.OnvifPtzListener;
import be.jalrovan.onvif.listeners.OnvifServicesListener;
import be.jalrovan.onvif.listeners.OnvifSetConinuousMoveListener;
import be.jalrovan.onvif.listeners.OnvifSetRelativeMoveListener;
import be.jalrovan.onvif.listeners.OnvifSetStopListener;
import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.models.OnvifDeviceInformation;
import be.jalrovan.onvif.models.OnvifMediaProfile;
import be.jalrovan.onvif.models.OnvifPTZInformation;
import be.jalrovan.onvif.models.OnvifServices;
import be.jalrovan.onvif.parsers.GetDeviceInformationParser;
import be.jalrovan.onvif.parsers.GetMediaProfilesParser;
import be.jalrovan.onvif.parsers.GetMediaStreamParser;
import be.jalrovan.onvif.parsers.GetPTZParser;
import be.jalrovan.onvif.parsers.GetServicesParser;
import be.jalrovan.onvif.requests.AbsoluteMoveRequest;
import be.jalrovan.onvif.requests.GetDeviceInformationRequest;
import be.jalrovan.onvif.requests.GetMediaProfilesRequest;
import be.jalrovan.onvif.requests.GetMediaStreamRequest;
import be.jalrovan.onvif.requests.GetPTZRequest;
import be.jalrovan.onvif.requests.GetPresetsRequest;
import be.jalrovan.onvif.requests.GetServicesRequest;
import be.jalrovan.onvif.requests.GotoPresetRequest;
import be.jalrovan.onvif.requests.OnvifRequest;
import be.jalrovan.onvif.requests.SetPresetRequest;
import be.jalrovan.onvif.requests.setPtzMoveRequest;
import be.jalrovan.onvif.requests.setPtzRelativeMoveRequest;
import be.jalrovan.onvif.requests.setPtzStopRequest;
import be.jalrovan.onvif.responses.OnvifResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends ONVIF calls as SOAP 1.2 over HTTP to the device's host at the path of the service that
 * answers them (OnvifDevice.getPath(), filled by getServices). A device with a user name signs
 * every call with a WS-Security UsernameToken (PasswordDigest).
 * <p>
 * Calls return at once. The network work runs on one background thread shared by every manager,
 * so the calls reach the devices in the order they were made (a ContinuousMove before the Stop
 * that follows it). Listeners are called on the main thread.
 * <p>
 * A reply other than HTTP 200 (a SOAP Fault such as NotAuthorized with 400, or 401), or no reply,
 * calls no listener: the caller's chain of calls stops there.
 */
public class OnvifManager {

    public final static String TAG = OnvifManager.class.getSimpleName();

    /**
     * Used for both the connect timeout and the read timeout, so a silent device is given up after
     * about 10 s to connect and about 10 s for each read.
     */
    private final static int TIMEOUT_ms = 10000;
    /**
     * Static, so all managers share one queue: a device that times out holds up every later call,
     * to any device, for up to the timeouts.
     */
    private final static ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so every listener runs on the UI thread even though the parsing
     * and network work run on the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void getServices(final OnvifDevice device, final OnvifServicesListener listener) {
        // Sent on the device-information path because the service paths are what this call reads.
        // Calls made before its answer arrives have already taken their paths from the old values.
        execute(device, device.getPath().getDeviceInformationPath(), new GetServicesRequest(listener));
    }

    public void getDeviceInformation(OnvifDevice device, OnvifDeviceInformationListener listener) {
        execute(device, device.getPath().getDeviceInformationPath(), new GetDeviceInformationRequest(listener));
    }

    public void getMediaProfiles(OnvifDevice device, OnvifMediaProfilesListener listener) {
        execute(device, device.getPath().getProfilesPath(), new GetMediaProfilesRequest(listener));
    }

    public void getMediaStreamURI(OnvifDevice device, OnvifMediaProfile profile, OnvifMediaStreamURIListener listener) {
        // The profile travels inside the request so the listener gets it back together with the
        // URI.
        execute(device, device.getPath().getStreamURIPath(), new GetMediaStreamRequest(profile, listener));
    }

    public void getPTZ(OnvifDevice device, OnvifPtzListener listener) {
        execute(device, device.getPath().getptzPath(), new GetPTZRequest(listener));
    }

    /**
     * The PTZ calls name the media profile whose index is given (device.tokens); an index out of
     * range sends no ProfileToken.
     */
    public void setPtzMove(OnvifDevice device, int token, String xVelocity, String yVelocity, OnvifSetConinuousMoveListener listener, boolean auto_stop) {
        // Only the first PTZ space is sent; an empty ptz_spaces list sends null there. auto_stop
        // is passed through to the request unchanged.
        execute(device, device.getPath().getptzPath(), new setPtzMoveRequest(item(device.tokens, token), item(device.ptz_spaces, 0), xVelocity, yVelocity, listener, auto_stop));
    }

    public void setPtzStop(OnvifDevice device, int token, OnvifSetStopListener listener) {
        execute(device, device.getPath().getptzPath(), new setPtzStopRequest(item(device.tokens, token), listener));
    }

    public void setPtzRelativeMove(OnvifDevice device, int token, String x, String y, OnvifSetRelativeMoveListener listener) {
        execute(device, device.getPath().getptzPath(), new setPtzRelativeMoveRequest(item(device.tokens, token), x, y, listener));
    }

    public void setAbsoluteMove(OnvifDevice device, int token, String x, String y, OnvifSetStopListener listener) {
        execute(device, device.getPath().getptzPath(), new AbsoluteMoveRequest(item(device.tokens, token), x, y, listener));
    }

    public void SetPresetRequest(OnvifDevice device, String presetName, int token, OnvifSetStopListener listener) {
        execute(device, device.getPath().getptzPath(), new SetPresetRequest(item(device.tokens, token), presetName, listener));
    }

    public void GotoPresetRequest(OnvifDevice device, String presetToken, int token, OnvifSetStopListener listener) {
        execute(device, device.getPath().getptzPath(), new GotoPresetRequest(item(device.tokens, token), presetToken, listener));
    }

    public void GetPresetsRequest(OnvifDevice device, int token, OnvifSetStopListener listener) {
        execute(device, device.getPath().getptzPath(), new GetPresetsRequest(item(device.tokens, token), listener));
    }

    /**
     * Turns a bad index into null instead of an exception: with two tokens, index 2 or -1 gives
     * null.
     */
    private static String item(List<String> list, int index) {
        return (index >= 0 && index < list.size()) ? list.get(index) : null;
    }

    private void execute(final OnvifDevice device, final String path, final OnvifRequest request) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread until the reply arrives or a timeout ends the call;
                // the caller has already returned.
                String xml = post(device, path, request);
                // A null result from post means an error reply or no reply, so no listener is
                // called.
                if (xml != null) {
                    // The reply parsers read element after element, so the spaces between them
                    // (a reply laid out on several lines) are taken away first.
                    handler.post(answer(device, new OnvifResponse<>(request, xml.replaceAll(">\\s+<", "><"))));
                }
            }
        });
    }

    /**
     * Parses a reply (on the worker thread) and returns the listener call to run on the main
     * thread. The PTZ listeners get the reply's XML as their message.
     */
    private Runnable answer(final OnvifDevice device, final OnvifResponse<OnvifRequest> response) {
        final OnvifRequest request = response.getRequest();
        final String xml = response.getXml();
        // Each case casts the request to the class that the matching public method creates, so a
        // type must always come with its own request class.
        switch (request.getType()) {
            case GET_SERVICES: {
                // Parsing is done here on the worker, before posting, so the main thread only runs
                // the listener.
                final OnvifServices services = new GetServicesParser().parse(response);
                return new Runnable() {
                    @Override
                    public void run() {
                        // The new paths are set on the main thread before the listener runs, so
                        // calls the listener makes from here already use them.
                        device.setPath(services);
                        ((GetServicesRequest) request).getListener().onServicesReceived(device, services);
                    }
                };
            }
            case GET_DEVICE_INFORMATION: {
                final OnvifDeviceInformation info = new GetDeviceInformationParser().parse(response);
                return new Runnable() {
                    @Override
                    public void run() {
                        ((GetDeviceInformationRequest) request).getListener().onDeviceInformationReceived(device, info);
                    }
                };
            }
            case GET_MEDIA_PROFILES: {
                final List<OnvifMediaProfile> profiles = new GetMediaProfilesParser().parse(response);
                return new Runnable() {
                    @Override
                    public void run() {
                        ((GetMediaProfilesRequest) request).getListener().onMediaProfilesReceived(device, profiles);
                    }
                };
            }
            case GET_STREAM_URI: {
                final String uri = new GetMediaStreamParser().parse(response);
                return new Runnable() {
                    @Override
                    public void run() {
                        GetMediaStreamRequest r = (GetMediaStreamRequest) request;
                        // Sends back the profile kept in the request together with the parsed URI.
                        r.getListener().onMediaStreamURIReceived(device, r.getMediaProfile(), uri);
                    }
                };
            }
            case GET_PTZ: {
                // The listener gets both the parsed PTZ list and the raw reply text.
                final List<OnvifPTZInformation> ptzs = new GetPTZParser().parse(response);
                return new Runnable() {
                    @Override
                    public void run() {
                        ((GetPTZRequest) request).getListener().onPtzReceived(device, ptzs, xml);
                    }
                };
            }
            // Move replies are not parsed; the listener receives only the reply XML.
            case ContinuousMove:
                return new Runnable() {
                    @Override
                    public void run() {
                        ((setPtzMoveRequest) request).getListener().onSetConinuousMoveReceived(device, xml);
                    }
                };
            case RelativeMove:
                return new Runnable() {
                    @Override
                    public void run() {
                        ((setPtzRelativeMoveRequest) request).getListener().onSetrelativeMoveReceived(device, xml);
                    }
                };
            default: {
                // Stop, AbsoluteMove and the preset calls all report to an OnvifSetStopListener.
                final OnvifSetStopListener listener = stopListener(request);
                return new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread with the listener chosen on the worker by
                        // stopListener.
                        listener.onSetStopReceived(device, xml);
                    }
                };
            }
        }
    }

    /**
     * Maps the request types that share OnvifSetStopListener to the getter of their request class.
     */
    private static OnvifSetStopListener stopListener(OnvifRequest request) {
        switch (request.getType()) {
            case StopMove:
                return ((setPtzStopRequest) request).getListener();
            case AbsoluteMove:
                return ((AbsoluteMoveRequest) request).getListener();
            case SetPreset:
                return ((SetPresetRequest) request).getListener();
            case GotoPreset:
                return ((GotoPresetRequest) request).getListener();
            default:
                // Every type not matched above is cast to GetPresetsRequest here.
                return ((GetPresetsRequest) request).getListener();
        }
    }

    /**
     * Posts the call and returns the reply's XML, or null for an error reply or no reply.
     */
    private static String post(OnvifDevice device, String path, OnvifRequest request) {
        HttpURLConnection connection = null;
        try {
            String base = device.host.startsWith("http") ? device.host : "http://" + device.host;
            // The path is appended directly, so it must begin with "/" for the URL to join
            // correctly.
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_ms);
            connection.setReadTimeout(TIMEOUT_ms);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            // The envelope is rebuilt for every call, so each post carries a fresh nonce and
            // creation time.
            byte[] body = envelope(device, request).getBytes("UTF-8");
            // The length is counted in UTF-8 bytes rather than characters, so the declared
            // Content-Length matches what is written.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Only 200 counts as an answer; a 204 or any other code returns null just as an error
            // does.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops when read returns -1 at end of stream; with a non-empty buffer, read does not
            // return 0.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The reply is always decoded as UTF-8, whatever charset the response declares.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            // Every failure, including a bad URL, a timeout or a digest error, is reported as no
            // reply.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The request's XML is placed in the Body exactly as it is, and the security block becomes the
     * whole Header.
     */
    private static String envelope(OnvifDevice device, OnvifRequest request) throws Exception {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">" +
                "<soap:Header>" + security(device.getUsername(), device.getPassword()) + "</soap:Header>" +
                "<soap:Body>" + request.getXml() + "</soap:Body></soap:Envelope>";
    }

    /**
     * The UsernameToken: PasswordDigest = Base64(SHA1(nonce + created + password)). Empty when the
     * device has no user name.
     */
    private static String security(String username, String password) throws Exception {
        // With a null or empty user name the Header stays empty and the call is sent without
        // credentials.
        if (username == null || username.isEmpty()) {
            return "";
        }
        // 16 random bytes are drawn for every call; the same bytes are hashed and sent
        // Base64-encoded as the Nonce.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // Second precision in UTC with a literal Z; the Locale is fixed so the digits are always
        // ASCII whatever the phone's language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());
        // The hash covers the raw nonce bytes rather than their Base64 text, then the Created
        // text, then the password in UTF-8, in that order; a null password is hashed as empty.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes("UTF-8"));
        sha1.update((password == null ? "" : password).getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 on one line, so no line break ends up inside the Password
        // element.
        String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
        // The user name is placed into the XML as it is, while the digest and nonce are both
        // Base64 text.
        return "<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
                "<UsernameToken><Username>" + username + "</Username>" +
                "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">" + digest + "</Password>" +
                "<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</Nonce>" +
                "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" + created + "</Created>" +
                "</UsernameToken></Security>";
    }
}
