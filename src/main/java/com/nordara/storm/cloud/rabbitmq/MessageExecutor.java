/*
 * Processes one RabbitMQ delivery: the JSON body is parsed into a packet, the packet's type picks
 * one CloudService handler, and the delivery is then acknowledged. RabbitMQConsumer creates one
 * instance per delivery and starts it on a new thread, so packets may be handled concurrently and
 * finish in any order. Every failure, from parsing to a handler exception, is caught and logged.
 * In manual-ack mode the failure is also answered with a nack that drops the message.
 */
package com.nordara.storm.cloud.rabbitmq;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.rabbitmq.models.AbstractRabbitMQPacket;
import com.nordara.storm.cloud.rabbitmq.models.CloudUpdatedPacket;
import com.nordara.storm.cloud.rabbitmq.models.SourceDeletedPacket;
import com.nordara.storm.cloud.rabbitmq.models.SourceUpdatedPacket;
import com.nordara.storm.cloud.rabbitmq.models.StreamDeletedPacket;
import com.nordara.storm.cloud.rabbitmq.models.StreamUpdatedPacket;
import com.nordara.storm.cloud.rabbitmq.models.TargetDeletedPacket;
import com.nordara.storm.cloud.rabbitmq.models.TargetUpdatedPacket;
import com.nordara.storm.cloud.rabbitmq.models.ThemeDeletedPacket;
import com.nordara.storm.cloud.rabbitmq.models.ThemeNewDefaultPacket;
import com.nordara.storm.cloud.rabbitmq.models.ThemeUpdatedPacket;

import java.io.IOException;

public class MessageExecutor implements Runnable {
    private Channel channel;
    private Envelope envelope;
    private String message;
    /**
     * True when the consumer was registered with automatic acknowledgement; the broker then
     * already counts the message as delivered, so this class sends neither ack nor nack.
     */
    private boolean autoAck;

    public MessageExecutor(Channel channel, String message, Envelope envelope, boolean autoAck) {
        this.channel = channel;
        this.message = message;
        this.envelope = envelope;
        this.autoAck = autoAck;
    }

    @Override
    public void run() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON properties are skipped instead of failing the parse; a new mapper is
            // built for every message.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Malformed JSON throws here and goes straight to the catch block, so no handler runs.
            AbstractRabbitMQPacket packet = mapper.readValue(message, AbstractRabbitMQPacket.class);

            // A null packet type makes the switch throw NullPointerException, which the catch
            // turns into a nack.
            switch (packet.getPacketType()) {
                case CLOUD_UPDATED:
                    // Each case casts to the subclass for its type, so a packet whose runtime
                    // class does not match throws ClassCastException and is nacked.
                    CloudUpdatedPacket cloudUpdatedPacket = (CloudUpdatedPacket) packet;
                    CloudService.cloudUpdated(cloudUpdatedPacket.getCloud());
                    break;
                case STREAM_UPDATED:
                    StreamUpdatedPacket streamUpdatedPacket = (StreamUpdatedPacket) packet;
                    CloudService.streamUpdated(streamUpdatedPacket.getStream());
                    break;
                case STREAM_DELETED:
                    StreamDeletedPacket streamDeletedPacket = (StreamDeletedPacket) packet;
                    CloudService.streamDeleted(streamDeletedPacket.getStreamKey());
                    break;
                case THEME_UPDATED:
                    ThemeUpdatedPacket themeUpdatedPacket = (ThemeUpdatedPacket) packet;
                    CloudService.themeUpdated(themeUpdatedPacket.getTheme());
                    break;
                case THEME_DELETED:
                    ThemeDeletedPacket themeDeletedPacket = (ThemeDeletedPacket) packet;
                    CloudService.themeDeleted(themeDeletedPacket.getThemeId(), themeDeletedPacket.getNewDefaultTheme());
                    break;
                case THEME_NEW_DEFAULT:
                    ThemeNewDefaultPacket themeNewDefaultPacket = (ThemeNewDefaultPacket) packet;
                    CloudService.themeNewDefault(themeNewDefaultPacket.getTheme());
                    break;
                case SOURCE_UPDATED:
                    SourceUpdatedPacket sourceUpdatedPacket = (SourceUpdatedPacket) packet;
                    CloudService.sourceUpdated(sourceUpdatedPacket.getSource());
                    break;
                case SOURCE_DELETED:
                    SourceDeletedPacket sourceDeletedPacket = (SourceDeletedPacket) packet;
                    CloudService.sourceDeleted(sourceDeletedPacket.getSourceId());
                    break;
                case TARGET_UPDATED:
                    TargetUpdatedPacket targetUpdatedPacket = (TargetUpdatedPacket) packet;
                    CloudService.targetUpdated(targetUpdatedPacket.getTarget());
                    break;
                case TARGET_DELETED:
                    TargetDeletedPacket targetDeletedPacket = (TargetDeletedPacket) packet;
                    CloudService.targetDeleted(targetDeletedPacket.getTargetId());
                    break;
                // Types without a case are ignored but still acknowledged below, so they are not
                // redelivered.
                default:
                    break;
            }

            // The ack is sent only after the handler returns, and multiple=false acknowledges just
            // this delivery tag; a handler exception skips it.
            if(!autoAck){
                channel.basicAck(envelope.getDeliveryTag(), false);
            }
        } catch (Exception e) {
            if(!autoAck) {
                try {
                    // requeue=false makes the broker discard the message (or dead-letter it if the
                    // queue is set up that way), so a packet that always fails cannot loop.
                    channel.basicNack(envelope.getDeliveryTag(), false, false);
                } catch (IOException ioException) {
                    // A failed nack is only logged; the original exception is still logged below.
                    RabbitMQManager.getLogger().error("MessageExecutor nack exception:", ioException);
                }
            }
            RabbitMQManager.getLogger().error("MessageExecutor: ", e);
        }
    }
}
