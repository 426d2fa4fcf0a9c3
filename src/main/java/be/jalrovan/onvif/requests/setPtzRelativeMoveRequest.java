/*
 * Builds an ONVIF RelativeMove body that shifts pan and tilt by the given amounts in the generic
 * translation space. getXml joins an optional ProfileToken and a Translation element. getType
 * reports RelativeMove, and getListener returns the callback from the constructor.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifSetRelativeMoveListener;
import be.jalrovan.onvif.models.OnvifType;

public class setPtzRelativeMoveRequest implements OnvifRequest {

    public final static String TAG = "setPtzRelativeMoveRequest";

    String vx;
    String vy;
    String ptz_token = null;

    int vx_speed = 2;
    int vy_speed = 0;

    private OnvifSetRelativeMoveListener listener = null;

    public setPtzRelativeMoveRequest(String ptz_token,String vx,String vy, OnvifSetRelativeMoveListener listener) {
        this.ptz_token = ptz_token;
        this.vx =vx;
        this.vy =vy;
        this.listener = listener;
    }

    public OnvifSetRelativeMoveListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {

        String ProfileToken = ptz_token != null ? "<ProfileToken>"+ptz_token+"</ProfileToken>" : "";

        // Translation stops mid-tag after the y attribute. The return line adds the space, the
        // schema namespace and the closing of PanTilt, Translation and RelativeMove, so the two
        // pieces only form well-formed XML together.
        String Translation="<Translation><PanTilt x=\""+
                vx+"\" y=\""+vy+"\"";

        return "<RelativeMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">"+ProfileToken+Translation+" space=\"http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Translation></RelativeMove>";

    }

    @Override
    public OnvifType getType() {
        return OnvifType.RelativeMove;
    }
}
