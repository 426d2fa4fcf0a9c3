package be.jalrovan.onvif.responses;

/**
 * The XML of one reply, with the request it answers (none for a discovery reply).
 */
public class OnvifResponse<T> {

    private T request;
    private String xml;

    public OnvifResponse(String xml) {
        this.xml = xml;
    }

    public OnvifResponse(T request, String xml) {
        this.request = request;
        this.xml = xml;
    }

    public T getRequest() {
        return request;
    }

    public String getXml() {
        return xml;
    }
}
