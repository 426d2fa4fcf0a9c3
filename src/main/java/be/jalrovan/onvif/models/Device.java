package be.jalrovan.onvif.models;

/**
 * A device found on the network: its host (an address, or scheme, address and port) and the
 * credentials used to talk to it.
 */
public abstract class Device {

    public String host;
    private String username;
    private String password;

    public Device(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public abstract DeviceType getType();
}
