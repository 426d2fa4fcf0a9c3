package am.am.archive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.preference.PreferenceManager;

import net.peltanex.usby2.R;

import za.za.core.MU;

/**
 * The folder chosen with the system folder picker (a document tree). Its Uri is kept in the
 * static sd_card_uri and, as text, in the default preferences, so it is found again at the next
 * start while the app still holds the persisted permission for it.
 */
public class Externalstorage {

    public static Uri sd_card_uri = null;
    static int REQUEST_CODE_OPEN_FOLDER = 1020;
    static String KEY_sd_card_uri = "sd_card_uri";
    static int err = 0;

    /**
     * Opens the system folder picker; the answer comes to the activity's onActivityResult with
     * REQUEST_CODE_OPEN_FOLDER.
     */
    public static void openFolder(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CODE_OPEN_FOLDER);
        } catch (Exception e) {
            err = 0;
        }
    }

    /**
     * Returns false for any other request. For the picker's answer it takes the persistable read
     * and write permission on the tree, keeps the tree in sd_card_uri and stores it, and returns
     * true, also when the answer holds no tree.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, Intent data) {
        if (requestCode != REQUEST_CODE_OPEN_FOLDER) return false;
        Uri tree = (data != null) ? data.getData() : null;
        if (tree == null) return true;
        try {
            activity.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            sd_card_uri = tree;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            pref.edit().putString(KEY_sd_card_uri, tree.toString()).commit();
        } catch (Exception e) {
            err = 0;
        }
        return true;
    }

    /**
     * 1 when the disk space allocation setting names the public memory or the SD card (its
     * stored value is "1" or "2") and the stored tree is still granted; sd_card_uri then holds
     * that tree. 0 otherwise.
     */
    public static int check_externalstorage(Context context) {
        int index = 0;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            index = Integer.parseInt(pref.getString(MU.s(context, R.string.pref_title_Disk_space_allocation), "0"));
        } catch (Exception e) {
            err = 0;
        }
        if (index != 1 && index != 2) return 0;
        Uri uri = check_exists_externalstorage_folder(context);
        if (uri == null) return 0;
        sd_card_uri = uri;
        return 1;
    }

    /**
     * The stored tree while a persisted read and write permission for it is still held, else null.
     */
    public static Uri check_exists_externalstorage_folder(Context context) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String stored = pref.getString(KEY_sd_card_uri, null);
            if (stored == null) return null;
            Uri uri = Uri.parse(stored);
            for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
                if (perm.getUri().equals(uri) && perm.isReadPermission() && perm.isWritePermission()) {
                    return uri;
                }
            }
        } catch (Exception e) {
            err = 0;
        }
        return null;
    }

    /**
     * The Uri text with its %-escapes decoded, for showing: "primary%3AMovies" reads
     * "primary:Movies".
     */
    public static String convert_from_uri_2_stroka(String s) {
        return Uri.decode(s);
    }
}
