/*
 * Message carrying a full Source object as "source", tagged SOURCE_UPDATED by the constructor
 * Jackson calls when reading.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordara.storm.cloud.models.Source;

public class SourceUpdatedPacket extends AbstractRabbitMQPacket {

	@JsonProperty("source")
	private Source source;
	
	public SourceUpdatedPacket() {
		super.setPacketType(PacketType.SOURCE_UPDATED);
	}
	
	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

}
