/*
 * Batch message carrying a list of TransferUsed records, tagged TRANSFER_USED. The list has no
 * @JsonProperty, so it is serialized through getList as "list".
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.nordara.storm.cloud.models.TransferUsed;

import java.util.List;

public class TransferUsedPacket extends AbstractRabbitMQPacket {

	private List<TransferUsed> list;
	
	public TransferUsedPacket() {
		super.setPacketType(PacketType.TRANSFER_USED);
	}
	
	/**
	 * Stores the caller's list by reference, so later changes to that list show up in this packet.
	 */
	public TransferUsedPacket(List<TransferUsed> list) {
		super.setPacketType(PacketType.TRANSFER_USED);
		this.list = list;
	}

	public List<TransferUsed> getList() {
		return list;
	}

	public void setList(List<TransferUsed> list) {
		this.list = list;
	}

}
