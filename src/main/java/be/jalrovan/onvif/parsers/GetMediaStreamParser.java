/*
 * Pulls the stream address out of a GetStreamUri reply by scanning for the first start tag whose
 * local name is Uri. The value stays empty when no such tag is reached, including when parsing
 * fails before it.
 */
package be.jalrovan.onvif.parsers;

import be.jalrovan.onvif.responses.OnvifResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the Uri of a GetStreamUri response; an empty string when there is none.
 */
public class GetMediaStreamParser extends OnvifParser<String> {

    @Override
    public String parse(OnvifResponse response) {
        // The empty string is what callers get when no Uri start tag is reached, or when an
        // exception stops the loop first.
        String uri = "";
        try {
            getXpp().setInput(new StringReader(response.getXml()));
            eventType = getXpp().getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && getXpp().getName().equals("Uri")) {
                    getXpp().next();
                    uri = getXpp().getText();
                    // The loop stops at the first Uri found, so any later Uri element is never
                    // read.
                    break;
                }
                eventType = getXpp().next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return uri;
    }
}
