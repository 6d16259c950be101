/*
 * Message pairing a statistics Type with one StatsStream, tagged RAW_STREAM. Its fields have no
 * @JsonProperty, so Jackson names them from the accessors: the stream goes out as "stream", not
 * "statsStream".
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.nordara.storm.cloud.statistics.models.StatsStream;
import com.nordara.storm.cloud.statistics.models.Type;

public class RAWStreamPacket extends AbstractRabbitMQPacket {

	private Type type;
	private StatsStream statsStream;
	
	public RAWStreamPacket() {
		super.setPacketType(PacketType.RAW_STREAM);
	}
	
	/**
	 * Convenience constructor for senders; it sets the same RAW_STREAM tag as the no-argument
	 * constructor Jackson uses.
	 */
	public RAWStreamPacket(Type type, StatsStream stream) {
		super.setPacketType(PacketType.RAW_STREAM);
		this.type = type;
		this.statsStream = stream;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public StatsStream getStream() {
		return statsStream;
	}

	public void setStream(StatsStream stream) {
		this.statsStream = stream;
	}
}
