package com.thegrizzlylabs.sardineandroid.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import am.am.cloud.MyCloud;

/** The WebDAV client behind BigSardine, against apache2's mod_dav started by stubs/webdav/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpSardineTest {

    @Test
    public void folderUploadListExistsDeleteAndWrongPassword() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        Process dav = new ProcessBuilder("sh", "stubs/webdav/start.sh", "" + port, "tester", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            waitForPort(dav, port);
            System.setProperty("webdav.base", "http://127.0.0.1:" + port);
            String server = MyCloud.get_link(2, MyCloud.GET_DAV);
            String dir = server + "/Android-cam1/";
            Sardine sardine = new OkHttpSardine();
            sardine.setCredentials("tester", "secret");

            assertFalse(sardine.exists(dir));
            sardine.createDirectory(dir);
            assertTrue(sardine.exists(dir));
            String name = "2024-05-01  10h 20m 30s___12.mp4";
            File f = File.createTempFile("clip", ".mp4");
            Files.write(f.toPath(), new byte[1234]);
            sardine.put(dir + name, f, "video/mp4");
            List<DavResource> list = sardine.list(dir);
            assertEquals(2, list.size());
            assertTrue(list.get(0).isDirectory());
            assertEquals(name, list.get(1).getName());
            assertEquals(1234L, (long) list.get(1).getContentLength());
            assertTrue(sardine.exists(dir + name));
            sardine.delete(server + list.get(1).getPath());
            assertFalse(sardine.exists(dir + name));

            Sardine wrong = new OkHttpSardine();
            wrong.setCredentials("tester", "wrong");
            try {
                wrong.exists(dir);
                fail("a wrong password is refused");
            } catch (IOException e) {
                assertTrue(e.toString(), e.toString().contains("401 Unauthorized"));
            }
        } finally {
            System.clearProperty("webdav.base");
            dav.destroy();
            dav.waitFor();
        }
    }

    private static void waitForPort(Process dav, int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            assertTrue("stubs/webdav/start.sh ended (is apache2 installed?)", dav.isAlive());
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("the WebDAV server did not open port " + port);
    }
}
