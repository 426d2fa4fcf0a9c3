// Stands in for sardine-android's com.thegrizzlylabs.sardineandroid.DavResource (not served by
// the registries here): one entry of a WebDAV listing (PROPFIND reply), as OkHttpSardine reads it.
package com.thegrizzlylabs.sardineandroid;

public class DavResource {

    private final String path;
    private final boolean directory;
    private final Long contentLength;

    public DavResource(String path, boolean directory, Long contentLength) {
        this.path = path;
        this.directory = directory;
        this.contentLength = contentLength;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** The last part of the path, without a trailing slash. */
    public String getName() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The decoded path of the href, e.g. "/dav/Android-cam/a.mp4". */
    public String getPath() {
        return path;
    }

    /** -1 when the server gives no length (folders). */
    public Long getContentLength() {
        return contentLength;
    }
}
