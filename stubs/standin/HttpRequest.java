/*
 * Part of the stand-ins (not the app's code): one HTTP/1.1 request as the stand-in servers read
 * it off a connection, its request line and the body of its Content-Length.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpRequest {

    /** "POST /path HTTP/1.1". */
    public final String line;
    /** Content-Length bytes; the rest stays zero when the peer closes early. */
    public final byte[] body;

    public HttpRequest(InputStream in) throws IOException {
        line = readLine(in);
        int length = 0;
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int c = h.indexOf(':');
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(h.substring(c + 1).trim());
            }
        }
        body = new byte[length];
        for (int got = 0, n; got < length; got += n) {
            n = in.read(body, got, length - got);
            if (n < 0) {
                break;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("UTF-8");
    }
}
