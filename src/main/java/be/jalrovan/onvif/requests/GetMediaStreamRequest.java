/*
 * Pairs one media profile with a listener and builds the GetStreamUri body from that profile's
 * token. The reply is read by GetMediaStreamParser, which yields the Uri text.
 */
package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.listeners.OnvifMediaStreamURIListener;
import be.jalrovan.onvif.models.OnvifMediaProfile;
import be.jalrovan.onvif.models.OnvifType;

/**
 * Asks the RTSP (RTP unicast) URI of one media profile.
 */
public class GetMediaStreamRequest implements OnvifRequest {

    public final static String TAG = "GetMediaStreamRequest";

    private final OnvifMediaProfile mediaProfile;
    private final OnvifMediaStreamURIListener listener;

    /**
     * mediaProfile must not be null, because getXml reads its token field on every call.
     */
    public GetMediaStreamRequest(OnvifMediaProfile mediaProfile, OnvifMediaStreamURIListener listener) {
        this.mediaProfile = mediaProfile;
        this.listener = listener;
    }

    public OnvifMediaProfile getMediaProfile() {
        return mediaProfile;
    }

    public OnvifMediaStreamURIListener getListener() {
        return listener;
    }

    @Override
    public String getXml() {
        // The outer element uses the media namespace, while Stream and Transport declare the
        // schema namespace themselves. The token is concatenated as it stands, so a token of
        // "Profile_1" gives <ProfileToken>Profile_1</ProfileToken>.
        return "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\">" +
                "<StreamSetup><Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>" +
                "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport></StreamSetup>" +
                "<ProfileToken>" + mediaProfile.token + "</ProfileToken></GetStreamUri>";
    }

    @Override
    public OnvifType getType() {
        return OnvifType.GET_STREAM_URI;
    }
}
