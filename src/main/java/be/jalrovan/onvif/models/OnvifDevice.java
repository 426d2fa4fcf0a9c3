/*
 * Holds the ONVIF-specific state of one camera on top of the base Device: service paths,
 * addresses, media profile URIs and tokens, PTZ tokens and spaces, and stream counters.
 * set_num_streams sets how many stream URIs are expected, and URIs are appended to
 * uri_mediaProfiles. check_finished_streams compares the two, and Init_service_info empties the
 * collected data between queries.
 */
package be.jalrovan.onvif.models;

import java.util.ArrayList;
import java.util.List;

public class OnvifDevice extends Device {

    /**
     * Number of stream URIs still awaited; dec_num_streams lowers it, so it can drop below
     * cn_all_media_streams.
     */
    public int cn_all_streams = 0;
    public int cn_all_media_streams = 0;
    public String serial = "" ;
    public List<String> uri_mediaProfiles = new ArrayList<String>();
    public List<String> tokens = new ArrayList<String>();  //用于存储所有media profiles的Token信息
    public List<String> ptz_tokens = new ArrayList<String>();
    public List<String> ptz_spaces = new ArrayList<String>();

    private OnvifServices path;
    private List<String> addresses;

    public OnvifDevice(String ip) {
        this(ip, "", "");
    }

    public OnvifDevice(String ip, String username, String password) {
        super(ip, username, password);
        this.path = new OnvifServices();
        this.addresses = new ArrayList<>();
    }

    //设置流的个数
    public void set_num_streams(int num) {
        cn_all_streams = num;
        cn_all_media_streams = num;
    }

    public void dec_num_streams() {
        cn_all_streams--;
    }

    /**
     * True once the collected URIs reach the awaited count. After set_num_streams(3), two URIs
     * give false, and one dec_num_streams call then makes 2 <= 2 true.
     */
    public boolean check_finished_streams() {
        return cn_all_streams <= uri_mediaProfiles.size();
    }

    //清空信息
    public void Init_service_info (){
        // New lists are assigned rather than cleared, so a list fetched earlier keeps its
        // contents; cn_all_streams is left unchanged.
        uri_mediaProfiles = new ArrayList<String>();
        tokens = new ArrayList<String>();
        ptz_tokens = new ArrayList<String>();
        ptz_spaces = new ArrayList<String>();
        serial = "" ;
        cn_all_media_streams = 0;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.ONVIF;
    }

    public void addAddress(String address) {
        addresses.add(address);
    }

    public OnvifServices getPath() {
        return path;
    }

    public void setPath(OnvifServices path) {
        this.path = path;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<String> addresses) {
        this.addresses = addresses;
    }
}
