/*
 * Parses the text of an HTTP request head: the first line gives the method and target, the other
 * lines are scanned for an Accept header, and the target then becomes a URLMapperItem chain of
 * path segments. The constructor does all the parsing; parseHeader can still be called later to
 * replace the accept list.
 */
package com.nordara.utilities.requests.http;

import com.nordara.utilities.requests.URLMapperItem;

public class HTTPRequestRemapper {
    private String url;
    private HTTPRequestType requestType;
    private URLMapperItem nextItem;
    private String [] acceptList;
    
    public HTTPRequestRemapper(String requestHeader) {
        // Runs of CR and LF count as one break, so blank lines never reach parseHeader.
        String[] lines = requestHeader.split("[\\r\\n]+");
        
        if (lines.length > 0) {
            url = parseFirstLine(lines[0]);
            // A leading "/" and anything from the first ":" onward are dropped, so "/a/b:x"
            // becomes "a/b" before segmenting.
            url = (url.indexOf("/") == 0 ? url.substring(1, url.length()) : url);
            url = (url.indexOf(":") > 0) ? url.substring(0, url.indexOf(":")) : url;

            for (int i = 1; i < lines.length; i++) {
                parseHeader(lines[i]);
            }        
            nextItem = new URLMapperItem(url);
        }
        else {
            requestType = HTTPRequestType.UNKOWN;
        }
    }
    
    private String parseFirstLine(String firstLine) {
        int urlStartPos = 0;
        int urlEndPos = 0;
        
        if (firstLine.indexOf("HTTP/1.") > 0) {
            // The target ends one space before the version, and each start offset is the method
            // name's length plus one; for "GET /a/b HTTP/1.1" that is substring(4, 8), "/a/b". An
            // unknown method keeps offset 0, and a line without "HTTP/1." returns an empty string.
            urlEndPos = firstLine.indexOf("HTTP/") - 1;

            if (firstLine.indexOf("GET") == 0) {
                requestType = HTTPRequestType.GET;
                urlStartPos = 4;
            }
            else if (firstLine.indexOf("POST") == 0) {
                requestType = HTTPRequestType.POST;
                urlStartPos = 5;
            }
            else if (firstLine.indexOf("PUT") == 0) {
                requestType = HTTPRequestType.PUT;
                urlStartPos = 4;
            }
            else if (firstLine.indexOf("DELETE") == 0) {
                requestType = HTTPRequestType.DELETE;
                urlStartPos = 7;
            }
            else {
                requestType = HTTPRequestType.UNKOWN;
            }            
        }    
        else {
            requestType = HTTPRequestType.UNKOWN;
        }    
        return firstLine.substring(urlStartPos, urlEndPos);
    }
    
    public void parseHeader(String header) {
        int colonPos = header.indexOf(":");
        if (colonPos > 0) {
            String headerName = header.substring(0, colonPos).toLowerCase();
            // The spaces around the value are dropped, so "Accept: text/html" gives "text/html".
            String headerValue = header.substring(colonPos + 1).trim();
            
            switch (headerName) {
                case "accept":
                    // Values are split on commas without trimming, so a later token keeps its
                    // leading space and any ";q=" part, and checkAcceptFormat compares them
                    // exactly.
                    acceptList = headerValue.split(",");
                    break;                    
            }
        }
    }
    
    public URLMapperItem getNextItem() {
        return nextItem;
    }
    
    public HTTPRequestType getRequestType() {
        return requestType;
    }
    
    public String getURL() {
        return url;
    }
    
    public Boolean checkAcceptFormat(String format) {
        if (acceptList != null) {
            for (int i = 0; i < acceptList.length; i++) {
                if (acceptList[i].equals(format)) {
                    return true;
                }
            }
            return false;
        }
        
        // No Accept header means any format is accepted.
        return true;
    }
}
