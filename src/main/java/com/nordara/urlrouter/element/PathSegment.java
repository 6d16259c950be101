/*
 * Stores URL routes as a tree of path segments: each node keeps literal children in a map by name,
 * at most one parameter child (a name starting with ':' or '?') and an optional callback.
 * addSegment merges an incoming subtree into a node, recursing into children that already exist so
 * routes sharing a prefix share nodes. getSubSegmentByName steps one level down and can fall back
 * to the parameter child. print walks the tree depth-first and uses the parent links to rebuild
 * each node's path.
 */
package com.nordara.urlrouter.element;

import java.util.HashMap;

public class PathSegment {

    private String name;
    private String parameterName = "";
    
    /**
     * Literal children keyed by their stored name; parameter children never go here, they are held
     * in anySegment.
     */
    private HashMap<String,PathSegment> subSegments;
    private PathSegment anySegment;
    private RouteCallback callback;

    private PathSegment parentSegment;
    
    private boolean isParameter = false;
    private boolean isOptional = false;

    public PathSegment(PathSegment parentSegment, String name)
    {
        this.parentSegment = parentSegment;
        this.name = name;
        this.callback = null;
        this.subSegments = new HashMap<>();

        
        // A leading ':' or '?' makes this a parameter segment: ":id" is stored with name "*" and
        // parameterName ":id", and "?page" is additionally marked optional.
        if(name.indexOf(":") == 0 || name.indexOf("?") == 0){
            parameterName = name;
            this.name = "*";
            isParameter = true;
        }

        if(name.indexOf("?") == 0){
            isOptional = true;
        }

    }

    public PathSegment(PathSegment parentSegment, String name, RouteCallback callback)
    {
        this(parentSegment, name);
        this.callback = callback;
    }

    /**
     * Returns true only when a new literal child was inserted; parameter children and merges into
     * an existing node return false. When a node with the same key already exists, only the
     * incoming node's children are merged into it, recursively; the incoming node itself is
     * discarded along with its callback.
     */
    public boolean addSegment(PathSegment segment)
    {
        PathSegment foundSegment = null; // matching segment

        // The first parameter child is kept as given; any later parameter child, whatever its
        // parameter name, folds into it, so ":id" and ":name" at one level end up as one node.
        if(segment.isParameter() && anySegment==null)
        {
            anySegment = segment;
            return false;
        }
        else
        if(segment.isParameter() && anySegment!=null)
        {
            // merge sub segments into the existing parameter segment
            segment.subSegments.keySet().forEach(key -> {
                PathSegment subSegment = segment.subSegments.get(key);
                anySegment.addSegment(subSegment);

            });

            return false;
            
        }
        else
        {
            foundSegment = subSegments.get(segment.getName());

            if(foundSegment==null)
            {
                // segment do not exist, add new one
                subSegments.put(segment.getName(), segment);
            }
            else
            {
                // segment matching

                PathSegment finalFoundSegment = foundSegment;
                segment.subSegments.keySet().forEach(key -> {
                    PathSegment subSegment = segment.subSegments.get(key);
                    finalFoundSegment.addSegment(subSegment);

                });
            }
        }

        return foundSegment==null ? true : false;
    }

    public PathSegment getSubSegmentByName(String name) {
        return getSubSegmentByName(name, false);
    }

    public PathSegment getAnySegment(){
        return anySegment;
    }

    /**
     * A literal match always wins: with children "users" and ":id", "users" returns the literal
     * node, while "42" returns the ":id" node only when getParameters is true and null otherwise.
     */
    public PathSegment getSubSegmentByName(String name, boolean getParameters){
        // try extract segment by name, when not found and parameters are allowed return *
        PathSegment segment = subSegments.get(name);

        if(getParameters && segment==null){
            segment = anySegment!=null ? anySegment : segment;
        }

        return segment;
    }

    /**
     * The parameter child counts too, so a node whose only child is a parameter still reports
     * true.
     */
    public boolean hasSubSegments(){
        return subSegments.size()>0 || anySegment!=null ? true : false;
    }

    public String getName() {
        return name;
    }

    public PathSegment getParentSegment() {
        return parentSegment;
    }

    public void setCallback(RouteCallback callback) {
        this.callback = callback;
    }

    public RouteCallback getCallback() {
        return callback;
    }

    public boolean isParameter(){ return isParameter; }

    public boolean isOptional(){ return isOptional; }

    public String getParameterName(){
        return parameterName;
    }

    public int getSubSegmentSize(){
        return subSegments.size();
    }

    public void print()
    {
        // Only the root starts with "/"; for deeper nodes the ancestors' names are prepended, so c
        // under b under root a prints as "a :: b :: c [callback]".
        String pathName = parentSegment==null ? "/" : "";
        PathSegment tempSegment = parentSegment;
        boolean isNotFull = true;

        while(isNotFull)
        {
            if(tempSegment!=null){

                // Collect Path

                pathName = tempSegment.getName() +" :: "+ pathName;

                // Find Parent Path

                tempSegment = tempSegment.getParentSegment();

            }else{

                // Stop Collecting Path
                isNotFull = false;

            }
        }

        if(callback != null){

            // Print Log
            System.out.println(pathName + name +" ["+ callback.toString() +"]");
        }

        // Literal children print first in map order and the parameter child last; nodes without a
        // callback print nothing but are still descended into.
        subSegments.keySet().forEach((key) -> {

            // sub segments recursive fill
            PathSegment subSegment = subSegments.get(key);
            subSegment.print();
        });

        if(anySegment != null)
            anySegment.print();

    }
}
