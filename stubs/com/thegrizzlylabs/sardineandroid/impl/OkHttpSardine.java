// Stands in for sardine-android's com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine (not served
// by the registries here): the WebDAV calls BigSardine makes, sent with OkHttp and basic auth.
// When the system property webdav.base is set (e.g. "http://127.0.0.1:8080"), the scheme, host and
// port of every URL are replaced by it, so MyCloud's fixed links reach a local WebDAV server.
package com.thegrizzlylabs.sardineandroid.impl;

import android.util.Xml;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpSardine implements Sardine {

    private static final String ALLPROP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

    private final OkHttpClient client = new OkHttpClient();
    private String credentials;

    @Override
    public void setCredentials(String username, String password) {
        credentials = Credentials.basic(username, password);
    }

    @Override
    public boolean exists(String url) throws IOException {
        try (Response r = call(propfind(url, "0"))) {
            if (r.code() == 404) return false;
            check(r);
            return true;
        }
    }

    @Override
    public void createDirectory(String url) throws IOException {
        try (Response r = call(request(url).method("MKCOL", null))) {
            check(r);
        }
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        try (Response r = call(propfind(url, "1"))) {
            check(r);
            return parse(r.body().string());
        }
    }

    @Override
    public void put(String url, File localFile, String contentType) throws IOException {
        try (Response r = call(request(url).put(RequestBody.create(localFile, MediaType.parse(contentType))))) {
            check(r);
        }
    }

    @Override
    public void delete(String url) throws IOException {
        try (Response r = call(request(url).delete())) {
            check(r);
        }
    }

    static String on_base(String url) {
        String base = System.getProperty("webdav.base");
        if (base == null || base.isEmpty()) return url;
        int host = url.indexOf("://");
        int path = url.indexOf('/', host < 0 ? 0 : host + 3);
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + (path < 0 ? "" : url.substring(path));
    }

    private Request.Builder request(String url) {
        Request.Builder b = new Request.Builder().url(on_base(url));
        if (credentials != null) b.header("Authorization", credentials);
        return b;
    }

    private Request.Builder propfind(String url, String depth) {
        return request(url).header("Depth", depth)
                .method("PROPFIND", RequestBody.create(ALLPROP, MediaType.parse("text/xml; charset=utf-8")));
    }

    private Response call(Request.Builder b) throws IOException {
        return client.newCall(b.build()).execute();
    }

    /** Like sardine's errors, the message holds the status, e.g. "(401 Unauthorized)". */
    private static void check(Response r) throws IOException {
        if (!r.isSuccessful()) {
            throw new IOException("Unexpected response (" + r.code() + " " + r.message() + ") for " + r.request().url());
        }
    }

    /** Reads the responses of a multistatus reply: href, collection and getcontentlength. */
    private static List<DavResource> parse(String xml) throws IOException {
        List<DavResource> list = new ArrayList<>();
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new java.io.StringReader(xml));
            String href = null;
            String length = null;
            boolean dir = false;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    String name = p.getName();
                    if (name.equals("response")) {
                        href = null;
                        length = null;
                        dir = false;
                    } else if (name.equals("collection")) {
                        dir = true;
                    } else if (name.equals("href")) {
                        href = p.nextText().trim();
                    } else if (name.equals("getcontentlength")) {
                        length = p.nextText().trim();
                    }
                } else if (e == XmlPullParser.END_TAG && p.getName().equals("response") && href != null) {
                    // Each entry keeps only its path, collection flag and length.
                    // Sardine-android's DavResource also carries other properties, such as the
                    // modification date and content type, which this stub does not fill.
                    list.add(new DavResource(path_of(href), dir, length == null ? -1L : Long.parseLong(length)));
                }
            }
        } catch (Exception e) {
            throw new IOException("Bad multistatus reply: " + e, e);
        }
        return list;
    }

    private static String path_of(String href) {
        try {
            return URI.create(href).getPath();
        } catch (Exception e) {
            return href;
        }
    }
}
