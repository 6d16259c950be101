/*
 * Message carrying a full Target object as "target", tagged TARGET_UPDATED by the constructor
 * Jackson uses.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordara.storm.cloud.models.Target;

public class TargetUpdatedPacket extends AbstractRabbitMQPacket {

	@JsonProperty("target")
	private Target target;
	
	public TargetUpdatedPacket() {
		super.setPacketType(PacketType.TARGET_UPDATED);
	}
	
	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

}
