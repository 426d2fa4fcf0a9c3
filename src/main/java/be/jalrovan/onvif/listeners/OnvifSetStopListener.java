/*
 * Callback for the result of a stop request on a device, with a message.
 */
package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.OnvifDevice;

public interface OnvifSetStopListener {
    void onSetStopReceived(OnvifDevice device, String msg);
}
