package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.models.OnvifDeviceInformation;

/**
 * Callback for the information (serial number) read for a device.
 */
public interface OnvifDeviceInformationListener {
    void onDeviceInformationReceived(OnvifDevice device, OnvifDeviceInformation deviceInformation);
}
