/*
 * Decides whether a socket connection may use this interface by checking its IP and its
 * Authorization header against two allow-lists, where an empty list allows everything.
 */
package com.nordara.storm.configs;

import com.nordara.sockets.ISocketConnection;

public class RestSettings {
	private String[] ipList;
	private RestAuthItem[] authItemList;
	
	public RestSettings() {
	}
	
	public RestSettings(String ipList[], RestAuthItem[] authItemList) {
		this.ipList = ipList;
		this.authItemList = authItemList;
	}
	
	public boolean checkIfAuthorized(ISocketConnection conn) {
		// These placeholders are used when the connection has no address or no header object, so
		// they match only a list entry that is literally none.
		String ip = "none";
		String base64 = "none";
		
		if (conn.getTrueSocketAddress() != null) {
			ip = conn.getTrueSocketAddress();
		}
		
		if (conn.getDraft().getConnectionDataHeaders() != null) {
			base64 = conn.getDraft().getConnectionDataHeaders().getAuthorization();
		}
		
		boolean isIPMatch = false;
		boolean isAuthMatch = false;
		
		if (ipList.length != 0) {
			for (int i = 0; i < ipList.length; i++) {
				if (ipList[i].equals(ip)) {
					isIPMatch = true;
					break;
				}
			}
		}
		else {
			isIPMatch = true;
		}
		
		if (authItemList.length != 0) {
			for (int j = 0; j < authItemList.length; j++) {
				// The header value must equal exactly this text, including its leading space, so a
				// stored base64 abc matches only " Basic abc".
				if ((" Basic " + authItemList[j].getBase64()).equals(base64)) {
					isAuthMatch = true;
					break;
				}
			}	
		}
		else {
			isAuthMatch = true;
		}
		
		return (isAuthMatch && isIPMatch);
	}
}
