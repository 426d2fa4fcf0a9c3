/*
 * Callback for the result of a relative-move request on a device, with a message.
 */
package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.OnvifDevice;

public interface OnvifSetRelativeMoveListener {
    void onSetrelativeMoveReceived(OnvifDevice device, String msg);
}
