package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.models.OnvifMediaProfile;

/**
 * Callback for the stream URI of one media profile of a device.
 */
public interface OnvifMediaStreamURIListener {
    void onMediaStreamURIReceived(OnvifDevice device, OnvifMediaProfile profile, String uri);
}
