/*
 * Immutable holder for the license key string, stored as given without checks.
 */
package com.nordara.storm.configs;

public class LicenseSettings {
    private final String licenseKey;

    public LicenseSettings(String licenseKey) throws Exception {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}
