package be.jalrovan.onvif.requests;

import be.jalrovan.onvif.models.OnvifType;

/**
 * One call to a device: the body that goes into the SOAP envelope, and its type.
 */
public interface OnvifRequest {

    String getXml();

    OnvifType getType();
}
