package be.jalrovan.onvif.models;

/**
 * One media profile of a device, known by its token.
 */
public class OnvifMediaProfile {

    public String token;

    public OnvifMediaProfile(String token) {
        this.token = token;
    }
}
