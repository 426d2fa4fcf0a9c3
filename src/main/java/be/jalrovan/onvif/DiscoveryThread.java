package be.jalrovan.onvif;

import be.jalrovan.onvif.listeners.DiscoveryCallback;
import be.jalrovan.onvif.parsers.DiscoveryParser;
import be.jalrovan.onvif.responses.OnvifResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * <p>
 * This class processes received data from multiple ONVIF devices.
 * </p>
 *
 * @see Thread
 */
public class DiscoveryThread extends Thread {
//-------------------------------------------------------------------------------------
static String s_err;
static int err=0;
/**
 * DatagramSocket used for receiving data from ONVIF devices.
 */
private DatagramSocket server;

/**
 * Maximum time for scanning.
 */
private int timeout;

/**
 * DiscoveryCallback to notify of scanned devices.
 */
private DiscoveryCallback callback;

/**
 * Parser used for parsing devices.
 */
private DiscoveryParser parser;

/**
 * Constructor.
 *
 * @param server   DatagramSocket used for receiving device information
 * @param timeout  maximum time for scanning
 * @param mode     ONVIF discovery mode
 * @param callback DiscoveryCallback to notify of scanned devices
 */
DiscoveryThread(DatagramSocket server, int timeout, DiscoveryMode mode, DiscoveryCallback callback) {
    this.server = server;
    this.timeout = timeout;
    this.callback = callback;
    this.parser = new DiscoveryParser(mode);
}

/**
 * Processes incoming data from ONVIF devices.
 * Discovery lasts for {@link #timeout} milliseconds.
 */
@Override
public void run() {
    try {
        // Replies longer than 4096 bytes are truncated.
        byte[] buffer = new byte[4096];

        DatagramPacket input = new DatagramPacket(buffer, buffer.length);

        // When no packet arrives within the timeout, receive throws an IOException. That is the
        // normal way the loop ends.
        server.setSoTimeout(timeout);
        long start = System.currentTimeMillis();
        boolean started = false;
        // The elapsed time is checked only between packets, so one run can last up to about twice
        // the timeout.
        while (System.currentTimeMillis() - start < timeout) {
            if (!started) {
                callback.onDiscoveryStarted();
                started = true;
            }
            server.receive(input);
			
			s_err = new String(input.getData(), 0, input.getLength());
			s_err = null;

            String rawResponse = new String(input.getData(), 0, input.getLength());
			
            // getHostName may do a reverse DNS lookup, which delays handling of the next packet.
            parser.setHostName(input.getAddress().getHostName());
            callback.onDevicesFound(parser.parse(new OnvifResponse<>(rawResponse)));
        }
    } catch (IOException e) {
		s_err = e.toString();
		err = 0;
    } finally {
        // Runs on every exit, including a receive timeout, so onDiscoveryFinished is always
        // reported and the socket closed.
        server.close();
        callback.onDiscoveryFinished();
    }
}

public static void do_sleep(int s_ms) {
if (s_ms > 0)
	try{ Thread.sleep(s_ms); }catch(Exception e){}
}

}
