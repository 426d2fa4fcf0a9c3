package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.Device;

import java.util.List;

/**
 * Used by DiscoveryThread: onDevicesFound comes once per reply, onDiscoveryFinished once at the end.
 */
public interface DiscoveryCallback {

    void onDiscoveryStarted();

    void onDevicesFound(List<Device> devices);

    void onDiscoveryFinished();
}
