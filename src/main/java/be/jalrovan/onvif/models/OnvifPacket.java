/*
 * A named byte payload plus helpers that convert between bytes and a printable escaped text.
 * Printable ASCII stays as it is, CR and LF become \r and \n, and any other byte becomes a
 * backslash and two hex digits; asciiToBytes reads that format back.
 */
package be.jalrovan.onvif.models;

import java.util.ArrayList;
import java.util.List;

public class OnvifPacket {
    private String timestamp;
    private String name;
    private byte[] data;

    public OnvifPacket() {
        this("");
    }

    public OnvifPacket(String name) {
        this(name, new byte[] {});
    }

    public OnvifPacket(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * \r and \n are first rewritten to \0d and \0a, so every escape is a backslash plus two hex
     * digits. For example, "A\0d" yields {65, 13}.
     */
    public static byte[] asciiToBytes(String s) {
        List<Byte> retval = new ArrayList<Byte>();
        s = s.replace("\\r", "\\0d");
        s = s.replace("\\n", "\\0a");
        // Only characters in the range 32 to 126 are kept
        for (int i = 0; i < s.length(); i++) {
            int c = unsignedCharAt(s, i);
            // Control characters and other non-printable characters in the text are dropped rather
            // than encoded.
            if (c < 32 || c > 126) {
                continue;
            }
            if (c == 92) {

                int c1 = unsignedCharAt(s, i + 1);
                int c2 = unsignedCharAt(s, i + 2);
                // A backslash followed by fewer than two characters is dropped and adds nothing.
                if (c1 > -1 && c2 > -1) {
                    char c_1 = s.charAt(i + 1);
                    char c_2 = s.charAt(i + 2);
                    String sub = "" + c_1 + c_2;
                    byte ch = 0;
                    try {
                        int parsed = (Integer.parseInt(sub, 16) & 0xFF);
                        ch = (byte) (parsed + ch);
                        retval.add(Byte.valueOf(ch));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        // Due to malformed escape sequence like "\01p"
                    }
                    // The two digits are skipped even when they failed to parse, so a malformed
                    // escape loses all three characters.
                    i += 2;
                }
            } else {
                byte c_3 = (byte) unsignedCharAt(s, i);
                retval.add(Byte.valueOf(c_3));
            }
        }
        return toByteArray(retval);
    }

    /**
     * Returns -1 past the end, so a truncated escape is detected without an exception.
     */
    private static int unsignedCharAt(String s, int i) {
        if (i < s.length()) {
            return s.charAt(i) & 0xFF;
        } else {
            return -1;
        }
    }

    private static byte[] toByteArray(List<Byte> l) {
        byte[] raw = new byte[l.size()];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = l.get(i);
        }
        return raw;
    }

    public String toAscii(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte c : b) {
            if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c < 32 || c > 126) {
                String hexStr = Integer.toHexString(c & 0xFF);
                if (hexStr.length() == 1) {
                    hexStr = "0" + hexStr;
                }
                sb.append("\\").append(hexStr);
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
