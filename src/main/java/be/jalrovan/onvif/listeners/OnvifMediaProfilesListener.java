package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.models.OnvifMediaProfile;

import java.util.List;

/**
 * Callback for the media profiles read for a device.
 */
public interface OnvifMediaProfilesListener {
    void onMediaProfilesReceived(OnvifDevice device, List<OnvifMediaProfile> mediaProfiles);
}
