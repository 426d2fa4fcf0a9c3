package be.jalrovan.onvif;

/**
 * What a discovery probes for; the value is the WS-Discovery Types of the probe.
 */
public enum DiscoveryMode {
    ONVIF("dn:NetworkVideoTransmitter");

    public final String type;

    DiscoveryMode(String type) {
        this.type = type;
    }
}
