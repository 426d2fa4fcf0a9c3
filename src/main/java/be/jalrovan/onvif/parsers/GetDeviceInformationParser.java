/*
 * Walks a GetDeviceInformation reply with the inherited pull parser and fills a fresh
 * OnvifDeviceInformation from it. Every START_TAG named SerialNumber, at any depth and with any
 * prefix, is handled, so a later one overwrites an earlier one.
 */
package be.jalrovan.onvif.parsers;

import be.jalrovan.onvif.models.OnvifDeviceInformation;
import be.jalrovan.onvif.responses.OnvifResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the SerialNumber of a GetDeviceInformation response.
 */
public class GetDeviceInformationParser extends OnvifParser<OnvifDeviceInformation> {

    @Override
    public OnvifDeviceInformation parse(OnvifResponse response) {
        // A reply without SerialNumber leaves the default empty serial number in place.
        OnvifDeviceInformation info = new OnvifDeviceInformation();
        try {
            getXpp().setInput(new StringReader(response.getXml()));
            eventType = getXpp().getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && getXpp().getName().equals("SerialNumber")) {
                    // Steps from the start tag to the event that follows it, which for a filled
                    // element is its text.
                    getXpp().next();
                    info.setSerialNumber(getXpp().getText());
                }
                // Reading goes on after a match, so the loop only ends at END_DOCUMENT or on an
                // exception.
                eventType = getXpp().next();
            }
        } catch (XmlPullParserException | IOException e) {
            // The serial number stays empty.
            e.printStackTrace();
        }
        return info;
    }
}
