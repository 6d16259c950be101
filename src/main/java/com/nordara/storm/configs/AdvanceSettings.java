/*
 * Immutable pair of socket option flags, Nagle's algorithm and address reuse, set once in the
 * constructor and read through the two getIf accessors.
 */
package com.nordara.storm.configs;

public class AdvanceSettings {
    private boolean naglesAlgorithm;
    private boolean reuseAddresses;

    public AdvanceSettings(boolean naglesAlgorithm, boolean reuseAddresses) {
        this.naglesAlgorithm = naglesAlgorithm;
        this.reuseAddresses = reuseAddresses;
    }

    public boolean getIfNaglesAlgorithm() {
        return naglesAlgorithm;
    }

    public boolean getIfReuseAddresses() {
        return reuseAddresses;
    }
}
