/*
 * Tests the cloud account list, which is held in a static list and saved to shared preferences,
 * and the Telegram ID check and alarm text builder, using Robolectric's application context. The
 * list test builds two accounts and writes the list out. It then appends an extra record to the
 * saved string, reads the list back, and checks which records survive the round trip and that
 * deletion removes an entry.
 */
package am.am.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import net.peltanex.usby2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cloud account list kept in preferences, and the Telegram ID check and alarm text. */
@RunWith(RobolectricTestRunner.class)
public class CloudTelegramTest {

    @Test
    public void cloudListIsWrittenAndReadBackSkippingShortRecords() {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences p = c.getSharedPreferences("t", 0);
        // Clears the static list first so entries left by other tests cannot change the counts
        // asserted below.
        MyCloud.zero_all_cloud_list();
        MyCloud a = MyCloud.get_cloud_from_list("A1", true);
        a.username = "u"; a.password = "p"; a.cloud_index = 1; a.can_alarm_on_dtc = true; a.videorecord_mode = 1;
        // With true, a name not yet in the list gets a new entry; the asserts require it to copy
        // the previous entry's username and to get videorecord_mode 2, not the 1 set on A1.
        MyCloud b = MyCloud.get_cloud_from_list("usb cam 2", true);
        assertEquals("a new entry copies the last account", "u", b.username);
        assertEquals(2, b.videorecord_mode);
        // Mode 1 writes the list into the preferences under KEY_all_cloud_list; mode 0 below reads
        // that string back into all_cloud_list.
        MyCloud.Read_Write_all_cloud_list(p, 1);
        p.edit().putString(MyCloud.KEY_all_cloud_list,
                p.getString(MyCloud.KEY_all_cloud_list, "") + "short ___ ___ x#").commit();

        MyCloud.Read_Write_all_cloud_list(p, 0);
        // Only the two real accounts come back, so the appended record is dropped on reading.
        assertEquals(2, MyCloud.all_cloud_list.size());
        // The lookup ignores case: A1 was saved and a1 finds it, with password, index and alarm
        // flag restored.
        MyCloud back = MyCloud.get_cloud_from_list("a1", false);
        assertEquals("p", back.password);
        assertEquals(1, back.cloud_index);
        assertTrue(back.can_alarm_on_dtc);
        assertNull(MyCloud.get_cloud_from_list("short", false));
        MyCloud.delete_cloud_from_list("A1");
        assertNull(MyCloud.get_cloud_from_list("A1", false));
    }

    @Test
    public void telegramIdCheckAndAlarmMessage() {
        // The check trims spaces and returns 0 for these digits, -2 for "999" and for letters, and
        // -1 for empty text.
        assertEquals(0, TelegramUtils.check_legal_telegram_ID(" 12345 "));
        assertEquals(-2, TelegramUtils.check_legal_telegram_ID("999"));
        assertEquals(-2, TelegramUtils.check_legal_telegram_ID("abc"));
        assertEquals(-1, TelegramUtils.check_legal_telegram_ID(""));

        Context c = RuntimeEnvironment.getApplication();
        // With cloud index 0 and no link, the text starts with the test-message string and carries
        // the no-cloud note.
        String noCloud = TelegramUtils.Generate_alarm_message(c, 0, null, "cam", "bob", 10);
        assertTrue(noCloud.startsWith(c.getString(R.string.the_test_message)));
        assertTrue(noCloud.contains(c.getString(R.string.alarm_mess_no_cloud)));
        // With index 1 and a link, the text starts with the camera name and puts 10 and the link
        // on lines of their own. It ends with " = " and the user name, and it has no no-cloud
        // note.
        String alarm = TelegramUtils.Generate_alarm_message(c, 1, "https://x/y.mp4", "cam", "bob", 10);
        assertTrue(alarm.startsWith("cam ("));
        assertTrue(alarm.contains("\n10 "));
        assertTrue(alarm.contains("\nhttps://x/y.mp4"));
        assertTrue(alarm.endsWith(" = bob"));
        assertFalse(alarm.contains(c.getString(R.string.alarm_mess_no_cloud)));
    }
}
