// Stands in for sardine-android's com.thegrizzlylabs.sardineandroid.Sardine (not served by the
// registries here): only the members am/am/cloud/BigSardine.java calls.
package com.thegrizzlylabs.sardineandroid;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface Sardine {

    void setCredentials(String username, String password);

    boolean exists(String url) throws IOException;

    void createDirectory(String url) throws IOException;

    List<DavResource> list(String url) throws IOException;

    void put(String url, File localFile, String contentType) throws IOException;

    void delete(String url) throws IOException;
}
