/*
 * A parameterless request for the device's media profiles, answered in the media namespace.
 * GetMediaProfilesParser turns the reply into the profiles whose tokens later stream requests use.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifMediaProfilesListener;
import be.jalrovan.onvif.models.OnvifType;

public class GetMediaProfilesRequest implements OnvifRequest {

    public final static String TAG = "GetMediaProfilesRequest";

    private final OnvifMediaProfilesListener listener;

    public GetMediaProfilesRequest(OnvifMediaProfilesListener listener) {
        this.listener = listener;
    }

    public OnvifMediaProfilesListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        // A self-closing element with no children; its namespace matches
        // OnvifType.GET_MEDIA_PROFILES.
        return "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.GET_MEDIA_PROFILES;
    }
}
