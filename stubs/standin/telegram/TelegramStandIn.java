/*
 * Stand-in for the Telegram Bot API server (api.telegram.org), which cannot be reached here.
 * It listens on 127.0.0.1 (ephemeral port) and serves only /bot<token>/sendMessage, taking
 * chat_id and text from the query or a URL-encoded form body. It keeps what it was sent and
 * answers {"ok":true,...} for the chat ids it knows, HTTP 403 "Forbidden" for any other.
 */
package standin.telegram;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.HttpRequest;

public class TelegramStandIn {

    /** One sendMessage received: the bot token from the path, chat_id and text. */
    public static class Sent {
        public final String token, chat_id, text;
        Sent(String token, String chat_id, String text) { this.token = token; this.chat_id = chat_id; this.text = text; }
    }

    public final List<Sent> sent = Collections.synchronizedList(new ArrayList<Sent>());
    private final List<String> known_chat_ids;
    private final ServerSocket server;

    public TelegramStandIn(String... known_chat_ids) throws IOException {
        this.known_chat_ids = Arrays.asList(known_chat_ids);
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override public void run() { serve(); }
        }, "TelegramStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** The value for the telegram.api.base setting. */
    public String base() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                handle(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // closed, or one bad connection: go on with the next
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        HttpRequest request = new HttpRequest(in);
        String[] parts = request.line.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        String path = target;
        Map<String, String> params = new HashMap<String, String>();
        int q = target.indexOf('?');
        if (q != -1) {
            path = target.substring(0, q);
            parse_form(target.substring(q + 1), params);
        }
        parse_form(new String(request.body, "UTF-8"), params);

        if (!path.startsWith("/bot") || !path.endsWith("/sendMessage")) {
            respond(out, 404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}");
            return;
        }
        String token = path.substring(4, path.length() - "/sendMessage".length());
        String chat_id = params.get("chat_id");
        String text = params.get("text");
        sent.add(new Sent(token, chat_id, text));
        if (chat_id != null && known_chat_ids.contains(chat_id)) {
            respond(out, 200, "{\"ok\":true,\"result\":{\"message_id\":" + sent.size()
                    + ",\"chat\":{\"id\":" + chat_id + ",\"type\":\"private\"}}}");
        } else {
            respond(out, 403, "{\"ok\":false,\"error_code\":403,\"description\":\"Forbidden: bot can't initiate conversation with a user\"}");
        }
    }

    private static void parse_form(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            int e = pair.indexOf('=');
            if (e <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
        }
    }

    private static void respond(OutputStream out, int code, String json) throws IOException {
        byte[] b = json.getBytes("UTF-8");
        String status = code == 200 ? "OK" : code == 403 ? "Forbidden" : "Not Found";
        String head = "HTTP/1.1 " + code + " " + status + "\r\nContent-Type: application/json\r\nContent-Length: "
                + b.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(b);
        out.flush();
    }
}
