/*
 * Sets up, and keeps alive, the subscription to one fanout exchange. Each run borrows a pooled
 * channel, declares and binds the queue, and attaches a RabbitMQConsumer. When setup fails, or a
 * working channel later shuts down, the listener waits SLEEP_TIME seconds and runs again, with no
 * limit on the number of attempts.
 */
package com.nordara.storm.cloud.rabbitmq;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.nordara.storm.server.ReportingManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class QueueListener implements Runnable {
    /**
     * Delay in seconds between reconnect attempts; it is multiplied by 1000 for Thread.sleep.
     */
    private static int SLEEP_TIME = 1;
    private Logger logger = LogManager.getLogger(QueueListener.class);
    private boolean autoAck;
    private String queueName;
    private String exchangeName;

    public QueueListener(String queueName, String exchangeName, boolean autoAck) {
        this.autoAck = autoAck;
        this.queueName = queueName;
        this.exchangeName = exchangeName;
    }

    @Override
    public void run() {
        Channel channel = null;
        try {
            channel = RabbitMQManager.getChannelPool().getChannel();

            // Non-durable, non-exclusive, auto-delete queue: the broker deletes it once its last
            // consumer goes away, and a rerun simply declares it again.
            channel.queueDeclare(queueName, false, false, true, null);
            // Fanout ignores routing keys, so the empty key in the binding below receives every
            // message published to this exchange; the exchange itself is durable.
            channel.exchangeDeclare(exchangeName, BuiltinExchangeType.FANOUT, true);
            channel.queueBind(queueName, exchangeName, "");

            channel.basicConsume(queueName, autoAck, new RabbitMQConsumer(channel, autoAck));
            // Once listening, when the channel shuts down, this reports the loss, waits one second
            // and repeats setup on a newly borrowed channel. A failed setup retries from the catch
            // block alone.
            channel.addShutdownListener(cause -> {
                ReportingManager.reportMessage(Level.FATAL, "CloudMQTT (QueueListener) was disconnected!");
                logger.error("CloudMQTT was disconnected!");
                try {
                    Thread.sleep(SLEEP_TIME * 1000);
                } catch (InterruptedException e1) {
                    logger.error("CloudMQTT Thread Exception", e1);
                }
                run();
            });
            logger.info("RabbitMQManager :: " + queueName + " :: start listening...");
        } catch (Exception e) {
            ReportingManager.reportMessage(Level.FATAL, "CloudMQTT (QueueListener) connection failed: " + e.getMessage());
            logger.error("CloudMQTT connection failed: ", e);

            try {
                if (channel != null) {
                    // Invalidating the channel, instead of returning it, keeps it out of the pool,
                    // and the pool also closes its connection.
                    RabbitMQManager.getChannelPool().invalidateObject(channel);
                }
            }catch(Exception exception){
                logger.error("CloudMQTT connection invalidateObject: ", exception);
            }

            try {
                Thread.sleep(SLEEP_TIME * 1000);
            } catch (InterruptedException ie) {
                logger.error("CloudMQTT InterruptedException", ie);
            }
            // A new thread retries, so this attempt's frame ends and a long outage does not
            // deepen the stack.
            new Thread(this, "queueListener").start();
        }
    }
}
