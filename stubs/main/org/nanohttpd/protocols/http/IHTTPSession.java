// Stand-in for the NanoHTTPD 3.0 session type (org.nanohttpd.protocols.http.IHTTPSession), not
// released and not served by a registry; HttpSession hands it on to the served 2.3.1 session.
package org.nanohttpd.protocols.http;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IHTTPSession {

    /** The decoded path of the request, without the query. */
    String getUri();

    String getQueryParameterString();

    Map<String, List<String>> getParameters();

    /**
     * Reads the request body. For a multipart upload, each file field's name is mapped to the path
     * of a temporary file that lives until the response has been sent.
     */
    void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException;
}
