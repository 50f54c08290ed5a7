// Stand-in for the NanoHTTPD 3.0 package layout (org.nanohttpd.protocols.http), which is not
// released and not served by a registry. It hands every call on to the served 2.3.1 server
// (fi.iki.elonen.NanoHTTPD), so the real server runs.
package org.nanohttpd.protocols.http;

import java.io.IOException;

import org.nanohttpd.protocols.http.response.Response;

/**
 * Holds a 2.3.1 server rather than extending it: extending would make the 2.3.1 nested types
 * (Response, IHTTPSession) shadow the 3.0 ones that subclasses import.
 */
public abstract class NanoHTTPD {

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                // Inside this subclass the 2.3.1 nested types shadow the 3.0 ones, hence full names.
                org.nanohttpd.protocols.http.response.Response r = NanoHTTPD.this.serve(new HttpSession(session));
                // A null response goes on as null; 2.3.1 answers it with an internal error.
                return r == null ? null : r.toServed();
            }
        };
    }

    public abstract Response serve(IHTTPSession session);

    /** Returns once the port is bound; a failed bind is thrown. */
    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public static final class ResponseException extends Exception {
        ResponseException(fi.iki.elonen.NanoHTTPD.ResponseException cause) {
            super(cause.getMessage(), cause);
        }
    }
}
