/*
 * Collects the media profiles of a GetProfiles reply in document order, one per Profiles start
 * tag. Matching is by local name, because the parser is namespace-aware, so a prefixed
 * trt:Profiles also counts. On an error the list read so far is returned.
 */
package be.jalrovan.onvif.parsers;

import be.jalrovan.onvif.models.OnvifMediaProfile;
import be.jalrovan.onvif.responses.OnvifResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One OnvifMediaProfile per Profiles element of a GetProfiles response, with its token attribute.
 */
public class GetMediaProfilesParser extends OnvifParser<List<OnvifMediaProfile>> {

    @Override
    public List<OnvifMediaProfile> parse(OnvifResponse response) {
        List<OnvifMediaProfile> profiles = new ArrayList<>();
        try {
            getXpp().setInput(new StringReader(response.getXml()));
            eventType = getXpp().getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The token attribute is looked up with a null namespace, so it is matched by name
                // alone. A Profiles element without one yields a profile whose token is null,
                // because getAttributeValue returns null for a missing attribute.
                if (eventType == XmlPullParser.START_TAG && getXpp().getName().equals("Profiles")) {
                    profiles.add(new OnvifMediaProfile(getXpp().getAttributeValue(null, "token")));
                }
                eventType = getXpp().next();
            }
        } catch (XmlPullParserException | IOException e) {
            // The profiles read so far are returned.
            e.printStackTrace();
        }
        return profiles;
    }
}
