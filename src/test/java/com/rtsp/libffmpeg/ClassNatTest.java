package com.rtsp.libffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The decoder stand-in NewCamera reads from: connection, frames, audio, lost stream. */
@RunWith(RobolectricTestRunner.class)
public class ClassNatTest {

    @Test
    public void setupNeedsAnOpenPortThenFramesAndAudioUntilThePeerCloses() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, lo)) {
            closed = s.getLocalPort();
        }
        assertEquals(-1, ClassNat.setup("tcp", "rtsp://127.0.0.1:" + closed + "/live", 0, 3, 1, null, "500000"));

        try (ServerSocket camera = new ServerSocket(0, 1, lo)) {
            String uri = "rtsp://admin:pw@127.0.0.1:" + camera.getLocalPort() + "/live";
            assertEquals(0, ClassNat.setup("tcp", uri, 0, 3, 1, null, "500000"));
            Socket peer = camera.accept();
            ClassNat.setup2(3, 1, 1);
            int video = 0, audio = 0;
            for (int i = 0; i < 6 && (video == 0 || audio == 0); i++) {
                int len = ClassNat.readframe(3, 0);
                if (len == 1000) audio = ClassNat.getaudiodata(new byte[2000], 3);
                else if (len > 0) video = len;
            }
            assertTrue(video > 0);
            assertTrue(audio > 0);
            byte[] i420 = new byte[ClassNat.getpicnumBytes(3) >> 2];
            assertEquals(i420.length, ClassNat.getnativeimage(null, i420, 1, 0, 3, 0));

            peer.close();
            assertEquals(-1, ClassNat.readframe(3, 0));
            ClassNat.freecodec(3);
        }
    }
}
