/*
 * Builds and shows a configurable modal dialog and hands each button press back to the caller by
 * posting the caller's Runnables on the caller's Handler. The constructor stores its arguments and
 * builds the dialog at once: it picks a layout, fills any image, title, comment, up to three edit
 * fields and a looping progress bar, then wires the buttons. Before a result callback is posted,
 * the edit texts are joined with SEPAR_SYMBOL into the static Result_EditText, and the same
 * separator splits old_cash to prefill those fields. Static fields hold the latest instance and
 * several named dialogs so static helpers can close them from elsewhere. An IP address button
 * opens a pop-up menu built from AClass.all_ip_addr_list; picking an entry writes it into
 * add_camera_dialog's first edit field.
 */
package am.am.archive;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.peltanex.usby2.R;

import za.za.core.AClass;
import za.za.core.AClassUtils;
import za.za.core.MU;
import za.za.core.MainActivity;

public class CallDialog {
    /**
     * Static slots that other code can fill with specific dialogs; the static finish helpers
     * cancel the dialog held in a slot and then clear it.
     */
    public static CallDialog add_camera_dialog = null;
    public static CallDialog wait_dialog = null;
    public static CallDialog wait_smart_connect_dialog = null;
    /**
     * The anchor view and owning dialog of the last IP address menu, kept so the menu can be
     * re-shown with a null view after a wait dialog closes.
     */
    public static View View_all_ip_addr = null;
    public static CallDialog all_ip_addr_dialog = null;
    public static CallDialog wait_1_connect_dialog = null;
    public static CallDialog show_result_ip_addr_found_dialog = null;
    /**
     * Set by every constructor call, so it always refers to the most recently created dialog;
     * finish_IfCan and finish_wait_dialog_IfCan act on it.
     */
    public static CallDialog me = null;
    static int err;
    /**
     * Joins and splits the edit field values; String.split treats it as a regular expression,
     * which works here because '#' has no special meaning there.
     */
    public static String SEPAR_SYMBOL = "#";
    public static String Result_EditText = ""; // text of the edit fields joined with SEPAR_SYMBOL
    public static String ZAPRET_ABORT_DIALOG_SYMBOL = "#";
    /**
     * Set only by the cancel-style button so that the dismiss listener, which also runs after
     * cancel(), does not post Dismiss_runn on top of cancel_runn.
     */
    boolean id_b_negative_PRESSED = false;
    // top button title equal to ZAPRET_ABORT_DIALOG_SYMBOL: the positive button does not close the dialog
    boolean use_zapret_abort_dialog = false;
    boolean create_menu_camera_connect;
    public Dialog dialog = null;
    SeekBar my_waite_seekbar = null;
    static long MAX_SeekBar_POS_ms = 41000;            // full cycle of the progress bar, ms
    static int Timer_Interval_ms = 500;				    // progress update interval, ms
    long t_start = 0;
    Timer my_timer;                                     // для прогресса ожидания
    TextView text_progress = null;
    TextView my_comment = null;
    /**
     * Built with the Looper of the thread that constructs the dialog, normally the UI thread; the
     * internal runnables are posted here, not on the caller's Handler.
     */
    final Handler mHandler = new Handler();
    EditText id_edit0, id_edit1, id_edit2;
    /**
     * The address list as it was when the pop-up menu was built; the menu listener compares item
     * ids against this same list so ids and entries stay matched.
     */
    List<String> list;
    /**
     * Clears the cached address list, shows a wait dialog and starts the IP finder task.
     */
    Runnable refresh_list_runn = new Runnable() {
        @Override
        public void run() {
            refresh_list();
        }
    };
    /**
     * Uses the shown dialog's own context; does nothing once the dialog field is null.
     */
    Runnable smart_connect_runn = new Runnable() {
        @Override
        public void run() {
            if (dialog != null) {
                Context context = dialog.getContext();
                smart_connect(context, true);
            }
        }
    };
    /**
     * Delegates a camera connection to the MainActivity instance, if one exists, passing this
     * dialog's context and handler.
     */
    Runnable connect_1_cam_runn  = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.me != null) MainActivity.me.connect_non_onvif_cam(context, mHandler);
        }
    };

    /**
     * Holds up to three fields split from one SEPAR_SYMBOL-joined string, the inverse of
     * collect_arr_edit_stroka.
     */
    public static class String2Class {
        public String s1 = "";
        public String s2 = "";
        public String s3 = "";
        public boolean bad_result = false;

        /**
         * Example: "cam#80" gives s1 "cam", s2 "80", s3 "". Because split drops trailing empty
         * strings, "cam##" gives only s1 "cam", and "#" alone yields an empty array, which sets
         * bad_result. An empty input splits to one empty string and is not marked bad.
         */
        public static String2Class decode(String inp) {
            String[] ss;
            String2Class rc = new String2Class();
            if (inp == null) {
                rc.bad_result = true;
                return rc;
            }
            ss = inp.split(SEPAR_SYMBOL);
            rc.s1 = "";
            rc.s2 = "";
            rc.s3 = "";
            rc.bad_result = false;
            if (ss.length >= 3) {
                rc.s1 = ss[0];
                rc.s2 = ss[1];
                rc.s3 = ss[2];
            } else if (ss.length >= 2) {
                rc.s1 = ss[0];
                rc.s2 = ss[1];
            } else if (ss.length == 1) {
                rc.s1 = ss[0];
                rc.s2 = "";
            } else {
                rc.bad_result = true;
                return rc;
            }
            return rc;
        }
    }


    Context context;
    String myTitle;
    Handler ext_Handler;
    Runnable ext_runn;
    Runnable cancel_runn;
    String src_comment;
    String ButtonTitle;
    String CancelButton_Title;
    String TopButton_Title;
    Runnable top_button_runn;
    Runnable Dismiss_runn;
    int image_rs, src_layout;
    Runnable image_runn;
    /**
     * A SEPAR_SYMBOL-joined string used to prefill the edit fields in order; null leaves them as
     * the layout defines them.
     */
    String old_cash;

    /**
     * Pass null for any title or Runnable that is not needed and -1 for image_rs or src_layout to
     * use no image and the default layout. The dialog is built and shown before the constructor
     * returns, so a non-null context is required for anything to appear.
     */
    public CallDialog(
            Context context, String myTitle,
            Handler ext_Handler, Runnable ext_runn, Runnable cancel_runn,
            String src_comment, String ButtonTitle, String CancelButton_Title,
            String TopButton_Title, Runnable top_button_runn, Runnable Dismiss_runn
            , int image_rs, Runnable image_runn, int src_layout, String old_cash
    ) {
        me = this;
        this.context = context;
        this.myTitle = myTitle;
        this.ext_Handler = ext_Handler;
        this.ext_runn = ext_runn;
        this.cancel_runn = cancel_runn;
        this.src_comment = src_comment;
        this.ButtonTitle = ButtonTitle;
        this.CancelButton_Title = CancelButton_Title;
        this.TopButton_Title = TopButton_Title;
        this.top_button_runn = top_button_runn;
        this.Dismiss_runn = Dismiss_runn;
        this.image_rs = image_rs;
        this.image_runn = image_runn;
        this.src_layout = src_layout;
        this.old_cash = old_cash;
        show_common_dialog();
    }

    private void show_common_dialog() {
        Button id_b_smart, id_green;
        // With no context nothing is built, the dialog field stays null and no timer is started.
        if (context == null) return;
        String mess = src_comment;
        if (mess == null) mess = "";
        String myTitle = this.myTitle;
        try {
            dialog = new Dialog(context);
            try {
                dialog.getWindow().setFormat(PixelFormat.TRANSLUCENT);
            } catch (Exception e) {
            }
            try {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                  // убираем заголовок окна
            } catch (Exception e) {
            }
            use_zapret_abort_dialog = false;
            // A non-null top button title asks for the two-row layout, unless the title equals
            // ZAPRET_ABORT_DIALOG_SYMBOL; in that case the title only turns on the mode where the
            // positive button keeps the dialog open, and the one-row layout is used.
            boolean split_dialog = (TopButton_Title != null);       // символ двухстрочности
            if (split_dialog) {
                String probe = TopButton_Title;
                use_zapret_abort_dialog = probe.equalsIgnoreCase(ZAPRET_ABORT_DIALOG_SYMBOL);
                if (use_zapret_abort_dialog) {
                    split_dialog = false;
                    TopButton_Title = null;
                }
            }
            create_menu_camera_connect = false;
            if (ButtonTitle != null) MU.s(context, R.string.connect_the_camera);
            int layout_rs;                           // создаем вид
            if (!split_dialog) {
                layout_rs = R.layout.common_dialog1;
            } else {
                layout_rs = R.layout.common_dialog2;
            }
            // An explicit layout resource replaces both built-in layouts; it must use the same
            // view ids, because every lookup below skips a view whose id is not found.
            if (src_layout != -1) layout_rs = src_layout;
            dialog.setContentView(layout_rs);
            // Split once here and shared by all three edit fields, which take entries 0, 1 and 2.
            String[] ret = split_old_cash(old_cash);
            boolean show_image = false;

            // Any resource id other than -1 counts as an image; the image view is hidden
            // otherwise.
            if (image_rs != -1) show_image = true;
            try {
                {
                    ImageView dlg_image = dialog.findViewById(R.id.image_setup);
                    if (dlg_image != null) {
                        MU.set_visi(dlg_image, show_image);
                        if (show_image) dlg_image.setImageDrawable(context.getResources().getDrawable(image_rs));
                        dlg_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ext_Handler != null && image_runn != null) ext_Handler.post(image_runn);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                err = 0;
            }
            try {
                // устанавливаем title
                {
                    TextView dialogTitle = dialog.findViewById(R.id.top_title);
                    if (dialogTitle != null) {
                        dialogTitle.setTextColor(Color.BLUE);
                        dialogTitle.setText(myTitle);
                        // The title forwards taps to image_runn only while an image is shown.
                        if (show_image) dialogTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ext_Handler != null && image_runn != null) ext_Handler.post(image_runn);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                err = 0;
            }
            try {
                {
                    my_comment = dialog.findViewById(R.id.my_comment);
                    if (my_comment != null) {
                        my_comment.setTextColor(Color.BLACK);
                        my_comment.setText(mess);
                    }
                }
            } catch (Exception e) {
                err = 0;
            }
            try {
                if (true) {
                    text_progress = dialog.findViewById(R.id.text_progress);
                    if (text_progress != null) {
                        text_progress.setTextColor(Color.RED);
                        text_progress.setText(""); // пока пустой
                    }
                }
            } catch (Exception e) {
            }
            // Looked up without a null check; a layout without the seek bar simply leaves it null,
            // and the timer is then never started.
            if (true) {
                my_waite_seekbar = dialog.findViewById(R.id.my_waite_seekbar);
            }
            try {
                {
                    id_edit0 = dialog.findViewById(R.id.id_edit0);
                    if (id_edit0 != null) {
                        id_edit0.setTextColor(Color.BLUE);
                        set_edit_from_cash_IfCan(id_edit0, ret, 0);
                        new AnimateClass(context, R.anim.animate_web_fast_rotate, null, 700).make_anim_ifNeed(id_edit0);
                        id_edit0.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                                return on_Key(view, i, keyEvent);
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
            try {
                {
                    id_edit1 = dialog.findViewById(R.id.id_edit1);
                    if (id_edit1 != null) {
                        id_edit1.setTextColor(Color.BLUE);

                        set_edit_from_cash_IfCan(id_edit1, ret, 1);
                        id_edit1.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                                return on_Key(view, i, keyEvent);
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
            try {
                {
                    id_edit2 = dialog.findViewById(R.id.id_edit2);
                    if (id_edit2 != null) {
                        id_edit2.setTextColor(Color.BLUE);

                        set_edit_from_cash_IfCan(id_edit2, ret, 2);
                        id_edit2.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                                return on_Key(view, i, keyEvent);
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
            // Opens the IP address pop-up anchored to this button; this dialog becomes the owner
            // that a later re-show uses.
            Button id_b_all_ip = dialog.findViewById(R.id.id_b_all_ip);
            if (id_b_all_ip != null) {
                id_b_all_ip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invoke_all_ip_addr(v);
                    }
                });
                id_b_all_ip.setText(MU.s(context, R.string.Select_IP_address ));
            }
            // With a caller top_button_runn the edit values are published before posting it;
            // otherwise the dialog runs its own smart connect on the local handler.
            id_b_smart = dialog.findViewById(R.id.id_b_smart);
            if (id_b_smart != null) {
                new AnimateClass(MainActivity.me, R.anim.animate_pulse2, null, 3500).make_anim_ifNeed(id_b_smart);
                id_b_smart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ext_Handler != null && top_button_runn != null) {
                            CallDialog.Result_EditText = get_result_of_edit();
                            ext_Handler.post(top_button_runn);
                        } else
                         mHandler.post(smart_connect_runn);
                    }
                });
	        }
            {
                // Posts top_button_runn, then cancels; the dismiss listener runs afterwards and
                // also posts Dismiss_runn when one is set, since only the cancel-style button sets
                // the flag that blocks it.
                id_green = dialog.findViewById(R.id.id_green);
                if (id_green != null) {
                    id_green.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ext_Handler != null && top_button_runn != null) ext_Handler.post(top_button_runn);
                            dialog.cancel();
                        }
                    });
                    id_green.setText(TopButton_Title);
                    id_green.setTextColor(Color.BLACK);
                    new AnimateClass(context, R.anim.animate_web_fast_rotate, null, 700).make_anim_ifNeed(id_green);
                }
            }
            try {
                // In the one-row mode the green row stays in the layout but is made invisible, so
                // it still takes up its space.
                RelativeLayout idLayout_green = dialog.findViewById(R.id.idLayout_green);
                if (idLayout_green != null)
                    if (!split_dialog) idLayout_green.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                err = 0;
            }
            try {
                // BUTTON1
                Button button1 = dialog.findViewById(R.id.id_b_negative);
                if (button1 != null) {
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            id_b_negative_PRESSED = true;           // проверяется в setOnDismissListener
                            CallDialog.Result_EditText = get_result_of_edit();
                            if (ext_Handler != null && cancel_runn != null)
                                ext_Handler.post(cancel_runn);

                            zero_me();

                            dialog.cancel();

                        }
                    });
                    {
                        button1.setTextColor(Color.BLACK);
                        String dlg_button_cancel_name = MU.s(context, R.string.Cancel);
                        if (CancelButton_Title != null) dlg_button_cancel_name = CancelButton_Title;
                        button1.setText(dlg_button_cancel_name);
                    }
                }
            } catch (Exception e) {
                err = 0;
            }
            try {
                // BUTTON2
                Button button2 = dialog.findViewById(R.id.id_b_positive);
                if (button2 != null) {
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallDialog.Result_EditText = get_result_of_edit();
                            if (ext_runn != null && ext_Handler != null)
                                ext_Handler.post(ext_runn);
                            if (!use_zapret_abort_dialog) {
                                zero_me();
                                dialog.cancel();
                            }
                        }
                    });
                    {
                        button2.setTextColor(Color.BLACK);
                        MU.s(context, R.string.OK);
                        String my_dlg_button_ok_name = "";
                        if (ButtonTitle != null) my_dlg_button_ok_name = ButtonTitle;
                        // A null ButtonTitle hides the positive button while keeping its space in
                        // the layout.
                        if (ButtonTitle == null) button2.setVisibility(View.INVISIBLE);
                        button2.setText(my_dlg_button_ok_name);
                    }
                }
            } catch (Exception e) {
                err = 0;
            }
            try {
                // Runs for cancel(), dismiss() and the back key alike, so the timer is always
                // stopped here.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInt) {
                        // Every way of closing ends here: the progress timer ends with the dialog.
                        timer_startstop(false);
                        if (id_b_negative_PRESSED) return; // отмена по id_b_negative
                        if (Dismiss_runn != null && ext_Handler != null)
                            ext_Handler.post(Dismiss_runn);
                    }
                });
            } catch (Exception e) {
                err = 0;
            }
            try {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            } catch (Exception e) {
                err = 0;
            }
            // Any exception while building returns before the timer starts, so a half-built dialog
            // never gets a running timer.
            dialog.show();

        } catch (Exception e) {
            err = 0;
            return;
        }
        try {
            // The start time is taken after show(), so the bar begins at zero when the dialog
            // appears.
            if (my_waite_seekbar != null) {
                t_start = System.currentTimeMillis();
                timer_startstop(true);
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Maps elapsed time to 0..99 over one MAX_SeekBar_POS_ms cycle. Example: 20500 ms elapsed
     * gives 20500*100/41000 = 50; at 41000 ms the value reaches 100, so the bar goes back to 0 and
     * the cycle restarts from now.
     */
    private void update_progress_bar() {
        long t_now = System.currentTimeMillis();
        // Multiplying by 100 before dividing keeps the integer division from truncating every
        // position to zero.
        long t_real = (t_now-t_start)*100;
        long dW_ms = MAX_SeekBar_POS_ms;
        int pos = 0;
        try {
            pos =  (int)(t_real/dW_ms);
            if (pos >= 100) {   pos = 0; t_start = t_now; } // чтобы не вылезти за масштаб
            if (my_waite_seekbar != null) my_waite_seekbar.setProgress(pos);
        } catch (Exception e) {
        }
    }
    //////////////////////////
    // starts (true) or stops (false) the periodic progress bar update
    private void timer_startstop(boolean start) {
        try {
            if (start) {
                // A new Timer is created on each start; starting is done once per dialog and
                // stopping happens in the dismiss listener, so only one timer runs per dialog. The
                // task runs at once and then every Timer_Interval_ms on the timer's own thread.
                my_timer = new Timer();
                my_timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        update_progress_bar();
                    }
                }, 0, Timer_Interval_ms);
            } else {
                // Safe to call more than once: the second call finds my_timer null and does
                // nothing.
                if (my_timer != null) {
                    my_timer.cancel();
                    my_timer = null;
                }
            }
        } catch (Exception e) {
        }
    }
    //////////////////////////
    private String get_result_of_edit() {
        String eret = null;
        try {
            String[] arr = new String[3];
            if (id_edit0 != null) arr[0] = id_edit0.getText().toString();
            if (id_edit1 != null) arr[1] = id_edit1.getText().toString();
            if (id_edit2 != null) arr[2] = id_edit2.getText().toString();
            eret = collect_arr_edit_stroka(arr);
        } catch (Exception e) {
        }
        return eret;
    }
    //////////////////////////
    public static String collect_arr_edit_stroka(String[] arr_inp) {
        String ret = "";
        try {
            for (int i = 0; i < arr_inp.length; i++) {
                String s;
                String separ = (i>0)? SEPAR_SYMBOL : "";
                try {
                    s = arr_inp[i];
                    if (s == null) s = "";
                } catch (Exception e) {
                    s = "";
                }
                ret = ret + separ + s;
            }
        } catch (Exception e) {
            err = 0;
        }
        return ret;
    }
    //////////////////////////
    public static String [] split_old_cash(String old_cash) {
        String[] ret = null;
        if (old_cash == null) return ret;
        try {
            ret = old_cash.split(SEPAR_SYMBOL);
        } catch (Exception e) {
        }
        return ret;
    }
    //////////////////////////
    public static String set_edit_from_cash_IfCan(EditText id_edit, String[] ret, int idx) {
        String res = "";
        if (ret == null) return res;
        try {
            if (idx >= ret.length) return res;
            String value = ret[idx];
            if (value != null) {
                value = value.replaceAll("\n", " ");
            }
            id_edit.setText(value);
            res = value;
        } catch (Exception e) {
        }
        return res;
    }
    //////////////////////////
    private boolean on_Key(View v, int keyCode, KeyEvent event) {
        return false;
    }
    //////////////////////////
    private void zero_me() {
    }
    //////////////////////////
    public static void finish_IfCan() {
        try {   if (me != null) me.dialog.cancel(); } catch (Exception e) {}
    }
    //////////////////////////
    public static void finish_add_camera_dialog_IfCan() {
        try {
            if (add_camera_dialog != null) {
                if (add_camera_dialog.dialog != null) {
                    add_camera_dialog.dialog.cancel();
                }
            }
            add_camera_dialog = null;
        } catch (Exception e) {}
    }
    //////////////
    private void smart_connect(Context context, boolean wait_screen) {
        // A non-null result means a result dialog was shown; only when none was shown and a wait
        // screen is wanted does a wait dialog come up instead.
        show_result_ip_addr_found_dialog = AClassUtils.show_result_ip_addr_found_IfCan(context, mHandler, true, wait_screen);
        if (show_result_ip_addr_found_dialog == null) {
            if (wait_screen) {
                wait_dialog = AClassUtils.check_zero_all_ip_addr_list(context, mHandler, true);
                err = 0;
            }
        }
    }
    ////////
    private void refresh_list()  {
        // Dropping the list first makes check_zero_all_ip_addr_list treat it as empty before the
        // finder task is started.
        AClass.all_ip_addr_list = null;
        wait_dialog = AClassUtils.check_zero_all_ip_addr_list(context, mHandler, true);
        AClass.exec_task_of_ip_finder(1);
    }
    ///////
    public static void finish_wait_dialog_IfCan() {
        boolean to_do = false;
        if (wait_dialog != null) to_do = true;
        try {   if (wait_dialog != null) {
            if (wait_dialog.dialog != null)
                wait_dialog.dialog.cancel();
        }
            wait_dialog = null;
        } catch (Exception e) {}
        if (to_do) {
            AClass.get_count_ip_addrs_list();
            if (me != null)
                try {
                me.invoke_all_ip_addr(null);        // re-show the pop-up menu with the current list
            } catch (Exception e) {}
        }
    }
    ///////
    public static void wait_smart_connect_dialog_IfCan() {
        try { if (wait_smart_connect_dialog != null) {
            if (wait_smart_connect_dialog.dialog != null)
                wait_smart_connect_dialog.dialog.cancel();
            }
            wait_smart_connect_dialog = null;
        } catch (Exception e) {}
    }
    ///////
    private void show_result_ip_addr_found_IfCan(boolean wait_screen) {
        Context context;
        if ((all_ip_addr_dialog == null) ||
                (all_ip_addr_dialog.dialog == null)) return;
        context = all_ip_addr_dialog.dialog.getContext();
        smart_connect(context, wait_screen);
    }
    //////////
    private void invoke_all_ip_addr(View v) {
        Dialog lll = null;
        try {
            if (v == null) {
                v = View_all_ip_addr;
                lll = (all_ip_addr_dialog != null) ? all_ip_addr_dialog.dialog : null;
            } else {
                lll = dialog; // current dialog (where call)
                View_all_ip_addr = v;
                all_ip_addr_dialog = this;
            }
            Context context;
            if ((v == null) || (lll == null) || ((context = lll.getContext()) == null))
                return;
            if (AClassUtils.check_no_wifi( context, mHandler, true)) return;
            wait_dialog = AClassUtils.check_zero_all_ip_addr_list(context, mHandler, true);
            if (wait_dialog != null) return;
            PopupMenu popup = new PopupMenu(context, v);
            // Item ids double as positions: with 3 addresses, ids 0 to 2 are the addresses, 3 is
            // refresh and 4 is smart connect. The smart connect item is added only when the list
            // is not empty.
            int i = 0;
            list = AClass.all_ip_addr_list;
            for (String s : list) {
                popup.getMenu().add(Menu.NONE, i, i, s);
                i++;
            }
            String s = MU.s(context, R.string.refresh_ip_list);
            popup.getMenu().add(Menu.NONE, i, i, s).setIcon(R.drawable.refresh38);
            i++;
            if (list.size() > 0) { // auto-connect
                String s1 = MU.s(context, R.string.smart_connect);
                popup.getMenu().add(Menu.NONE, i, i, s1).setIcon(R.drawable.onvif38);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem pos_item) {
                    int itemId = pos_item.getItemId();
                    int size = list.size();
                    // The chosen address goes into add_camera_dialog's first field, not
                    // necessarily into the dialog that opened the menu.
                    if (itemId < size) {
                        String s = list.get(itemId);
                        try {
                            if ((add_camera_dialog != null) && (add_camera_dialog.id_edit0 != null))
                                add_camera_dialog.id_edit0.setText(s);
                        } catch (Exception e1) {
                        }

                    } else {
                        if (itemId == size) {
                            mHandler.post(refresh_list_runn);

                        } else if (itemId == size + 1) {
                            mHandler.post(smart_connect_runn);
                        }
                    }
                    return true;
                }
            });
            // Icons of pop-up menu items are not shown by default, so they are forced on where the
            // platform allows it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // setForceShowIcon is available since API 29
                try {
                    popup.setForceShowIcon(true);
                } catch (Exception e) {}
            }
            popup.show();
        } catch (Exception ex) {
        }
    }

    /**
     * use_index 0 writes the progress line; any other value writes the comment line instead.
     * Nothing is written when the layout has no progress text view.
     */
    public static void show_text_progress(CallDialog dialog, String s, int use_index) {
        if (dialog == null) return;
        try {
            if (dialog.text_progress != null) {
                if (use_index == 0)
                    dialog.text_progress.setText(s); // просто как промежуточная инфа
                else
                    dialog.my_comment.setText(s);
            }
        } catch (Exception e) {
        }
    }
}
