/*
 * Checked exception that carries only an error message.
 */
package com.nordara.storm.configs.excepction;

public class NoVariableException extends Exception {
    public NoVariableException(String errorMessage) {
        super(errorMessage);
    }
}
