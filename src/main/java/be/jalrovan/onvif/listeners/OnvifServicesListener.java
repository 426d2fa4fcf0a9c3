package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.models.OnvifServices;

/**
 * Callback for the service paths read for a device.
 */
public interface OnvifServicesListener {
    void onServicesReceived(OnvifDevice device, OnvifServices services);
}
