/*
 * Keeps a static, process-wide list of per-camera cloud account entries and stores it in
 * SharedPreferences as one delimited string. Entries are found by case-insensitive serial and
 * created on demand. Read_Write_all_cloud_list with 0 replaces the list from preferences, and any
 * other value writes the whole list back. get_link maps a numeric service index to a WebDAV
 * address, a sign-up page, a file browser page or an icon name.
 */
package am.am.cloud;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import za.za.core.MU;
import za.za.core.V;

public class MyCloud {

    static int err=0;
    static String s_err="";
    /**
     * Static list shared by all callers. zero_all_cloud_list swaps in a new empty list rather than
     * clearing the old one.
     */
    static public List<MyCloud> all_cloud_list=new ArrayList<MyCloud>();
    public static String KEY_all_cloud_list="KEY_all_cloud_list";
    /**
     * Records are joined by "#" and fields inside a record by " ___ ___ ", so a value containing
     * either would be split differently when read back.
     */
    public static String SEPAR_for_clouds="#";
    public static String SEPAR_inside_clouds=" ___ ___ ";

    public int cloud_index=0;
    public String serial="";
    public String username="";
    public String password="";
    public boolean can_alarm_on_dtc=false;
    public int videorecord_mode=0;
    /**
     * Stored as the seventh field and read back when present.
     */
    public int dummy=0;


    /**
     * Matching ignores case and treats a null serial as empty. When nothing matches and needcreate
     * is set, the new entry copies cloud_index, username and password from the last entry in the
     * list. With an empty list it keeps the defaults: index 0 and empty strings. The new entry is
     * appended before it is returned.
     */
    public static MyCloud get_cloud_from_list(String _serial, boolean needcreate){
        MyCloud ret=null;

        String text_serial=_serial;
        if (text_serial==null) text_serial="";
        for (MyCloud cl : all_cloud_list) {
            ret=cl;
            if (cl.serial!=null && cl.serial.equalsIgnoreCase(text_serial)){
                return ret;
            }
            if (cl.serial==null && text_serial==null){
                return ret;
            }
        }

        if (needcreate){
            MyCloud clou=new MyCloud();
            clou.serial =text_serial;
            if (ret!=null){
                clou.cloud_index =ret.cloud_index;
                clou.username =ret.username;
                clou.password =ret.password;
            }
            // Recording by button for USB cameras, otherwise mode 0.
            if (MU.Check_usb_cam(text_serial)) clou.videorecord_mode =V.VIDERORECORDMODE_ON_BUTTON;
            else clou.videorecord_mode =0;

            clou.can_alarm_on_dtc=false;
            all_cloud_list.add(clou);
            return clou;
        }
        return null;
    }

    /**
     * Removes the entry found for the serial, if any. An unknown serial leaves the list unchanged.
     */
    public static void delete_cloud_from_list(String _serial) {
        try {
            MyCloud cl = get_cloud_from_list(_serial, false);
            if (cl!=null){
                all_cloud_list.remove(cl);
            }
        } catch (Exception e) {

        }
    }

    public static void zero_all_cloud_list() {
        all_cloud_list=new ArrayList<MyCloud>();
    }

