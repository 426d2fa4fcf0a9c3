package am.am.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import net.peltanex.usby2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import standin.telegram.TelegramStandIn;

/** MyRequest sending to the Telegram stand-in, and its replies for a refused chat and no server. */
@RunWith(RobolectricTestRunner.class)
public class MyRequestTest {

    private final AtomicInteger runs = new AtomicInteger();
    private final Runnable after = new Runnable() { public void run() { runs.incrementAndGet(); } };
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String old_base = System.getProperty("telegram.api.base");

    @After
    public void restoreBase() {
        if (old_base == null) System.clearProperty("telegram.api.base");
        else System.setProperty("telegram.api.base", old_base);
    }

    /** Sends and idles the main looper until the runnable has run (at most about 10 s). */
    private String send(String chat_id) throws Exception {
        int before = runs.get();
        MyRequest r = new MyRequest(chat_id, "test message", MyRequest.OPER_SEND_TO_TELEGRAM, handler, after);
        assertSame(r, MyRequest.my_test_request);
        for (int i = 0; i < 400 && runs.get() == before; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, runs.get());
        return MyRequest.s_result;
    }

    @Test
    public void messageReachesTheBotApiAndTheReplyIsKept() throws Exception {
        TelegramStandIn api = new TelegramStandIn("123456789");
        try {
            System.setProperty("telegram.api.base", api.base());
            String reply = send("123456789");
            assertTrue(reply, reply.startsWith("{\"ok\":true,"));
            TelegramStandIn.Sent sent = api.sent.get(0);
            assertEquals("123456789", sent.chat_id);
            assertEquals("test message", sent.text);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.telegram_bot_token), sent.token);
        } finally {
            api.close();
        }
    }

    @Test
    public void refusedChatGivesForbiddenAndNoServerGivesNoInternet() throws Exception {
        TelegramStandIn api = new TelegramStandIn("123456789");
        try {
            System.setProperty("telegram.api.base", api.base());
            assertEquals("Forbidden", send("987654321"));
        } finally {
            api.close();
        }
        int closed_port;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed_port = s.getLocalPort();
        }
        System.setProperty("telegram.api.base", "http://127.0.0.1:" + closed_port);
        assertEquals(MyRequest.S_NO_INTERNET, send("123456789"));
    }
}
