/*
 * Pulls the first PTZ node out of a GetNodes reply into a list of OnvifPTZInformation. The
 * inherited pull parser is fed the reply XML and advanced through the inherited eventType until
 * GetNodesResponse starts. Its first child, if it is a PTZNode, yields one entry and the scan then
 * stops, so the list holds zero or one entry. Parse and IO errors are printed, and whatever was
 * collected is returned.
 */
package be.jalrovan.onvif.parsers;

import be.jalrovan.onvif.models.OnvifPTZInformation;
import be.jalrovan.onvif.responses.OnvifResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetPTZParser extends OnvifParser<List<OnvifPTZInformation>> {
    public static final String TAG = GetPTZParser.class.getSimpleName();

    private final static String KEY_PROFILES = "GetNodesResponse";
    private static final String PTZNode_TAG = "PTZNode";

    public GetPTZParser() {
        super();
    }
    @Override
    public List<OnvifPTZInformation> parse(OnvifResponse response) {

        List<OnvifPTZInformation> ptzs = new ArrayList<>();
        try {
            getXpp().setInput(new StringReader(response.getXml()));

            eventType = getXpp().getEventType();
            boolean break_signal = false;
            while (true) {

                // Reaching the end without meeting a PTZNode returns an empty list.
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                else if (eventType == XmlPullParser.START_TAG && getXpp().getName().equals(KEY_PROFILES)) {
                    // nextTag passes over the whitespace of an indented reply.
                    eventType = getXpp().nextTag();
                    // If the first child is not a PTZNode, no entry is built and the scan moves on
                    // with next().
                    if (getXpp().getName().equalsIgnoreCase(PTZNode_TAG)) {
                        int AttriCount = 0;

                        String Token = null;
                        // Falls back to the node's tag name when no Name element follows
                        String Name = getXpp().getName();

                        OnvifPTZInformation ptz = new OnvifPTZInformation();
                        // The entry is added before it is filled, so it stays in the list with
                        // null fields if a read below throws.
                        ptzs.add(ptz);

                        AttriCount = getXpp().getAttributeCount();
                        // The token is the attribute named "token", wherever it stands.
                        if (AttriCount > 0) {
                            for (int i = 0; i < AttriCount; i++) {
                                if (getXpp().getAttributeName(i).equalsIgnoreCase("token")) {
                                    // If several attributes match case-insensitively, the last one
                                    // wins.
                                    Token = getXpp().getAttributeValue(i);
                                }
                            }
                            eventType = getXpp().nextTag();
                            if (getXpp().getName().equalsIgnoreCase("Name")) {
                                // next() moves onto the Name element's text content.
                                eventType = getXpp().next();
                                Name = getXpp().getText();
                            }
                        }
                        ptz.setToken(Token);
                        ptz.setName(Name);
                        ptz.setRelative_pan_tilt_uri(null);
                        break_signal = true; //TODO: 返回第一个，多于一个的情况暂不处理
                    }
                }
                if (break_signal){
                    break;
                }else {
                    eventType = getXpp().next();
                }
            }
        } catch (XmlPullParserException | IOException e1) {

            e1.printStackTrace();
        }
        return ptzs;
    }
}
