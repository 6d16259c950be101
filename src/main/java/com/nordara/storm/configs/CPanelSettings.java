/*
 * Grants access only when the caller's Authorization value and IP both pass an allow-list check,
 * where an empty list allows any value.
 */
package com.nordara.storm.configs;

public class CPanelSettings {
    private String[] ipList;
    private RestAuthItem[] authItemList;

    public CPanelSettings() {
    }

    public CPanelSettings(String[] ipList, RestAuthItem[] authItemList) {
        this.ipList = ipList;
        this.authItemList = authItemList;
    }

    public boolean checkIfAuthorized(String hash, String ip) {
        // A null header is rejected before either list is read, even when both lists are empty.
        if (hash == null) {
            return false;
        }
        boolean isIPMatch = false;
        boolean isAuthMatch = false;

        // An empty IP list matches any IP, including null.
        if (ipList.length != 0) {
            for (int i = 0; i < ipList.length; i++) {
                if (ipList[i].equals(ip)) {
                    isIPMatch = true;
                    break;
                }
            }
        } else {
            isIPMatch = true;
        }

        if (authItemList.length != 0) {
            for (int j = 0; j < authItemList.length; j++) {
                // The hash must equal the full header form; for example, a stored base64 of abc
                // requires the value "Basic abc".
                String encodedValues = "Basic " + authItemList[j].getBase64();
                if (encodedValues.equals(hash)) {
                    isAuthMatch = true;
                    break;
                }
            }
        } else {
            isAuthMatch = true;
        }
        return isAuthMatch && isIPMatch;
    }

}
