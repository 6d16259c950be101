/*
 * Base type for the message packets, each carrying a packetType discriminator that Jackson uses
 * for polymorphic JSON. Every subclass constructor shown sets its own PacketType constant, whose
 * name matches its entry in the @JsonSubTypes mapping. toString renders any packet as
 * pretty-printed JSON.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * The "packetType" field, written once, names the subtype, and Jackson reads it back to pick the
 * matching subclass when a message is deserialized.
 */
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "packetType"
)
@JsonSubTypes({
	// Jackson writes an enum by its constant name, so PacketType.CLOUD_UPDATED serializes as
	// "CLOUD_UPDATED", the id that selects CloudUpdatedPacket when reading. A new subtype needs
	// both a PacketType constant and a matching entry here.
	@JsonSubTypes.Type(value = CloudUpdatedPacket.class, name = "CLOUD_UPDATED"),
	@JsonSubTypes.Type(value = StreamUpdatedPacket.class, name = "STREAM_UPDATED"),
	@JsonSubTypes.Type(value = StreamDeletedPacket.class, name = "STREAM_DELETED"),
	@JsonSubTypes.Type(value = TargetUpdatedPacket.class, name = "TARGET_UPDATED"),
	@JsonSubTypes.Type(value = TargetDeletedPacket.class, name = "TARGET_DELETED"),
	@JsonSubTypes.Type(value = SourceUpdatedPacket.class, name = "SOURCE_UPDATED"),
	@JsonSubTypes.Type(value = SourceDeletedPacket.class, name = "SOURCE_DELETED"),
	@JsonSubTypes.Type(value = ThemeUpdatedPacket.class, name = "THEME_UPDATED"),
	@JsonSubTypes.Type(value = ThemeDeletedPacket.class, name = "THEME_DELETED"),
	@JsonSubTypes.Type(value = ThemeNewDefaultPacket.class, name = "THEME_NEW_DEFAULT"),
	@JsonSubTypes.Type(value = RAWStreamPacket.class, name = "RAW_STREAM"),
	@JsonSubTypes.Type(value = RAWViewerPacket.class, name = "RAW_VIEWER"),
	@JsonSubTypes.Type(value = StormServerRestartedPacket.class, name = "STORM_SERVER_RESTARTED"),
	@JsonSubTypes.Type(value = RAWStreamsListPacket.class, name = "RAW_STREAMS_LIST"),
	@JsonSubTypes.Type(value = RAWViewersListPacket.class, name = "RAW_VIEWERS_LIST"),
	@JsonSubTypes.Type(value = TransferUsedPacket.class, name = "TRANSFER_USED")
})
public abstract class AbstractRabbitMQPacket {
	
	// With EXISTING_PROPERTY, Jackson adds no type id of its own, so this field's serialized value
	// is the only discriminator in the JSON.
	@JsonProperty("packetType")
	private PacketType packetType;

	public PacketType getPacketType() {
		return packetType;
	}

	// Subclass constructors call this, so a packet built in code already holds the type name its
	// class is registered under.
	public void setPacketType(PacketType packetType) {
		this.packetType = packetType;
	}
	@Override
	public String toString() {
		// Each call builds a fresh ObjectMapper with default settings, so subclasses are written
		// through their public getters and annotated fields.
		ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
		try {
			return ow.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			// On a serialization error the stack trace is printed and execution falls through to
			// return null.
			e.printStackTrace();
		}
		return null;
	}
	
}
