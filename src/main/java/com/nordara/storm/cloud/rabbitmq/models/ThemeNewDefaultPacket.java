/*
 * Message carrying the Theme that became the default, tagged THEME_NEW_DEFAULT. Its JSON shape
 * matches ThemeUpdatedPacket, and only the packetType tells them apart.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordara.storm.cloud.models.Theme;

public class ThemeNewDefaultPacket extends AbstractRabbitMQPacket {

	@JsonProperty("theme")
	private Theme theme;
	
	public ThemeNewDefaultPacket() {
		super.setPacketType(PacketType.THEME_NEW_DEFAULT);
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

}
