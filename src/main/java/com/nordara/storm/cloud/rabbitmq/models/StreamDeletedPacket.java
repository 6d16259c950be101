/*
 * Message identifying a stream by its string key, tagged STREAM_DELETED. The key is serialized as
 * "streamKey".
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StreamDeletedPacket extends AbstractRabbitMQPacket {

	@JsonProperty("streamKey")
	private String streamKey;
	
	public StreamDeletedPacket() {
		super.setPacketType(PacketType.STREAM_DELETED);
	}

	public String getStreamKey() {
		return streamKey;
	}

	public void setStreamKey(String streamKey) {
		this.streamKey = streamKey;
	}

}
