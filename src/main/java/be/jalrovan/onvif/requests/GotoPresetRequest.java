/*
 * Builds an ONVIF GotoPreset body that moves the camera to a stored preset. getXml joins an
 * optional ProfileToken, a PresetToken element and a fixed Speed block. getType reports
 * GotoPreset, and getListener returns the callback from the constructor.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifSetStopListener;
import be.jalrovan.onvif.models.OnvifType;

public class GotoPresetRequest implements OnvifRequest {

    public final static String TAG = "GotoPresetRequest";

    String ptz_token = null;
    String PresetToken = null;
    private OnvifSetStopListener listener = null;

    public GotoPresetRequest(String ptz_token, String presetToken, OnvifSetStopListener listener) {
        this.ptz_token = ptz_token;
        PresetToken = presetToken;
        this.listener = listener;
    }

    public OnvifSetStopListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        String ProfileToken = ptz_token != null ? "<ProfileToken>" + ptz_token + "</ProfileToken>" : "";
        // A null preset token becomes the text "null" inside the element, since string
        // concatenation converts it.
        String PresetName = "<PresetToken>" + PresetToken + "</PresetToken>";

        // Pan, tilt and zoom speed are always 1, whatever the caller wants.
        String Speed = "<Speed><PanTilt x=\"1\" y=\"1\" xmlns=\"http://www.onvif.org/ver10/schema\"/><Zoom x=\"1\" xmlns=\"http://www.onvif.org/ver10/schema\"/></Speed>";

        return "<GotoPreset xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">" + ProfileToken + PresetName + Speed + "</GotoPreset>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.GotoPreset;
    }
}
