/*
 * Names the kinds of device; ONVIF is its only constant.
 */
package be.jalrovan.onvif.models;

public enum DeviceType {
    ONVIF
}
