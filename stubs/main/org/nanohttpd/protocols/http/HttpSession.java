// Part of the stand-in for the NanoHTTPD 3.0 layout (not served by a registry): the 3.0 session
// type over a served 2.3.1 session (fi.iki.elonen.NanoHTTPD.IHTTPSession).
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

class HttpSession implements IHTTPSession {

    private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

    HttpSession(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    @Override
    public String getUri() {
        return session.getUri();
    }

    @Override
    public String getQueryParameterString() {
        return session.getQueryParameterString();
    }

    @Override
    public Map<String, List<String>> getParameters() {
        return session.getParameters();
    }

    @Override
    public void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException {
        try {
            session.parseBody(files);
        } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
            throw new NanoHTTPD.ResponseException(e);
        }
    }
}
