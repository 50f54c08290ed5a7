// Stand-in for the NanoHTTPD 3.0 response type (org.nanohttpd.protocols.http.response.Response),
// not released and not served by a registry; it holds a served 2.3.1 response.
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

public class Response {

    private final fi.iki.elonen.NanoHTTPD.Response response;

    private Response(fi.iki.elonen.NanoHTTPD.Response response) {
        this.response = response;
    }

    /** The 2.3.1 response that the server sends. */
    public fi.iki.elonen.NanoHTTPD.Response toServed() {
        return response;
    }

    /** 200, text/html. */
    public static Response newFixedLengthResponse(String html) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(html));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.served, mimeType, txt));
    }

    /** A null stream gives an empty body. */
    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.served, mimeType, data, totalBytes));
    }
}
