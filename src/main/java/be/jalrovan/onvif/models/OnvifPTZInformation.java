/*
 * Plain holder for one PTZ node read from a GetNodes reply: its token, name and relative pan/tilt
 * URI, with a toString for logging.
 */
package be.jalrovan.onvif.models;

public class OnvifPTZInformation {
    public static final String TAG = OnvifPTZInformation.class.getSimpleName();

    private String Token;
    private String Name;
    private String Relative_pan_tilt_uri;

    public String getToken() {
        return Token;
    }
    public void setToken(String token){
        Token = token;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * GetPTZParser sets this to null for every node it builds, so callers should not expect it to
     * be filled there.
     */
    public String getRelative_pan_tilt_uri() {
        return Relative_pan_tilt_uri;
    }

    public void setRelative_pan_tilt_uri(String relative_pan_tilt_uri) {
        Relative_pan_tilt_uri = relative_pan_tilt_uri;
    }

    @Override
    public String toString() {
        return "OnvifPTZInformation{" +
                "Token='" + Token + '\'' +
                ", Name='" + Name + '\'' +
                ", Relative_pan_tilt_uri='" + Relative_pan_tilt_uri + '\'' +
                '}';
    }
}
