/*
 * Drives a pan/tilt camera through OnvifManager for continuous, relative and absolute moves,
 * stops, and presets. The static move_arr holds one press counter per direction and is shared by
 * every caller. do_ptz reads and updates that array to turn a repeated press of one direction into
 * a stop. It then maps the chosen direction to velocity strings and calls Move_ptz or Stop_ptz.
 * SetPreset chains into GotoPreset from inside its listener, so the go-to request is sent only
 * after the set request has answered.
 */
package ab.aa.ptz;

import be.jalrovan.onvif.OnvifManager;
import be.jalrovan.onvif.listeners.OnvifSetConinuousMoveListener;
import be.jalrovan.onvif.listeners.OnvifSetRelativeMoveListener;
import be.jalrovan.onvif.listeners.OnvifSetStopListener;
import be.jalrovan.onvif.models.OnvifDevice;

public class MyPTZ {
    public static final int MOVE_RIGHT = 0;
    public static final int MOVE_LEFT = 1;
    public static final int MOVE_UP = 2;
    public static final int MOVE_DOWN = 3;

    public static int NUM_MOVES = 4;
    /**
     * Indexed by the MOVE_* constants 0..3. Between do_ptz calls at most one slot is nonzero, and
     * a nonzero slot marks the direction currently moving.
     */
    public static int[] move_arr = new int[NUM_MOVES];

    static {
        move_arr = new int[NUM_MOVES];
        init_move_arr();
    }

    public static void init_move_arr() {
        for (int kk = 0; kk < move_arr.length; kk++) {
            move_arr[kk] = 0;
        }
    }

    /**
     * Returns the index of the first nonzero counter, or -1 when every counter is zero. For
     * example, with only move_arr[2] set, the result is 2.
     */
    public static int check_all_moves_is_zero() {

        int result = -1;
        for (int kk = 0; kk < move_arr.length; kk++) {
            if (move_arr[kk] != 0) {
                result = kk;
                break;
            }
        }
        return result;
    }


    /**
     * Any exception thrown while issuing the request is caught and dropped, so the caller gets no
     * failure signal.
     */
    public static void AbsoluteMove_ptz(OnvifManager onvifManager, OnvifDevice old_dev, int token, String xVelocity, String yVelocity) {
        try {
            onvifManager.setAbsoluteMove(old_dev, token, xVelocity, yVelocity, new OnvifSetStopListener() {
                @Override
                public void onSetStopReceived(OnvifDevice ret_dev, String log) {
                    int k_opt = log.indexOf("AbsoluteMove");
                    if (k_opt >= 0) {
                        log.substring(k_opt);
                    }
                }
            });
        } catch (Exception ex) {

        }
    }


    /**
     * auto_stop is passed straight to setPtzMove. do_ptz only calls this when ptz_stop is false,
     * so from there it is always false.
     */
    public static void Move_ptz(OnvifManager onvifManager, OnvifDevice dev_2_set, int token, String xVelocity, String yVelocity, boolean auto_stop) {
        try {
            onvifManager.setPtzMove(dev_2_set, token, xVelocity, yVelocity, new OnvifSetConinuousMoveListener() {
                @Override
                public void onSetConinuousMoveReceived(OnvifDevice ret_dev, String log) {
                }
            }, auto_stop);
        } catch (Exception ex) {

        }
    }

    /**
     * Builds its own OnvifManager on every call and passes idx_dev where the other methods pass a
     * token.
     */
    public static void setPtzRelativeMove(OnvifDevice dev_2_set, int idx_dev, String xVelocity, String yVelocity) {
        OnvifManager onvifManager = new OnvifManager();
        onvifManager.setPtzRelativeMove(dev_2_set, idx_dev, xVelocity, yVelocity, new OnvifSetRelativeMoveListener() {
            @Override
            public void onSetrelativeMoveReceived(OnvifDevice ret_dev, String log) {
                int k_opt = log.indexOf("RelativeMove");
                if (k_opt >= 0) {
                    log.substring(k_opt);
                    System.currentTimeMillis();
                }
            }
        });
    }


    public static void Stop_ptz(OnvifManager onvifManager, OnvifDevice old_dev, int token) {
        // Clears every counter before stopping, so the next do_ptz press of any direction counts
        // as a first press.
        init_move_arr();
        if (onvifManager == null) {
            onvifManager = new OnvifManager();
        }
        onvifManager.setPtzStop(old_dev, token, new OnvifSetStopListener() {
            @Override
            public void onSetStopReceived(OnvifDevice ret_dev, String log) {
                int k_opt = log.indexOf("Stop");
                if (k_opt >= 0) {
                    log.substring(k_opt);
                }
            }
        });
    }


