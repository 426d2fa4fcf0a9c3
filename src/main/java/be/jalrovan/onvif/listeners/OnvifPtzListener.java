/*
 * Callback that hands over the PTZ nodes found for a device, plus a message string.
 */
package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.models.OnvifPTZInformation;

import java.util.List;

public interface OnvifPtzListener {

    void onPtzReceived(OnvifDevice device, List<OnvifPTZInformation> pTZInformation,String msg);
}
