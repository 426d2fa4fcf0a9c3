/*
 * A parameterless request for the device's identity data, whose answer GetDeviceInformationParser
 * reads. It holds the listener that is meant to receive that result.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifDeviceInformationListener;
import be.jalrovan.onvif.models.OnvifType;

public class GetDeviceInformationRequest implements OnvifRequest {

    public final static String TAG = "GetDeviceInformationRequest";

    private final OnvifDeviceInformationListener listener;

    public GetDeviceInformationRequest(OnvifDeviceInformationListener listener) {
        this.listener = listener;
    }

    public OnvifDeviceInformationListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        // A self-closing element with no children; its namespace matches the one
        // OnvifType.GET_DEVICE_INFORMATION carries.
        return "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.GET_DEVICE_INFORMATION;
    }
}
