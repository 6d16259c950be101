/*
 * RabbitMQ message that carries the server's address. Both constructors set the
 * STORM_SERVER_RESTARTED packet type; the no-argument one leaves serverIp null.
 */
package com.nordara.storm.cloud.rabbitmq.models;

/**
 * Announces that the server at serverIp has (re)started, so the backend can close what it still
 * counts as running there.
 */
public class StormServerRestartedPacket extends AbstractRabbitMQPacket {

	private String serverIp;

	public StormServerRestartedPacket() {
		super.setPacketType(PacketType.STORM_SERVER_RESTARTED);
	}

	public StormServerRestartedPacket(String serverIp) {
		super.setPacketType(PacketType.STORM_SERVER_RESTARTED);
		this.serverIp = serverIp;
	}

	public String getServerIp() {
		return serverIp;
	}
}
