/*
 * Parses a slash-separated path into a singly linked chain of items, one per segment, each built
 * by the constructor recursing on the rest of the string. Only the last segment looks for a "?"
 * and hands the text after it to ParameterParser.splitQuery, keeping both the raw string and the
 * parsed name-to-values map.
 */
package com.nordara.utilities.requests;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class URLMapperItem {
    private String itemName;
    private URLMapperItem nextItem;
    
    private Boolean isLast = false;
    private Boolean hasParameters = false;
        
    private Map<String, List<String>> connectionParameters;
    private String originalParametersString;
    
    public URLMapperItem(String itemName) {
        // Splitting at the first "/" means "users/list?id=3" gives "users" here and a next item
        // built from "list?id=3"; a trailing "/" leaves an empty last item.
        int blockEndPos = itemName.indexOf("/");
        if (blockEndPos != -1) {
            this.itemName = itemName.substring(0, blockEndPos);
            String nextItemString = itemName.substring(blockEndPos + 1, itemName.length());
            nextItem = new URLMapperItem (nextItemString);            
        }
        else {
            isLast = true;
            int paraBlockPos = itemName.indexOf("?");

            if (paraBlockPos != -1) {
                // blockEndPos is -1 on this branch, so this takes the text from the start up to
                // the "?".
                this.itemName = itemName.substring(blockEndPos + 1, paraBlockPos);
                hasParameters = true;
                
                try {
                    originalParametersString = itemName.substring (paraBlockPos + 1, itemName.length());
                    connectionParameters = ParameterParser.splitQuery(originalParametersString);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
            else {
                this.itemName = itemName;
            }
        }
    }
    
    public URLMapperItem getNextItem() {
        return nextItem;
    }
    
    public String getItemName() {
        return itemName;
    }
    
    public boolean hasParameters() {
        return hasParameters;
    }
    
    public Map<String, List<String>> getParameters() {
        return connectionParameters;
    }
    
    /**
     * Returns only the first value listed for the name; hasParameter tells whether any are stored.
     */
    public String getParameterValue(String parameterName) {
        return connectionParameters.get(parameterName).get(0);
    }
    
    public boolean hasParameter(String parameterName){
        return (connectionParameters != null && connectionParameters.get(parameterName) != null);
    }

    public String getOriginalParametersString() {
        return originalParametersString;
    }
}
