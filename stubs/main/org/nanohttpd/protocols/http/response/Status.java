// Stand-in for the NanoHTTPD 3.0 status type (org.nanohttpd.protocols.http.response.Status), not
// released and not served by a registry; each value names the served 2.3.1 status.
package org.nanohttpd.protocols.http.response;

public enum Status {
    OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK);

    final fi.iki.elonen.NanoHTTPD.Response.Status served;

    Status(fi.iki.elonen.NanoHTTPD.Response.Status served) {
        this.served = served;
    }
}
