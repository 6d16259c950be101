/*
 * Message carrying both a Stream and a Cloud object, tagged STREAM_UPDATED. The two are
 * independent fields; either may be null when sent.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.Stream;

public class StreamUpdatedPacket extends AbstractRabbitMQPacket {

	@JsonProperty("cloud")
	private Cloud cloud;
	
	@JsonProperty("stream")
	private Stream stream;
	
	/**
	 * Only the tag is set here; cloud and stream stay null until their setters or Jackson fill
	 * them.
	 */
	public StreamUpdatedPacket() {
		super.setPacketType(PacketType.STREAM_UPDATED);
	}
	
	public Stream getStream() {
		return stream;
	}

	public void setStream(Stream stream) {
		this.stream = stream;
	}

	public Cloud getCloud() {
		return cloud;
	}

	public void setCloud(Cloud cloud) {
		this.cloud = cloud;
	}

}
