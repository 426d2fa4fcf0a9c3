package be.jalrovan.onvif.parsers;

import be.jalrovan.onvif.responses.OnvifResponse;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base of the reply parsers: a namespace-aware pull parser (element names come without their
 * prefix) and the current event type. One instance parses one reply at a time.
 */
public abstract class OnvifParser<T> {

    private XmlPullParser xpp;
    protected int eventType;

    public OnvifParser() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    public XmlPullParser getXpp() {
        return xpp;
    }

    public abstract T parse(OnvifResponse response);
}
