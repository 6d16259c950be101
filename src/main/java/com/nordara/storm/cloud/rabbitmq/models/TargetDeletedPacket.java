/*
 * Message identifying a target by integer id, tagged TARGET_DELETED. The boxed Integer allows a
 * null id.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TargetDeletedPacket extends AbstractRabbitMQPacket {

	@JsonProperty("targetId")
	private Integer targetId;
	
	public TargetDeletedPacket() {
		super.setPacketType(PacketType.TARGET_DELETED);
	}

	public Integer getTargetId() {
		return targetId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

}
