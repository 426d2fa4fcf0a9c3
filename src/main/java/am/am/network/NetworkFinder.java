/*
 * Scans the local /24 subnet of the device's Wi-Fi address for hosts that answer, on a background
 * task, and reports progress and a final summary through the AClass object. doInBackground first
 * calls get_cur_ip_addr_wifi, which sets the static ipString and ip_prefix. It then probes hosts 2
 * to 254, skipping its own address, addresses already in AClass.ip_addrs_onvif and hosts already
 * found. Each hit goes through when_reachable into work_all_ip_addr_list under mSync. on_finish
 * copies that list into AClass.all_ip_addr_list and posts the elapsed time. The abort flag
 * V.find_ip_addrs_dialog_aborted is reset at the start and checked before each probe.
 */
package am.am.network;

import am.am.archive.CallDialog;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Formatter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import za.za.core.AClass;
import za.za.core.MU;
import za.za.core.V;

public class NetworkFinder extends AsyncTask<Void, Void, Void> {
//-----------------------------------------------------------------------------
private WeakReference<Context> mContextRef;

/**
 * When false, InetAddress.isReachable is used for N_PASS passes; when true, there is one pass that
 * starts a socket-connect thread per host.
 */
boolean USE_SOCKET_ALG = false;

static int N_PASS = 3;

/**
 * Timeout per host for isReachable; the worst case is 253 hosts × 26 ms, about 6.6 s per pass.
 */
static int Reachable_ms = 26;

public static String ipString=null;
public static String ip_prefix=null;
public static int dt_sec = 0;

static int err=0;

/**
 * Holds the hits for this run; the check at 92 keeps it free of duplicates.
 */
List<String> work_all_ip_addr_list = new ArrayList<>();

AClass aObj = null;

long t1 = 0;

Runnable on_finish_runn = new Runnable() {
    public void run() {
        on_finish();
    }
};

public NetworkFinder(AClass obj, Context contextRef) {
    aObj = obj;
    mContextRef = new WeakReference<>(contextRef);
}

@Override
    protected Void doInBackground(Void... temp) {
    t1 = 0;
    V.find_ip_addrs_dialog_aborted = false;
    try {
        t1 = System.currentTimeMillis();
		
		// Without a Wi-Fi address the result list is emptied and no finish message is posted.
		if (!get_cur_ip_addr_wifi(mContextRef.get())) {
            AClass.all_ip_addr_list = new ArrayList<>();
            return null;
        }

        work_all_ip_addr_list.clear();

        boolean is_aborted = false;

        int np = N_PASS;
        if (USE_SOCKET_ALG) np = 1;
        for (int pass = 0; pass < np; ++pass) {
            if (is_aborted) break;
            for (int i = 2; i < 255; ++i) {
                String ipAddrString = ip_prefix + String.valueOf(i);

                // ipString is static, so another call to get_cur_ip_addr_wifi can clear it
                // mid-scan; the task then returns without calling on_finish.
                if (ipString == null) return null;

                is_aborted = V.find_ip_addrs_dialog_aborted;
                if (is_aborted) break;

                if (ipString.equalsIgnoreCase(ipAddrString))
                    continue;

                if (AClass.ip_addrs_onvif.indexOf(ipAddrString) != -1)
                    continue;

                // Later passes only retry hosts that did not answer in earlier passes.
                if (work_all_ip_addr_list.indexOf(ipAddrString) != -1)
                    continue;

                InetAddress ipAddrInet = InetAddress.getByName(ipAddrString);

                boolean r = false;
                try {
                    if (!USE_SOCKET_ALG) //попробование альтеранивного(!) алгоритма доступности хоста
                        r = ipAddrInet.isReachable(Reachable_ms);
                    else {
                        // Returns at once; any hit arrives later from the probe thread through
                        // when_reachable.
                        isReachable(ipAddrString, i);
                    }

                }
                catch (Exception e) {
                    //ошибка сетевой инфраструктуры
                }

                if (!USE_SOCKET_ALG) {
                    if (r) when_reachable(ipAddrString);
                }
            } //for i
        } // for pass

    } catch (Exception e) { err = 0; }

    if (!USE_SOCKET_ALG)
        on_finish();
    else {
        // socket checks run on their own threads; give them time to finish
        MU.sleep(5000);

        on_finish();
    }

    return null;
}

final Handler mHandler = new Handler();


private void on_finish() {
    long t2 = System.currentTimeMillis();

    // For example, 20 000 ms elapsed gives 20 s, divided by N_PASS = 3 gives 6 s per pass.
    dt_sec = (int) ((t2 - t1) / 1000L);
    dt_sec /= N_PASS;

    AClass.all_ip_addr_list = new ArrayList<>();
    int all_coount = 0;
    for (String s : work_all_ip_addr_list) {
        all_coount++;
        AClass.all_ip_addr_list.add(s);
    }

    // A par_int of -1 marks the final summary; progress messages carry the running count there
    // instead.
    postmes(V.mess_ip_addr, -1, dt_sec, all_coount, 0, null, "");

    err = 0;
}

private void when_reachable(String s) {
    // Socket probe threads call this concurrently, so adding to the list and reading its size must
    // happen together.
    synchronized (mSync) {
        work_all_ip_addr_list.add(s);

        int all_coount = work_all_ip_addr_list.size();

        if (CallDialog.wait_dialog != null)
            postmes(V.mess_ip_addr, all_coount, 0, 0, 0, s, "");
    }
    err = 0;
}

public static boolean get_cur_ip_addr_wifi(Context contextRef) {
    if (contextRef == null) return false;
    WifiManager wifiManager = (WifiManager) contextRef.getSystemService(Context.WIFI_SERVICE);

    if (wifiManager == null) {
        ipString = null;
        return false;
    }

    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo == null) {
        ipString = null;
        err = 0;
        return false;
    }

