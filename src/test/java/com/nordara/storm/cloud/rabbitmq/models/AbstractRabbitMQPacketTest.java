/*
 * Serializes one instance of each outgoing packet type through toString and checks the JSON with
 * Jackson. The "packetType" key must occur exactly once, and reading the JSON back as
 * AbstractRabbitMQPacket must yield the same concrete class.
 */
package com.nordara.storm.cloud.rabbitmq.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractRabbitMQPacketTest {

    /** Each packet the server sends names its type once, by its PacketType, and reads back as its own class. */
    @Test
    void outgoingPacketsNameTheirTypeOnce() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        for (AbstractRabbitMQPacket packet : List.of(new StormServerRestartedPacket("127.0.0.1"), new RAWStreamPacket(), new RAWViewerPacket(),
                new RAWStreamsListPacket(List.of()), new RAWViewersListPacket(List.of()), new TransferUsedPacket(List.of()))) {
            String json = packet.toString();
            // Splitting on the quoted key gives one more part than there are occurrences, so
            // subtracting 1 counts them.
            assertEquals(1, json.split("\"packetType\"").length - 1, json);
            assertEquals(packet.getClass(), mapper.readValue(json, AbstractRabbitMQPacket.class).getClass(), json);
        }
    }
}
