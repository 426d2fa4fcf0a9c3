package am.am.cloud;

import android.content.Context;
import android.os.Handler;

import net.peltanex.usby2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import za.za.core.MU;

/**
 * One message sent to a Telegram chat through the bot's sendMessage, on its own thread. The
 * reply body is kept in s_result (S_NO_INTERNET when the server cannot be reached, "Forbidden"
 * when it answers 403), then runn_after is posted on the handler.
 */
public class MyRequest {

    public static final int OPER_SEND_TO_TELEGRAM = 1;
    public static final String S_NO_INTERNET = "NO_INTERNET";
    public static String s_result = null;
    public static MyRequest my_test_request = null;
    static int err = 0;

    String telegram_ID;
    String message;
    int oper;
    Handler mHandler;
    Runnable runn_after;

    public MyRequest(String telegram_ID, String message, int oper, Handler mHandler, Runnable runn_after) {
        this.telegram_ID = telegram_ID;
        this.message = message;
        this.oper = oper;
        this.mHandler = mHandler;
        this.runn_after = runn_after;
        my_test_request = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MyRequest.this.oper == OPER_SEND_TO_TELEGRAM) s_result = send_to_telegram();
                if (MyRequest.this.mHandler != null && MyRequest.this.runn_after != null) {
                    MyRequest.this.mHandler.post(MyRequest.this.runn_after);
                }
            }
        }).start();
    }

    /**
     * POSTs chat_id and text as a form to base/bot<token>/sendMessage; the base is the
     * telegram.api.base setting.
     */
    private String send_to_telegram() {
        String base = System.getProperty("telegram.api.base", "https://api.telegram.org");
        HttpURLConnection conn = null;
        try {
            String body = "chat_id=" + URLEncoder.encode(telegram_ID.trim(), "UTF-8")
                    + "&text=" + URLEncoder.encode(message, "UTF-8");
            URL url = new URL(base + "/bot" + get_bot_token() + "/sendMessage");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_FORBIDDEN) return "Forbidden";
            return read_all(code < 400 ? conn.getInputStream() : conn.getErrorStream());
        } catch (IOException e) {
            return S_NO_INTERNET;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read_all(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * The token is the telegram_bot_token string. The callers hand over no Context, so the
     * application's is taken from the running ActivityThread.
     */
    private static String get_bot_token() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return MU.s(context, R.string.telegram_bot_token);
        } catch (Exception e) {
            err = 0;
        }
        return "";
    }
}
