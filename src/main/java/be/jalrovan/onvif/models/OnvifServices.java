/*
 * A mutable holder of one request path per service call, whose setters let GetServices results
 * replace the defaults one by one. Each getter returns whatever was last set, so a path not
 * reported by the device keeps DEFAULT_PATH.
 */
package be.jalrovan.onvif.models;

/**
 * Paths of the device's services, read from GetServices. Until then every service is asked at the
 * standard device service path.
 */
public class OnvifServices {

    /**
     * The shared starting value of all four paths, so calls still have a target before, or
     * without, a GetServices answer.
     */
    private final static String DEFAULT_PATH = "/onvif/device_service";

    private String deviceInformationPath = DEFAULT_PATH;
    private String profilesPath = DEFAULT_PATH;
    private String streamURIPath = DEFAULT_PATH;
    private String ptzPath = DEFAULT_PATH;

    public String getDeviceInformationPath() {
        return deviceInformationPath;
    }

    public void setDeviceInformationPath(String deviceInformationPath) {
        this.deviceInformationPath = deviceInformationPath;
    }

    public String getProfilesPath() {
        return profilesPath;
    }

    public void setProfilesPath(String profilesPath) {
        this.profilesPath = profilesPath;
    }

    public String getStreamURIPath() {
        return streamURIPath;
    }

    public void setStreamURIPath(String streamURIPath) {
        this.streamURIPath = streamURIPath;
    }

    /**
     * The ptz accessors keep the lowercase ptz in their names, so callers must spell them
     * getptzPath and setptzPath.
     */
    public String getptzPath() {
        return ptzPath;
    }

    public void setptzPath(String ptzPath) {
        this.ptzPath = ptzPath;
    }
}
