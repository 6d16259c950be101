package com.nordara.urlrouter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class URLParameter {
    private String value;
    private String name;

    public URLParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public URLParameter(String name) {
        this.name = name;
        value = null;
    }

    public String getName() {
        return name;
    }

    public String getRAWValue() {
        return value;
    }

    /**
     * Decodes as UTF-8, so "a+b%21" becomes "a b!". Malformed escapes such as "%zz" throw
     * IllegalArgumentException, which is not caught here. A bare flag has no value: null.
     */
    public String getDecodedValue()
    {
        String returnValue = value;
        if (returnValue == null) {
            return null;
        }
        try {
            returnValue = URLDecoder.decode(returnValue, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            returnValue = "";
        }
        return returnValue;
    }
}
