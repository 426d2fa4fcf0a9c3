package be.jalrovan.onvif.parsers;

import be.jalrovan.onvif.DiscoveryMode;
import be.jalrovan.onvif.models.Device;
import be.jalrovan.onvif.models.OnvifDevice;
import be.jalrovan.onvif.responses.OnvifResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns each ProbeMatch of a WS-Discovery reply into an OnvifDevice on the sender's host, with the
 * match's XAddrs (space separated) as its addresses.
 */
public class DiscoveryParser extends OnvifParser<List<Device>> {

    private String hostName = "";

    /**
     * ONVIF is the only mode, so every ProbeMatch becomes an OnvifDevice.
     */
    public DiscoveryParser(DiscoveryMode mode) {
        super();
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public List<Device> parse(OnvifResponse response) {
        List<Device> devices = new ArrayList<>();
        OnvifDevice device = null;
        try {
            getXpp().setInput(new StringReader(response.getXml()));
            eventType = getXpp().getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (getXpp().getName().equals("ProbeMatch")) {
                        device = new OnvifDevice(hostName);
                        devices.add(device);
                    } else if (getXpp().getName().equals("XAddrs") && device != null) {
                        getXpp().next();
                        String xaddrs = getXpp().getText();
                        if (xaddrs != null) {
                            for (String address : xaddrs.trim().split("\\s+")) {
                                device.addAddress(address);
                            }
                        }
                    }
                }
                eventType = getXpp().next();
            }
        } catch (XmlPullParserException | IOException e) {
            // A broken reply keeps the devices read so far.
            e.printStackTrace();
        }
        return devices;
    }
}