    /**
     * Sends the fixed value "2" as the preset argument, the same value later handed to GotoPreset
     * as pos_name.
     */
    public static void SetPreset(OnvifDevice onvif_device, int index_of_profile) {
        init_move_arr();
        OnvifManager onvifManager = new OnvifManager();
        onvifManager.SetPresetRequest(onvif_device, "2", index_of_profile, new OnvifSetStopListener() {
            @Override
            public void onSetStopReceived(OnvifDevice ret_dev, String log) {
                int k_opt = log.indexOf("SetPreset");
                if (k_opt >= 0) {
                    log.substring(k_opt);
                    System.currentTimeMillis();
                }
                // Runs on every answer, whether or not the log contains "SetPreset", so the go-to
                // always follows the set.
                GotoPreset(onvif_device, "2", index_of_profile);
            }
        });
    }

    public static void GotoPreset(OnvifDevice onvif_device, String pos_name, int index_of_profile) {
        OnvifManager onvifManager = new OnvifManager();
        onvifManager.GotoPresetRequest(onvif_device, pos_name, index_of_profile, new OnvifSetStopListener() {
            @Override
            public void onSetStopReceived(OnvifDevice ret_dev, String log) {
                int k_opt = log.indexOf("GotoPreset");
                if (k_opt >= 0) {
                    log.substring(k_opt);
                    System.currentTimeMillis();
                }
            }
        });
    }

    public static void GetPresets(OnvifDevice onvif_device, int index_of_profile) {
        OnvifManager onvifManager = new OnvifManager();
        onvifManager.GetPresetsRequest(onvif_device, index_of_profile, new OnvifSetStopListener() {
            @Override
            public void onSetStopReceived(OnvifDevice ret_dev, String log) {
                int k_opt = log.indexOf("PTZPosition");
                if (k_opt >= 0) {
                    log.substring(k_opt);
                    System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * Returns -1 when the device is null, or when nothing is moving and cmd_num is negative.
     * Otherwise it returns the effective command: the direction index for a move, -2 for a toggle
     * stop, or the caller's negative value for an explicit stop. Trace: from rest, MOVE_LEFT sets
     * move_arr[1]=1 and moves at x "-0.2". A second MOVE_LEFT makes the counter 2, resets it to 0,
     * stops, and returns -2.
     */
    public static int do_ptz(OnvifDevice onvif_dev, int chanel, int cmd_num) {
        int result = -1;
        boolean ptz_stop = false;
        int reset_cmd_num = -2;
        if (onvif_dev == null) {
            return result;
        }
        int move_num_is_not_zero = check_all_moves_is_zero();

        // nothing is moving and no move requested
        if (move_num_is_not_zero < 0) {
            if (cmd_num < 0) {
                return result;
            }
        }
        if (cmd_num < 0) {
            init_move_arr();
        } else {
            // A cmd_num at or above the array length leaves the counters untouched and falls to
            // the switch default. That sends a move with both velocities at "0.0" and returns
            // cmd_num.
            if (cmd_num >= 0 && cmd_num < move_arr.length) {
                move_arr[cmd_num]++;
                if (move_num_is_not_zero >= 0) {
                    if (move_num_is_not_zero != cmd_num) {
                        // Switching direction clears the old counter. Pressing MOVE_UP while LEFT
                        // is active leaves only move_arr[2]=1.
                        move_arr[move_num_is_not_zero] = 0;
                    }
                }
                // a second press of the same direction stops the movement
                if (move_arr[cmd_num] > 1) {
                    move_arr[cmd_num] = 0;
                    cmd_num = reset_cmd_num;
                }
            }
        }
        // True either for a negative caller command or for the -2 set by the toggle above.
        ptz_stop = cmd_num < 0;
        String xVelocity = "0.0";
        String yVelocity = "0.0";

        // Becomes "0.2" or "-0.2". Up uses negative y, down uses positive y.
        float speed_move = 0.2f ;
        switch(cmd_num)
        {
            case MOVE_RIGHT:
                xVelocity = String.valueOf(speed_move);
                break;

            case MOVE_LEFT:
            {
                xVelocity = "-" + String.valueOf(speed_move);
                break;
            }

            case MOVE_UP:
            {
                yVelocity = "-" + String.valueOf(speed_move);
                break;
            }

            case MOVE_DOWN:
            {
                yVelocity = String.valueOf(speed_move);
                break;
            }

            default:
        }

        OnvifManager onvifManager = new OnvifManager();

        if (!ptz_stop) {
                Move_ptz(onvifManager, onvif_dev, chanel, xVelocity, yVelocity, ptz_stop);
        }else {
                Stop_ptz(onvifManager, onvif_dev, chanel );
        }

        result =  cmd_num ;
        return  result;
    }
}
