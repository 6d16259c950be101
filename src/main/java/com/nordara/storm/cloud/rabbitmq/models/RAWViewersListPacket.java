/*
 * Batch message holding many RAWViewerPacket entries, tagged RAW_VIEWERS_LIST. Each element
 * carries its own "RAW_VIEWER" packetType in JSON.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import java.util.List;

public class RAWViewersListPacket extends AbstractRabbitMQPacket {

	private List<RAWViewerPacket> list;
	
	public RAWViewersListPacket() {
		super.setPacketType(PacketType.RAW_VIEWERS_LIST);
	}
	
	/**
	 * Keeps the caller's list reference as is, without checking for null or empty.
	 */
	public RAWViewersListPacket(List<RAWViewerPacket> list) {
		super.setPacketType(PacketType.RAW_VIEWERS_LIST);
		this.list = list;
	}

	public List<RAWViewerPacket> getList() {
		return list;
	}

	public void setList(List<RAWViewerPacket> list) {
		this.list = list;
	}

}
