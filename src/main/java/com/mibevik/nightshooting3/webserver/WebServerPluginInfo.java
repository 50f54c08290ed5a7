/*
 * Looks up plugins by MIME type, giving each type's index file names and its handler.
 */
package com.mibevik.nightshooting3.webserver;

public interface WebServerPluginInfo {
    String[] getIndexFilesForMimeType(String mimeTypeForFile);
    String[] getMimeTypes();
    WebServerPlugin getWebServerPlugin(String mimeTypeForFile);
}
