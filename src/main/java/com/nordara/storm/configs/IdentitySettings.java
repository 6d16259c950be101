/*
 * Immutable holder for the server name, group name and default domain, set once in the constructor
 * and only read afterwards.
 */
package com.nordara.storm.configs;

public class IdentitySettings {
    private final String serverName;
    private final String groupName;
    private final String defaultDomain;

    public IdentitySettings(String serverName, String groupName, String defaultDomain) {
        this.serverName = serverName;
        this.groupName = groupName;
        this.defaultDomain = defaultDomain;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getServerName() {
        return serverName;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }
}
