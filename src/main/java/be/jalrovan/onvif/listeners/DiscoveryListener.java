package be.jalrovan.onvif.listeners;

import be.jalrovan.onvif.models.Device;

import java.util.List;

/**
 * Told when a discovery starts, and once at its end with every device that answered (an empty
 * list when none did or the probe could not be sent). Called on the discovery thread.
 */
public interface DiscoveryListener {

    void onDiscoveryStarted();

    void onDevicesFound(List<Device> devices);
}
