/*
 * Builds an ONVIF SetPreset body that stores the camera's current position under a name. getXml
 * joins an optional ProfileToken and a PresetName element. getType reports SetPreset, and
 * getListener returns the constructor's callback.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifSetStopListener;
import be.jalrovan.onvif.models.OnvifType;

import android.text.TextUtils;

public class SetPresetRequest implements OnvifRequest {

    public final static String TAG = "SetPresetRequest";

    String ptz_token = null;
    String PresetName = null;

    private OnvifSetStopListener listener = null;

    public SetPresetRequest(String ptz_token, String presetToken, OnvifSetStopListener listener) {
        this.ptz_token = ptz_token;
        // The presetToken argument is stored and sent as the preset name, not as a token.
        PresetName = presetToken;
        this.listener = listener;
    }

    public OnvifSetStopListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        String ProfileToken = ptz_token != null ? "<ProfileToken>" + ptz_token + "</ProfileToken>" : "";
        // The local shadows the field, so this.PresetName is needed to reach the stored name.
        // htmlEncode escapes markup characters, so "A&B" is sent as "A&amp;B".
        String PresetName = "<PresetName>" + TextUtils.htmlEncode(this.PresetName) + "</PresetName>";

        return "<SetPreset xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">" + ProfileToken + PresetName + "</SetPreset>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.SetPreset;
    }
}
