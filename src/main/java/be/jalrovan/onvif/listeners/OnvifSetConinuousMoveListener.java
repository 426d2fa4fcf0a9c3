/*
 * Callback for the result of a continuous-move request on a device, with a message.
 */
package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.OnvifDevice;

public interface OnvifSetConinuousMoveListener {

    void onSetConinuousMoveReceived(OnvifDevice device, String msg);
}
