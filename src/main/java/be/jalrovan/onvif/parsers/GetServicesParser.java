/*
 * Builds an OnvifServices from a GetServices reply by walking every start tag with the inherited
 * pull parser. The text of each Namespace element picks which service path to set. The address
 * that OnvifUtils.retrieveXAddr then reads is cut down to a path with getPathFromURL. Parse and IO
 * errors are printed, and the partly filled result is returned.
 */
package be.jalrovan.onvif.parsers;

import be.jalrovan.onvif.OnvifUtils;
import be.jalrovan.onvif.models.OnvifServices;
import be.jalrovan.onvif.models.OnvifType;
import be.jalrovan.onvif.responses.OnvifResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetServicesParser extends OnvifParser<OnvifServices> {

    @Override
    public OnvifServices parse(OnvifResponse response) {
        OnvifServices onvifService = new OnvifServices();
        try {
            getXpp().setInput(new StringReader(response.getXml()));
            eventType = getXpp().getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (getXpp().getName().equals("Namespace")) {
                        // next() steps onto the Namespace element's text, so getText returns the
                        // namespace string.
                        getXpp().next();

                        String namespace = getXpp().getText();
                        // Unrecognised namespaces are ignored, and a later match for the same
                        // service overwrites an earlier one.
                        if (namespace.equals(OnvifType.GET_DEVICE_INFORMATION.namespace)) {
                            onvifService.setDeviceInformationPath(OnvifUtils.getPathFromURL(OnvifUtils.retrieveXAddr(getXpp())));
                        } else if (namespace.equals(OnvifType.GET_MEDIA_PROFILES.namespace) || namespace.equals(OnvifType.GET_STREAM_URI.namespace)) {
                            String url = OnvifUtils.retrieveXAddr(getXpp());
                            onvifService.setProfilesPath(OnvifUtils.getPathFromURL(url));
                            onvifService.setStreamURIPath(OnvifUtils.getPathFromURL(url));
                        }else if (namespace.equals(OnvifType.GET_PTZ.namespace)){
                            onvifService.setptzPath(OnvifUtils.getPathFromURL(OnvifUtils.retrieveXAddr(getXpp())));
                        }
                    }
                }
                eventType = getXpp().next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return onvifService;
    }

}
