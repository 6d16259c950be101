/*
 * Receives deliveries on a subscribed channel and hands each one to a MessageExecutor on a new
 * thread, so the client's dispatch thread returns at once. When acknowledgement is manual, a
 * failure while starting the work is answered with a nack. The message is requeued on
 * RejectedExecutionException and dropped on any other exception.
 */
package com.nordara.storm.cloud.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

public class RabbitMQConsumer extends DefaultConsumer {
    private boolean autoAck;

    public RabbitMQConsumer(Channel channel, boolean autoAck) {
        super(channel);
        this.autoAck = autoAck;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        Channel channel = this.getChannel();
        try {
            // The body is decoded with the platform default charset.
            Runnable task = new MessageExecutor(channel, new String(body), envelope, autoAck);
            Thread thread = new Thread(task);
            thread.start();
        } catch (RejectedExecutionException e){
            if(!autoAck) {
                try {
                    // requeue=true hands the message back to the broker for redelivery, and the
                    // 250 ms sleep below holds up the next delivery on this dispatch thread.
                    channel.basicNack(envelope.getDeliveryTag(), false, true);
                } catch (IOException ioException) {
                    RabbitMQManager.getLogger().error("MessageExecutor nack exception:", ioException);
                }
            }

            try {
                Thread.sleep(RabbitMQManager.WAITING_TIME_IF_NO_FREE_EXECUTORS_IN_POOL);
            } catch (InterruptedException e1) {
                // Thread sleep error
            }
        } catch (Exception e) {
            if(!autoAck) {
                try {
                    // requeue=false discards the message, the same way MessageExecutor treats
                    // processing failures.
                    channel.basicNack(envelope.getDeliveryTag(), false, false);
                } catch (IOException ioException) {
                    RabbitMQManager.getLogger().error("MessageExecutor nack exception:", ioException);
                }
            }
            RabbitMQManager.getLogger().error("RabbitMQConsumer.handleDelivery exception: " , e);
        }
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }
}
