/*
 * Message pairing a statistics Type with one StatsViewer, tagged RAW_VIEWER. Without
 * @JsonProperty, Jackson derives names from the accessors, so the viewer appears as "viewer", not
 * "statsViewer".
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.nordara.storm.cloud.statistics.models.StatsViewer;
import com.nordara.storm.cloud.statistics.models.Type;

public class RAWViewerPacket extends AbstractRabbitMQPacket {

	private Type type;
	private StatsViewer statsViewer;
	
	public RAWViewerPacket() {
		super.setPacketType(PacketType.RAW_VIEWER);
	}
	
	/**
	 * Sender-side constructor; it applies the same RAW_VIEWER tag as the no-argument one Jackson
	 * needs for reading.
	 */
	public RAWViewerPacket(Type type, StatsViewer viewer) {
		super.setPacketType(PacketType.RAW_VIEWER);
		this.type = type;
		this.statsViewer = viewer;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public StatsViewer getViewer() {
		return statsViewer;
	}

	public void setViewer(StatsViewer viewer) {
		this.statsViewer = viewer;
	}
}
