/*
 * Discriminator values for packets. Each of the 16 constants is, by name, a subtype id in
 * AbstractRabbitMQPacket's @JsonSubTypes list, so the order here does not matter for JSON.
 */
package com.nordara.storm.cloud.rabbitmq.models;

public enum PacketType {
	CLOUD_UPDATED,
	STREAM_UPDATED,
	STREAM_DELETED,
	TARGET_UPDATED,
	TARGET_DELETED,
	SOURCE_UPDATED,
	SOURCE_DELETED,
	THEME_UPDATED,
	THEME_DELETED,
	THEME_NEW_DEFAULT,
	RAW_STREAM,
	RAW_STREAMS_LIST,
	RAW_VIEWER,
	RAW_VIEWERS_LIST,
	STORM_SERVER_RESTARTED,
	TRANSFER_USED
}
