package am.am.archive;

/**
 * Stream paths tried for an RTSP camera added by its address. The first one is the path the
 * smart connect puts after "rtsp://address/".
 */
public class Alarmer {

    public static String[] all_streams = {
            "",
            "live",
            "stream1",
            "h264",
            "11",
            "onvif1",
            "live/ch00_0",
            "cam/realmonitor?channel=1&subtype=0"
    };

    /**
     * The stream on the host and port of uri: "rtsp://cam:554/x" with "live" gives
     * "rtsp://cam:554/live", "cam" with "" gives "rtsp://cam/". Any scheme and resource of uri
     * are dropped.
     */
    public static String construct_rtsp_url(String uri, String stream) {
        String host = uri;
        int start = host.indexOf("://");
        if (start != -1) host = host.substring(start + 3);
        int end = host.indexOf('/');
        if (end != -1) host = host.substring(0, end);
        return "rtsp://" + host + "/" + stream;
    }
}
