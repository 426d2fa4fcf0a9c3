/*
 * Builds an ONVIF ContinuousMove body that starts pan and tilt at the given velocities in the
 * generic velocity space. With yes_stop set, getXml sends zero velocity instead, which halts
 * motion through the same request type. getType reports ContinuousMove, and getListener returns
 * the callback from the constructor.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifSetConinuousMoveListener;
import be.jalrovan.onvif.models.OnvifType;

public class setPtzMoveRequest implements OnvifRequest {

    public final static String TAG = "setPtzMoveRequest";
    String vx="0";
    String vy="0";
    String ptz_token = null;
    String ptz_space = null;
    boolean yes_stop=false;
    int timeout = 0;

    private OnvifSetConinuousMoveListener listener = null;

    public setPtzMoveRequest(String ptz_token, String ptz_space, String vx, String vy, OnvifSetConinuousMoveListener listener,boolean yes_stop) {
        this.ptz_token = ptz_token;
        this.ptz_space = ptz_space;
        this.vx = vx;
        this.vy = vy;
        this.listener = listener;
        this.yes_stop = yes_stop;
    }

    public OnvifSetConinuousMoveListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        String ProfileToken = ptz_token != null ? "<ProfileToken>"+ptz_token+"</ProfileToken>" : "";
        // This writes the fields, not locals. After a call with yes_stop true, vx and vy stay "0"
        // for every later call as well.
        if(yes_stop) {
            vx="0";
            vy="0";
        }
        String velocity="<Velocity><PanTilt space=\"http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace\" xmlns=\"http://www.onvif.org/ver10/schema\" x=\""+
                vx+"\" y=\""+vy+"\"/>";

        // The velocity string leaves Velocity open; it is closed here, after the PanTilt element.
        return "<ContinuousMove xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">"+ProfileToken+velocity+"</Velocity></ContinuousMove>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.ContinuousMove;
    }
}
