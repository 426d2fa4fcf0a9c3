/*
 * Asks the device for its PTZ nodes: getXml returns a fixed, empty GetNodes element, getType tags
 * it GET_PTZ, and the listener from the constructor is kept for whoever handles the reply.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifPtzListener;
import be.jalrovan.onvif.models.OnvifType;

public class GetPTZRequest implements OnvifRequest {

    public final static String TAG = "GetPTZRequest";

    private final OnvifPtzListener listener;

    public GetPTZRequest(OnvifPtzListener listener) {
        this.listener = listener;
    }

    public OnvifPtzListener getListener() {
        return listener;
    }

    @Override
    public OnvifType getType() {
        return OnvifType.GET_PTZ;
    }

    @Override
    public String getXml() {
        return "<GetNodes xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\"/>";
    }
}
