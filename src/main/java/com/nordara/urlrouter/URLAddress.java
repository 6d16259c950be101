/*
 * Parses the path part of a request into application segments, query parameters and hash
 * parameters, stored in fields that SmartRouter reads through getAppSegments and hasSegments. The
 * constructor stores protocol, domain and resource, then calls stripResource, which finds the
 * first "/", "?" and "#" and cuts the resource at those positions. stripURL parses a full absolute
 * URL into the same fields, and also sets protocol, SSL flag, domain and port from the scheme and
 * authority.
 */
package com.nordara.urlrouter;

import com.nordara.sockets.protocols.DataProtocol;

import java.util.HashMap;
import java.util.Locale;

public class URLAddress {
    protected DataProtocol protocol;
    protected String rawProtocol;
    protected String domain;
    protected String resource;
    protected String port;
    protected String originalURL;
    /**
     * Path split on "/". It is null unless hasSegments is true.
     */
    protected String[] appSegments;
    /**
     * Query parameters keyed by name. It is null when there is no query, and a repeated name keeps
     * only its last value.
     */
    protected HashMap<String, URLParameter> parameters;
    /**
     * Hash parameters in order of appearance. Unlike the map, this array keeps duplicates.
     */
    protected URLParameter[] hashes;
    protected boolean isSSL = false;


    private boolean forceLowerCase = true;
    private boolean hasSegments = false;
    private boolean hasHashes = false;

    public URLAddress(DataProtocol protocol, String domain, String resource) throws Exception {
        this.protocol = protocol;
        this.domain = domain;
        this.resource = resource;
        stripResource();
    }

    private void stripResource() throws Exception {
        String processedURL = resource;

        // Each position is -1 when that character is absent.
        int appSegStartPos = processedURL.indexOf("/");
        int paraSegStartPos = processedURL.indexOf("?");
        int hashSegStartPos = processedURL.indexOf("#");
        // A "?" inside the hash part starts no query.
        if(hashSegStartPos > 0 && paraSegStartPos > hashSegStartPos)paraSegStartPos = -1;

        // Segments need a "/" and more than one character, so resource "/" gives none and the
        // router uses the home route. For "/live/cam?x=1#t", "/" is at 0, "?" at 9 and "#" at 13,
        // so the path text is "live/cam" and the segments are ["live","cam"].
        if(appSegStartPos >= 0 && processedURL.length() > 1)
        {
            int appSegEndPos = processedURL.length();
            if(hashSegStartPos > 0)appSegEndPos = hashSegStartPos;
            // This check runs after the hash check, so the query position wins; the query always
            // precedes any "#" once the earlier clearing has run.
            if(paraSegStartPos > 0)appSegEndPos = paraSegStartPos;

            String appSegment = processedURL.substring(appSegStartPos+1, appSegEndPos);
            // split drops trailing empty strings, so "/live/" gives ["live"]. A path text that is
            // empty, as in "/?x=1", still gives one empty segment, and hasSegments becomes true.
            appSegments = appSegment.split("/");
            hasSegments = true;
        }

        // Unlike the hash check, a "?" at position 0 also counts here.
        if(paraSegStartPos >= 0)
        {
            int paraSegEndPos = processedURL.length();
            if(hashSegStartPos > 0)paraSegEndPos = hashSegStartPos;

            // Each pair is split at its first "=": "a=1&b&c=x=y" gives a with "1", b with a null
            // value and c with "x=y". An empty query, as in "/a?", still yields one parameter with
            // an empty name.
            String paraSegment = processedURL.substring(paraSegStartPos+1, paraSegEndPos);
            String[] paraSegments = paraSegment.split("&");
            parameters = new HashMap<>();

            for(int i =0;i<paraSegments.length;i++)
            {
                int valueSegStart = paraSegments[i].indexOf("=");
                if(valueSegStart == -1)
                {
                    String paraName = paraSegments[i];
                    parameters.put(paraName, new URLParameter(paraName));
                }
                else
                {
                    String paraName = paraSegments[i].substring(0, valueSegStart);
                    String paraValue = paraSegments[i].substring(valueSegStart+1);
                    parameters.put(paraName, new URLParameter(paraName, paraValue));
                }
            }
        }

        // Hashes are read only if "#" is neither first nor last, so a trailing "#" yields none.
        if(hashSegStartPos > 0 && hashSegStartPos < processedURL.length()-1)
        {
            int hashSegEndPos = processedURL.length();
            String hashSegment = processedURL.substring(hashSegStartPos+1, hashSegEndPos);
            String[] hashSegments = hashSegment.split("&");
            hashes = new URLParameter[hashSegments.length];
            for(int j = 0;j<hashSegments.length;j++)
            {
                int valueSegStart = hashSegments[j].indexOf("=");
                if(valueSegStart == -1)
                {
                    hashes[j] = new URLParameter(hashSegments[j]);
                }
                else
                {
                    hashes[j] = new URLParameter(hashSegments[j].substring(0, valueSegStart), hashSegments[j].substring(valueSegStart+1));
                }
            }
            hasHashes = true;
        }


    }

