/*
 * Builds the XML body of an ONVIF PTZ AbsoluteMove call. getXml joins an optional ProfileToken
 * element and a Position element whose PanTilt x and y are the strings given to the constructor,
 * in the generic position space. getType tags the request as AbsoluteMove, and getListener returns
 * the callback passed in.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifSetStopListener;
import be.jalrovan.onvif.models.OnvifType;

public class AbsoluteMoveRequest implements OnvifRequest {

    public final static String TAG = "AbsoluteMoveRequest";

    String vx = "0";
    String vy = "0";
    String ptz_token = null;
    String PresetToken = null;
    private OnvifSetStopListener listener = null;

    public AbsoluteMoveRequest(String ptz_token, String vx, String vy, OnvifSetStopListener listener) {
        this.ptz_token = ptz_token;
        this.vx = vx;
        this.vy = vy;
        this.listener = listener;
    }

    public OnvifSetStopListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        // When no profile token is set, the ProfileToken element is left out entirely rather than
        // sent empty.
        String ProfileToken = ptz_token != null ? "<ProfileToken>" + ptz_token + "</ProfileToken>" : "";
        // vx and vy go into the attributes exactly as given, so the caller must pass already
        // formatted numbers such as "0.5".
        String Position = "<Position><PanTilt space=\"http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace\"  xmlns=\"http://www.onvif.org/ver10/schema\" x=\"" +
                vx + "\" y=\"" + vy + "\"/></Position>";

        return "<AbsoluteMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">" + ProfileToken + Position + "</AbsoluteMove>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.AbsoluteMove;
    }
}
