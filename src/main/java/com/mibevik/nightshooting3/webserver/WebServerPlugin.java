/*
 * Contract for a file-serving plugin of a NanoHTTPD server: canServeUri decides whether a URI
 * under the root directory applies, initialize receives options, and serveFile builds the
 * response.
 */
package com.mibevik.nightshooting3.webserver;

import java.io.File;
import java.util.Map;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.response.Response;

public interface WebServerPlugin {
    boolean canServeUri(String uri, File rootDir);
    void initialize(Map<String, String> map);
    Response serveFile(String uri, Map<String, String> map, IHTTPSession session, File rootDir, String mimeTypeForFile);
}
