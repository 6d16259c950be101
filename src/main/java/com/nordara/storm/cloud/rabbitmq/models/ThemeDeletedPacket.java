/*
 * Message naming a deleted theme by id, tagged THEME_DELETED, optionally carrying a replacement
 * default Theme.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordara.storm.cloud.models.Theme;

public class ThemeDeletedPacket extends AbstractRabbitMQPacket {

	@JsonProperty("themeId")
	private Integer themeId;
	
	/**
	 * Serialized as "newDefaultTheme"; it stays null unless a sender sets it, and readers should
	 * allow for that.
	 */
	@JsonProperty("newDefaultTheme")
	private Theme newDefaultTheme;
	
	public ThemeDeletedPacket() {
		super.setPacketType(PacketType.THEME_DELETED);
	}

	public Theme getNewDefaultTheme() {
		return newDefaultTheme;
	}

	public void setNewDefaultTheme(Theme newDefaultTheme) {
		this.newDefaultTheme = newDefaultTheme;
	}

	public Integer getThemeId() {
		return themeId;
	}

	public void setThemeId(Integer themeId) {
		this.themeId = themeId;
	}

}
