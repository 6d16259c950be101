/*
 * Message carrying a Cloud object, tagged CLOUD_UPDATED by the no-argument constructor that
 * Jackson also uses when reading.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordara.storm.cloud.models.Cloud;

public class CloudUpdatedPacket extends AbstractRabbitMQPacket {
	
	@JsonProperty("cloud")
	private Cloud cloud;
	
	public CloudUpdatedPacket() {
		super.setPacketType(PacketType.CLOUD_UPDATED);
	}

	public Cloud getCloud() {
		return cloud;
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}

}
