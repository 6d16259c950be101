/*
 * Message carrying an updated Theme as "theme", tagged THEME_UPDATED. It is distinguished from
 * ThemeNewDefaultPacket only by its packetType value.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordara.storm.cloud.models.Theme;

public class ThemeUpdatedPacket extends AbstractRabbitMQPacket {

	@JsonProperty("theme")
	private Theme theme;
	
	public ThemeUpdatedPacket() {
		super.setPacketType(PacketType.THEME_UPDATED);
	}

	public Theme getTheme() {
		return theme;
	}

	public void setTheme(Theme theme) {
		this.theme = theme;
	}

}
