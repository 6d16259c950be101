/*
 * Message identifying a source by integer id, tagged SOURCE_DELETED. The boxed Integer lets the id
 * be null.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SourceDeletedPacket extends AbstractRabbitMQPacket {

	@JsonProperty("sourceId")
	private Integer sourceId;
	
	public SourceDeletedPacket() {
		super.setPacketType(PacketType.SOURCE_DELETED);
	}
	
	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

}
