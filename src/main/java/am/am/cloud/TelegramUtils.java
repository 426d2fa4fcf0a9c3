/*
 * Checks that an ID string is a number of at least 10240, and builds alarm notification text from
 * localized string resources, the recording length, a link and a username.
 */
package am.am.cloud;

import android.content.Context;

import net.peltanex.usby2.R;

import za.za.core.MU;
import za.za.core.NewCamera;

public class TelegramUtils {

    static int err;
    /**
     * Returns 0 for a valid ID, -1 when MU.S_empty holds, and -2 when the trimmed text is not a
     * long or is below 10240. Examples: " 12345 " gives 0, "9999" gives -2 and "abc" gives -2.
     */
    public static int check_legal_telegram_ID(String text_ID) {
        boolean yes_empty= MU.S_empty(text_ID);
        boolean yes_not_legal=false;
        if (!yes_empty){
            text_ID=text_ID.trim();
         try {
                long l=Long.parseLong(text_ID);
                if (l<10240){
                    yes_not_legal=true;
                }

        } catch (Exception e) {
                yes_not_legal=true;
            }
        }

        int ret=0;
        if (yes_not_legal) ret=-2;
        else {
            if (yes_empty) ret=-1;
        }
        err=0;
        return ret;
    }

    /**
     * With what_reason REASON_DTC the text starts with the motion name; otherwise it starts with
     * the test message. A null alarm_url adds the no-cloud line instead of the seconds, URL and
     * username lines.
     */
    public static String Generate_alarm_message(Context con, int what_reason,
                                                String alarm_url, String motionname, String username, int seconds_video) {
        String message=MU.s(con, R.string.the_test_message);
        if (what_reason==NewCamera.REASON_DTC) {
            message= motionname+" ("+MU.s(con, R.string.pref_header_motion_detector)+")";
        }
        if (alarm_url==null) message+="\n"+ MU.s(con, R.string.alarm_mess_no_cloud);
        else{

            // Example: 30 seconds appends a line such as "30 seconds video:" with localized words.
            // Zero or a negative value omits the line.
            if (seconds_video>0 ) message+="\n"+seconds_video+" "+ MU.s(con, R.string.seconds)+" "+MU.s(con, R.string.video)+":";
            message+="\n"+alarm_url;
            if (username!=null) {
                message+="\n" + MU.s(con, R.string.username)+" = "+username;
            }

        }
        return  message;
    }

}
