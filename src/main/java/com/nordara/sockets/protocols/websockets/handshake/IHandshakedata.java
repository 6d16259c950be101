package com.nordara.sockets.protocols.websockets.handshake;

import java.util.Iterator;

/**
 * Interface implemented from classes able to contain data of an http handshake.
 *
 */
public interface IHandshakedata {
    /**
     * Iterator to iterate over all http-header stored in this handshake
     *
     * @return a Iterator to iterate over all http-header
     */
    public Iterator<String> iterateHttpFields();

    /**
     * Returns the field value for a given field name.
     *
     * @param name the name of the field
     * @return the value of the field
     */
    public String getFieldValue( String name );

    /**
     * Checks if a http-header by the given field name is present inside this handshake.
     *
     * @param name the field name to check
     * @return true if a http-header with this name is present otherwise false.
     */
    public boolean hasFieldValue( String name );

    /**
     * Returns the http-content of this http-handshake
     *
     * @return the http-content
     */
    public byte[] getContent();

}
