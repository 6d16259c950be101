/*
 * Builds a tree of PathSegment nodes from route schemes and walks it for each incoming address to
 * choose a RouteCallback. addRoute descends from the root "/" node, reusing or creating one child
 * per scheme segment, and attaches the callback at the last one. proceed matches the address
 * segments against the same tree and collects values for parameter segments into a map. When that
 * gives no callback, it tries trailing optional nodes, then the 404 callback, and closes the
 * connection if still nothing applies. The root node's own callback is the home route, used when
 * the address has no segments.
 */
package com.nordara.urlrouter;

import com.nordara.sockets.ISocketConnection;
import com.nordara.urlrouter.element.PathSegment;
import com.nordara.urlrouter.element.RouteCallback;

import java.util.HashMap;

public class SmartRouter {

    /**
     * Root of the route tree, shared by addRoute and proceed. Its callback is the one setHomeRoute
     * sets.
     */
    private PathSegment segment = new PathSegment(null, "/");
    private RouteCallback default404;

    public void addRoute(URLScheme path)
    {
        PathSegment tempSegment = segment;
        //проверка на нулевые сегменты
        if(path.getSegments() == null || path.getSegments().length <= 0)return;

        for(int i =0;i<path.getSegments().length;i++)
        {
            // A segment counts as last if it ends the scheme or the next segment starts with "?".
            // In "/user/:id/?tab" the callback is therefore set on both the ":id" node and the
            // "?tab" node, so the route also answers without the optional part.
            boolean isLastPathSegment = (i+1 == path.getSegments().length) || (path.getSegments()[i+1].indexOf("?") == 0);
            String segmentName = path.getSegments()[i];
            PathSegment subSegment;

            // Segments starting with ":" or "?" are looked up through getAnySegment instead of by
            // their own name.
            if(segmentName.indexOf(":") == 0 || segmentName.indexOf("?") == 0)
            {
                subSegment = tempSegment.getAnySegment();
            }
            else {
                subSegment = tempSegment.getSubSegmentByName(segmentName);
            }

            // An existing node is reused. If it is the last one, its callback is overwritten, so
            // adding the same path twice keeps the later callback.
            if(subSegment != null)
            {
                if(isLastPathSegment)
                {
                    subSegment.setCallback(path.getRouteCallback());
                }
                tempSegment = subSegment;
            }
            else
            {
                PathSegment newSegment;
                if(!isLastPathSegment)
                {
                    newSegment = new PathSegment(tempSegment, segmentName);
                }
                else
                {
                    newSegment = new PathSegment(tempSegment, segmentName, path.getRouteCallback());
                }
                tempSegment.addSegment(newSegment);
                tempSegment = newSegment;
            }
        }
    }

    /**
     * URLScheme throws if the path does not start with "/". Path "/" alone gives null segments, so
     * addRoute returns without registering anything; setHomeRoute covers that case.
     */
    public void addRoute(String path, Class<?> classReference, String methodName) throws Exception {
        addRoute(new URLScheme(path, classReference, methodName));
    }

    public void proceed(ISocketConnection socketConnection, URLAddress address)
    {
        RouteCallback callback = null;
        HashMap<String, String> parameterMap = new HashMap<>();

        if(address.hasSegments())
        {
            PathSegment tempSegment = segment;
            PathSegment selSegment = null;
            for(int i = 0;i<address.getAppSegments().length; i++)
            {
                // callback ends up reflecting only the last address segment. A miss, or a match
                // whose node has no callback, leaves it null.
                selSegment = tempSegment.getSubSegmentByName(address.getAppSegments()[i], true);
                if(selSegment != null)
                {
                    if(selSegment.isParameter())
                    {
                        // substring(1) drops the first character of the parameter name, so a ":id"
                        // segment stores the matched text under "id".
                        parameterMap.put(selSegment.getParameterName().substring(1), address.getAppSegments()[i]);
                    }
                    callback = selSegment.getCallback() != null ? selSegment.getCallback() : null;

                    // tempSegment advances only when the matched node has children. The optional
                    // fallback below therefore starts from the deepest matched node that has
                    // children.
                    if(selSegment.hasSubSegments()) tempSegment = selSegment;
                }
                else
                {
                    callback = null;
                }
            }

            // Fallback: it follows children found under the name "*" while they are optional,
            // taking each one's callback. It stops at a non-optional one, at a missing one, or at
            // an optional node without children.
            if (callback == null)
            {
                boolean checkingOptPara = true;

                while(checkingOptPara && tempSegment.hasSubSegments()){

                    selSegment = tempSegment.getSubSegmentByName("*");
                    if(selSegment != null)
                    {
                        if (selSegment.isOptional()) {
                            callback = selSegment.getCallback() != null ? selSegment.getCallback() : null;
                            if (selSegment.hasSubSegments()) tempSegment = selSegment; else checkingOptPara = false;
                        } else {
                            break;
                        }
                    } else break;
                }
            }

        }
        else
        {
            // An address with no segments, such as resource "/", resolves to the home route.
            callback = segment.getCallback();
        }

        // The 404 callback is used only when neither a route nor an optional fallback supplied a
        // callback.
        if(callback == null && default404 != null)
        {
            callback = default404;
        }

        // No route and no 404 callback: nothing can answer, so the connection is closed.
        if(callback == null)
        {
            socketConnection.close();
            return;
        }

        invokeCallback(callback, socketConnection, parameterMap, address);
    }

    /**
     * The callback is never null here.
     */
    protected void invokeCallback(RouteCallback callback, ISocketConnection socketConnection, HashMap<String, String> parameterMap, URLAddress address)
    {
        callback.invoke(socketConnection, parameterMap, address);
    }

    public void printRouter()
    {
        segment.print();
    }

    public void setDefault404(RouteCallback callback) {
        this.default404 = callback;
    }

    public void setHomeRoute(RouteCallback callback)
    {
        segment.setCallback(callback);
    }

}
