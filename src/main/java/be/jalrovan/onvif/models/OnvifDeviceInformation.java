package be.jalrovan.onvif.models;

/**
 * What GetDeviceInformation tells of a device; only the serial number is kept.
 */
public class OnvifDeviceInformation {

    private String serialNumber = "";

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
