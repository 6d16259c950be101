/*
 * Plain mutable holder for values taken from a connection's request headers: method, accept,
 * forwarded address, user agent, origin, range, authorization and content type, plus the complete
 * header text. Each field has one setter and one getter that do no checks, so any value, null
 * included, is stored and returned as given.
 */
package com.nordara.sockets.server;

public class ConnectionDataHeaders {
    private String method;
    private String accept;
    private String forwardedIP;
    private String userAgent;
    private String originHost;
    /**
     * Range starts as "0" rather than null, so a caller that never sets it still reads a value;
     * every other field reads null until set.
     */
    private String range = "0";
    private String authorization;
    /**
     * Keeps the whole header text as given, beside the separately stored fields.
     */
    private String completeHeader;
    private String contentType;

    public void setForwardedIP( String xFowardedFor ) {
        this.forwardedIP = xFowardedFor;
    }

    public void setUserAgent( String userAgent ) {
        this.userAgent = userAgent;
    }

    public void setOriginHost( String originHost ) {
        this.originHost = originHost;
    }

    public void setRange( String range ) {
        this.range = range;
    }

    public void setContentType( String contentType ) {
        this.contentType = contentType;
    }

    public void setAuthorization( String authorization ) {
        this.authorization = authorization;
    }

    public void setMethod( String method ) {
        this.method = method;
    }

    public String getForwardedIP() {
        return forwardedIP;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getOriginHost() {
        return originHost;
    }

    public String getRange() {
        return range;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setCompleteHeader( String completeHeader ) {
        this.completeHeader = completeHeader;
    }

    public String getCompleteHeader() {
        return completeHeader;
    }

    public String getMethod() {
        return method;
    }

    public String getContentType() {
        return contentType;
    }

    public String getAccept() {
        return accept;
    }

    public void setAccept( String accept ) {
        this.accept = accept;
    }
}
