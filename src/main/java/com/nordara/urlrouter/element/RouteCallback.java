/*
 * The action method is resolved once, when the route is built, and each request calls it
 * reflectively with a null receiver.
 */
package com.nordara.urlrouter.element;

import com.nordara.sockets.ISocketConnection;
import com.nordara.urlrouter.URLAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * A route's action: a public static method of a controller taking the connection, the route's
 * parameters and the address.
 */
public class RouteCallback {

    private final Method action;

    /**
     * Fails at once (IllegalArgumentException) when the class has no such action.
     */
    public RouteCallback(Class<?> classReference, String actionName) {
        try {
            // Parameter types must match exactly, so an action declared with Map instead of
            // HashMap is not found.
            action = classReference.getMethod(actionName, ISocketConnection.class, HashMap.class, URLAddress.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No action " + classReference.getName() + "." + actionName, e);
        }
    }

    /**
     * Runs the action; what it throws is thrown on unchanged, a checked exception wrapped.
     */
    public void invoke(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        try {
            // The null receiver works only for static methods; an instance method makes invoke
            // throw NullPointerException.
            action.invoke(null, socketConnection, parameters, address);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unwrapping means callers catch the action's own exception rather than
            // InvocationTargetException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    @Override
    public String toString() {
        // Gives the controller's simple name and action name, joined by a dot.
        return action.getDeclaringClass().getSimpleName() + "." + action.getName();
    }
}
