package be.jalrovan.onvif;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OnvifUtils {

    /**
     * The path of a URL, e.g. "/onvif/media_service" for "http://192.0.2.5:8080/onvif/media_service".
     * Text that is no URL is returned as it is.
     */
    public static String getPathFromURL(String url) {
        try {
            return new URL(url).getPath();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Moves the parser on to the next XAddr element and returns its text, leaving the parser on
     * that text.
     */
    public static String retrieveXAddr(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("XAddr")) {
                xpp.next();
                return xpp.getText();
            }
            eventType = xpp.next();
        }
        return null;
    }
}