    /**
     * Requires "://" in originalURL, otherwise it throws "malformed url".
     */
    private void stripURL() throws Exception {
        String processedURL = originalURL;
        if(forceLowerCase)processedURL = processedURL.toLowerCase(Locale.ROOT);

        //устранение проблемы с /? вместо ?
        if(processedURL.indexOf("/?") > 0)
        {
            processedURL = processedURL.replaceAll("/?", "?");
        }

        int protocolSegPos = originalURL.indexOf("://");
        if(protocolSegPos < 0)throw new Exception("malformed url");
        rawProtocol = originalURL.substring(0, protocolSegPos).toLowerCase(Locale.ROOT);
        processedURL = originalURL.substring(protocolSegPos+3);

        // A trailing "s" sets isSSL and is dropped, so "https" maps to HTTP, "wss" to WEBSOCKETS
        // and "rtmps" to RTMP. Any other scheme ending in "s" also loses it.
        if(rawProtocol.endsWith("s")){
            isSSL = true;
            rawProtocol = rawProtocol.substring(0, rawProtocol.length()-1).toLowerCase(Locale.ROOT);
        }
        switch (rawProtocol){
            case "http":  protocol = DataProtocol.HTTP;
                break;
            case "ws":  protocol = DataProtocol.WEBSOCKETS;
                break;
            case "rtmp": protocol = DataProtocol.RTMP;
                break;
            // Any scheme not listed maps to UNKNOWN rather than failing.
            default: protocol = DataProtocol.UNKNOWN;
        }

        int portSegStartPos = processedURL.indexOf(":");
        int appSegStartPos = processedURL.indexOf("/");
        int paraSegStartPos = processedURL.indexOf("?");
        int hashSegStartPos = processedURL.indexOf("#");

        // Later checks override earlier ones, so "/" takes precedence over "?", and "?" over "#".
        // For "host:8080/app?x#y" the domain text is "host:8080", which the colon then splits into
        // domain "host" and port "8080".
        int domainEndPos = processedURL.length();
        if(hashSegStartPos > 0)domainEndPos = hashSegStartPos;
        if(paraSegStartPos > 0)domainEndPos = paraSegStartPos;
        if(appSegStartPos > 0)domainEndPos = appSegStartPos;
        domain = processedURL.substring(0, domainEndPos);

        if(portSegStartPos > 0)
        {
            port = processedURL.substring(portSegStartPos+1, domainEndPos);
            domain = processedURL.substring(0, portSegStartPos);
        }

        // Unlike stripResource, a "/" that is the last character gives no segments, so "host/" has
        // none.
        if(appSegStartPos > 0 && appSegStartPos < processedURL.length()-1)
        {
            int appSegEndPos = processedURL.length();
            if(hashSegStartPos > 0)appSegEndPos = hashSegStartPos;
            if(paraSegStartPos > 0)appSegEndPos = paraSegStartPos;

            String appSegment = processedURL.substring(appSegStartPos+1, appSegEndPos);
            appSegments = appSegment.split("/");
            hasSegments = true;
        }

        // A "?" as the last character gives no parameters here, whereas stripResource creates one
        // empty-named parameter.
        if(paraSegStartPos > 0 && paraSegStartPos < processedURL.length()-1)
        {
            int paraSegEndPos = processedURL.length();
            if(hashSegStartPos > 0)paraSegEndPos = hashSegStartPos;

            String paraSegment = processedURL.substring(paraSegStartPos+1, paraSegEndPos);
            String[] paraSegments = paraSegment.split("&");
            parameters = new HashMap<>();

            for(int i =0;i<paraSegments.length;i++)
            {
                int valueSegStart = paraSegments[i].indexOf("=");
                if(valueSegStart == -1)
                {
                    String paraName = paraSegments[i];
                    parameters.put(paraName, new URLParameter(paraName));
                }
                else
                {
                    String paraName = paraSegments[i].substring(0, valueSegStart);
                    String paraValue = paraSegments[i].substring(valueSegStart+1);
                    parameters.put(paraName, new URLParameter(paraName, paraValue));
                }
            }
        }

        if(hashSegStartPos > 0 && hashSegStartPos < processedURL.length()-1)
        {
            int hashSegEndPos = processedURL.length();
            String hashSegment = processedURL.substring(hashSegStartPos+1, hashSegEndPos);
            String[] hashSegments = hashSegment.split("&");
            hashes = new URLParameter[hashSegments.length];
            for(int j = 0;j<hashSegments.length;j++)
            {
                int valueSegStart = hashSegments[j].indexOf("=");
                if(valueSegStart == -1)
                {
                    hashes[j] = new URLParameter(hashSegments[j]);
                }
                else
                {
                    hashes[j] = new URLParameter(hashSegments[j].substring(0, valueSegStart), hashSegments[j].substring(valueSegStart+1));
                }
            }
            hasHashes = true;
        }

    }

    /**
     * Returns null when hasSegments() is false.
     */
    public String[] getAppSegments() {
        return appSegments;
    }

    public boolean hasSegments() {
        return hasSegments;
    }

    /**
     * True only once a query was parsed into at least one entry, which may have an empty name.
     */
    public boolean hasParameters() {return parameters != null && parameters.size() > 0;}

    public HashMap<String, URLParameter> getParameters() {
        return parameters;
    }
}