    // The address is 0 when Wi-Fi has no address assigned.
    int ip = wifiInfo.getIpAddress();
    if (ip == 0) {
        ipString = null;
        return false;
    }

    ipString = Formatter.formatIpAddress(ip);

    int last_ip_point_i = ipString.lastIndexOf(".");
    // lastIndexOf keeps the trailing dot, so the prefix can be joined straight to a host number.
    ip_prefix = ipString.substring(0, last_ip_point_i+1);

    return true;
}

final private Object mSync = new Object();

public void postmes(int code_message, int par_int
    , int par_int2, int par_int3, int par_int4
    , String s_hint, String s_param) {
	    
try {
	if (aObj == null) return;
	if (aObj.yes_destroy) return;
	aObj.postmes(code_message, par_int, par_int2, par_int3, par_int4, s_hint, s_param, 0, null);
}catch(Exception e){}
}

public static boolean is_local_ip(String s_ip) {
    if (MU.S_empty(s_ip)) return false;
    try {
        s_ip = s_ip.trim();

        if (s_ip.equalsIgnoreCase("127.0.0.1")) return true;

        String dlm = "\\.";

        String[] sar = s_ip.split(dlm);

        int ip1 = MU.Int_from_Str(sar[0]);
        if (ip1 < 0) return false;

        if (ip1 == 10) return true;

        int ip2 = MU.Int_from_Str(sar[1]);

        if (ip1 == 192 && ip2 == 168) return true;
        if (ip1 == 172 && ip2 >= 16 && ip2 <= 31) return true;
    } catch (Exception ex) { err = 0; }
    return false;
}

//--------------------
private void isReachable(String addr, int lastOctet) {
    new Thread(new Runnable() {
        @Override
        public void run() {
            // The port depends on the host number, so host .37 is probed on port 59.
            final int portnum = lastOctet + 22; //разброс

            if (isReachable(addr, portnum, 500))
                when_reachable(addr);
        }
    }).start();
}

private static boolean isReachable(String addr, int openPort, int timeOutMillis) {
    // any exception while connecting is treated as no response
    try {
        // Try-with-resources closes the socket whether or not the connect succeeds.
        try (Socket soc = new Socket()) {
            soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
        }
        return true;
    } catch (IOException ex) {
        return false;
    }
}
//---------------------


private void postmes(final int code_message, final int par, final String s_param) {
    try {
        Runnable r_ = new Runnable() {
            public void run() {
                Show_Scr(code_message, par, s_param);
            }
        };
        // Runs Show_Scr on the looper of the thread that created mHandler, which is the thread
        // that built this object.
        mHandler.postDelayed(r_, 0);
    }
    catch (Exception e) {}
}

/**
 * Ignores both codes and records s_param as a reachable host.
 */
private void Show_Scr(int par, int par2, String s_param) {
    when_reachable(s_param);
}

}
