/*
 * Each request reports one of these constants from getType, and namespace then gives the XML
 * namespace of the service that handles that call. The PTZ calls use the ver20 namespace, while
 * device and media calls use ver10.
 */
package be.jalrovan.onvif.models;

/**
 * The calls OnvifManager makes, each with the namespace of the service that answers it.
 */
public enum OnvifType {
    GET_SERVICES(OnvifType.DEVICE_NS),
    GET_DEVICE_INFORMATION(OnvifType.DEVICE_NS),
    GET_MEDIA_PROFILES(OnvifType.MEDIA_NS),
    GET_STREAM_URI(OnvifType.MEDIA_NS),
    GET_PTZ(OnvifType.PTZ_NS),
    ContinuousMove(OnvifType.PTZ_NS),
    StopMove(OnvifType.PTZ_NS),
    RelativeMove(OnvifType.PTZ_NS),
    AbsoluteMove(OnvifType.PTZ_NS),
    SetPreset(OnvifType.PTZ_NS),
    GotoPreset(OnvifType.PTZ_NS),
    GetPresets(OnvifType.PTZ_NS);

    /**
     * The entries above reach these constants through the class name, because Java forbids reading
     * them by simple name before their declaration; as compile-time constants they are inlined,
     * not read as null.
     */
    private final static String DEVICE_NS = "http://www.onvif.org/ver10/device/wsdl";
    private final static String MEDIA_NS = "http://www.onvif.org/ver10/media/wsdl";
    private final static String PTZ_NS = "http://www.onvif.org/ver20/ptz/wsdl";

    public final String namespace;

    OnvifType(String namespace) {
        this.namespace = namespace;
    }
}