    /**
     * Returns true once commit() has been called, whatever commit reports. A null preferences,
     * editor or key returns false.
     */
    public static boolean Save_str_preferences(SharedPreferences preferences, String key, String text) {
        boolean ret=false;
        if (preferences==null) return false;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor!=null) {
                if (key==null) return false;
                editor.putString(key, text);
                editor.commit();
                ret=true;
            }
        } catch (Exception ee) {
        }
        return ret;
    }

    /**
     * A read_write of 0 reads; any other value writes.
     */
    public static void Read_Write_all_cloud_list(SharedPreferences preferences, int read_write) {
        try {
            String key = KEY_all_cloud_list;
            if (preferences==null) return;

            String s = "";
            if (read_write==0){
                // The list is emptied before reading, so a missing or empty stored value leaves no
                // entries.
                zero_all_cloud_list();
                s = preferences.getString(key, "");
                if (s.equalsIgnoreCase("")) {
                    err = 0;
                    return;
                }

                String[] arr = s.split(SEPAR_for_clouds);
                for (String st : arr) {
                    if (st.equalsIgnoreCase("")) continue;
                    // Fields are taken by position: serial, username, password, cloud_index,
                    // can_alarm_on_dtc, videorecord_mode, dummy. Example: "A1 ___ ___ u ___ ___ p
                    // ___ ___ 2 ___ ___ true ___ ___ 0" has six parts and is kept with cloud_index
                    // 2 and alarms on. Unparsable numbers become 0.
                    String[] arr_st = st.split(SEPAR_inside_clouds);
                    MyCloud cl = new MyCloud();
                    int pos = 0;
                    for (String s_inside : arr_st) {
                        if (pos == 0) {
                            cl.serial = s_inside;
                        } else if (pos == 1) {
                            cl.username = s_inside;
                        } else if (pos == 2) {
                            cl.password = s_inside;
                        } else if (pos == 3) {
                            cl.cloud_index = parse_int(s_inside);
                        } else if (pos == 4) {
                            cl.can_alarm_on_dtc = parse_bool(s_inside);
                        } else if (pos == 5) {
                            cl.videorecord_mode = parse_int(s_inside);
                        } else if (pos == 6) {
                            cl.dummy = parse_int(s_inside);
                        }
                        pos++;
                    }
                    // Records with fewer than six fields are dropped. The dummy field may be
                    // missing.
                    if (arr_st.length >= 6) {
                        all_cloud_list.add(cl);
                    }
                }
            } else {
                String SEPAR_inside=SEPAR_inside_clouds;
                for (MyCloud cl : all_cloud_list) {
                    // Each record ends with "#", including the last one. The empty piece after it
                    // is ignored on read.
                    s+=cl.serial+SEPAR_inside
                    +cl.username+SEPAR_inside
                    +cl.password+SEPAR_inside
                    +cl.cloud_index+SEPAR_inside
                    +cl.can_alarm_on_dtc+SEPAR_inside
                    +cl.videorecord_mode+SEPAR_inside
                    +cl.dummy
                    +SEPAR_for_clouds;
                }
                boolean yes=Save_str_preferences(preferences, key, s);
                s_err="" + yes;
                s_err = "";
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns 0 for null or non-numeric text.
     */
    private static int parse_int(String text) {
        int num=0;
        try {
            num=Integer.parseInt(text);
        } catch (Exception e) {}
        return num;
    }
    /**
     * Returns true only for "true" in any letter case; anything else gives false.
     */
    private static boolean parse_bool(String text) {
        boolean value=false;
        try {
            value=Boolean.parseBoolean(text);
        } catch (Exception e) {}
        return value;
    }


    public static int GET_DAV = 0;
    public static int GET_CREATE_ACCOUT = 1;
    public static int GET_ICON = 2;
    public static int GET_CLOUD_FILES = 3;

    /**
     * Indexes 0 to 3 each select one service. GET_DAV or any unrecognised what_get returns the
     * WebDAV base, and an unknown index returns an empty string. GET_ICON returns a short name
     * rather than a URL.
     */
    public static String get_link(int cloud_index, int what_get) {
        String link="";
        try {
            if (cloud_index==0) {
                link = "https://dav.box.com/dav";
                if (what_get==GET_CREATE_ACCOUT) link = "https://account.box.com/signup/n/personal";
                if (what_get==GET_CLOUD_FILES) link = "https://app.box.com/folder/0";
                else if (what_get==GET_ICON) link="box50";

            }
            else if (cloud_index==2) {
                link = "https://webdav.4shared.com";
                if (what_get==GET_CREATE_ACCOUT) link = "https://www.4shared.com";
                else if (what_get==GET_CLOUD_FILES) link = "https://www.4shared.com/account/home.jsp";
                else if (what_get==GET_ICON) link="shared50";

            }
            else if (cloud_index==1) {
                link = "https://webdav.files.fm";
                if (what_get==GET_CREATE_ACCOUT) link="https://files.fm/#sign_up";
                else if (what_get==GET_CLOUD_FILES) link = "https://files.fm/filebrowser";
                else if (what_get==GET_ICON) link="cloud58";

            }
            else if (cloud_index==3) {
                link = "https://webdav.opendrive.com";
                if (what_get==GET_CREATE_ACCOUT) link = "https://www.opendrive.com/signup";
                else if (what_get==GET_CLOUD_FILES) link = "https://www.opendrive.com/files";
                else if (what_get==GET_ICON) link="opendrive50";

                }
        } catch (Exception e) {

        }
        return link;
    }


}
