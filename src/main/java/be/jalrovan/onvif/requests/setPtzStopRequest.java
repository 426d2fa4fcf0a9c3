/*
 * Builds an ONVIF Stop body that halts PTZ motion for a profile. getXml wraps an optional
 * ProfileToken in a Stop element with no PanTilt or Zoom flags. getType reports StopMove, and
 * getListener returns the constructor's callback.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifSetStopListener;
import be.jalrovan.onvif.models.OnvifType;

public class setPtzStopRequest implements OnvifRequest {

    public final static String TAG = "setPtzStopRequest";

    String ptz_token = null;
    private OnvifSetStopListener listener = null;

    public setPtzStopRequest(String ptz_token, OnvifSetStopListener listener) {
        this.ptz_token = ptz_token;
        this.listener = listener;
    }

    public OnvifSetStopListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        // With a null token the body is just an empty Stop element.
        String ProfileToken = ptz_token != null ? "<ProfileToken>"+ptz_token+"</ProfileToken>" : "";
        return "<Stop xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">"+ProfileToken+"</Stop>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.StopMove;
    }
}
