/*
 * Builds a GetPresets body for the PTZ service and keeps the OnvifSetStopListener passed in. The
 * profile token is optional.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifSetStopListener;
import be.jalrovan.onvif.models.OnvifType;

/**
 * Builds a GetPresets body for the PTZ service.
 */
public class GetPresetsRequest implements OnvifRequest {

    public final static String TAG = "GetPresetsRequest";

    String ptz_token = null;
    private OnvifSetStopListener listener = null;

    /**
     * ptz_token may be null; getXml then builds a body without a profile token.
     */
    public GetPresetsRequest(String ptz_token, OnvifSetStopListener listener) {
        this.ptz_token = ptz_token;
        this.listener = listener;
    }

    public OnvifSetStopListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        // With token "p1" this gives <ProfileToken>p1</ProfileToken>; with null it is empty, so
        // the body becomes an empty GetPresets element.
        String ProfileToken = ptz_token != null ? "<ProfileToken>" + ptz_token + "</ProfileToken>" : "";
        return "<GetPresets xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">" + ProfileToken + "</GetPresets>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.GetPresets;
    }
}
