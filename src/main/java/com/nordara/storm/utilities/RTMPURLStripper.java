/*
 * Splits an RTMP or RTMPS address into protocol, hostname, port, application name and stream name,
 * returned as string entries in a map under those keys. The whole address is lowercased first, so
 * every returned part is lowercase, stream names included.
 */
package com.nordara.storm.utilities;

import java.util.HashMap;

public class RTMPURLStripper {

    public static HashMap<String, String> strip(String url)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        url = url.toLowerCase();
        result.put("protocol", "rtmp");
        // Without either scheme prefix the address is read as starting with the host, and the
        // protocol stays "rtmp".
        if(url.indexOf("rtmp://") == 0)
        {
            result.put("protocol", "rtmp");
            url = url.substring(7);
        }

        if(url.indexOf("rtmps://") == 0)
        {
            result.put("protocol", "rtmps");
            url = url.substring(8);
        }

        // The host runs up to the first slash. With no slash after the host, indexOf returns -1
        // and substring throws StringIndexOutOfBoundsException.
        String host = url.substring(0, url.indexOf("/"));
        url = url.substring(url.indexOf("/"));

        result.put("hostname", host);
        // A colon splits off the port: "host:443" gives hostname "host" and port "443". Otherwise
        // the port is "1935". The port stays a string and is never checked to be numeric.
        if(host.indexOf(":") > 0)
        {
            String port = host.substring(host.indexOf(":") + 1);
            result.put("hostname", host.substring(0, host.indexOf(":")));
            result.put("port", port);
        }
        else
        {
            result.put("port", "1935");
        }

        // The app is everything between the first and last "/". For example, "/live/a/cam" gives
        // app "live/a" and stream "cam"; "/live" alone gives app "live" and an empty stream.
        if(url.lastIndexOf("/") == 0)
        {
            url = url + "/";
        }
        String appName = url.substring(1, url.lastIndexOf("/"));
        result.put("applicationName", appName);

        String streamName = url.substring(url.lastIndexOf("/")+1);
        result.put("streamName", streamName);

        return result;
    }
}
