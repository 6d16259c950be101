/*
 * Batch message holding many RAWStreamPacket entries, tagged RAW_STREAMS_LIST. Because each
 * element is itself a packet type, it serializes with its own "RAW_STREAM" packetType.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import java.util.List;

public class RAWStreamsListPacket extends AbstractRabbitMQPacket {

	private List<RAWStreamPacket> list;
	
	public RAWStreamsListPacket() {
		super.setPacketType(PacketType.RAW_STREAMS_LIST);
	}
	
	/**
	 * Stores the given list reference directly; null yields a null "list" in JSON.
	 */
	public RAWStreamsListPacket(List<RAWStreamPacket> list) {
		super.setPacketType(PacketType.RAW_STREAMS_LIST);
		this.list = list;
	}

	public List<RAWStreamPacket> getList() {
		return list;
	}

	public void setList(List<RAWStreamPacket> list) {
		this.list = list;
	}

}
