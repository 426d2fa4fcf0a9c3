/*
 * The first call to a device, asking the device service to list its services; the answer can fill
 * the paths kept in OnvifServices.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifServicesListener;
import be.jalrovan.onvif.models.OnvifType;

public class GetServicesRequest implements OnvifRequest {

    public final static String TAG = "GetServicesRequest";

    private final OnvifServicesListener listener;

    public GetServicesRequest(OnvifServicesListener listener) {
        this.listener = listener;
    }

    public OnvifServicesListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        // IncludeCapability false asks for the service list without each service's capability
        // details.
        return "<GetServices xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><IncludeCapability>false</IncludeCapability></GetServices>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.GET_SERVICES;
    }
}
