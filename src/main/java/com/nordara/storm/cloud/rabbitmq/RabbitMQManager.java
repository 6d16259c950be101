/*
 * Static entry point for RabbitMQ messaging. initialize builds the connection factory and channel
 * pool from the settings and starts the listener thread for this server's info queue. sendMessage
 * publishes text through channels borrowed from that pool. All fields start null, so initialize
 * must run before sendMessage, getChannelPool or getLogger, which QueueListener, RabbitMQConsumer
 * and MessageExecutor call.
 */
package com.nordara.storm.cloud.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;
import com.nordara.storm.Config;
import com.nordara.storm.configs.app.CloudMQTTSettings;
import com.nordara.storm.server.ReportingManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RabbitMQManager {
    /**
     * Used by RabbitMQConsumer as its back-off after a RejectedExecutionException.
     */
    public static final int WAITING_TIME_IF_NO_FREE_EXECUTORS_IN_POOL = 250; //250 milliseconds
    private static Logger logger;
    private static CloudMQTTSettings settings;
    private static RabbitMQChannelPool channelPool;

    public static void initialize(CloudMQTTSettings settings) throws NoSuchAlgorithmException, KeyManagementException {
        logger = LogManager.getLogger(RabbitMQManager.class);
        RabbitMQManager.settings = settings;
        // Settings are assigned before getFactory runs because getFactory reads them.
        channelPool = new RabbitMQChannelPool(getFactory(), settings.getChannelPoolSize());

        //Start info queue and listener
        Runnable queueListener = new QueueListener("q.storm.info." + Config.getIdentitySettings().getServerName(), settings.getExchangeName(), true);
        // The queue name embeds this server's name, so each server gets its own queue and its own
        // copy of every message on the fanout exchange; autoAck is true, so MessageExecutor never
        // acks.
        Thread thread = new Thread(queueListener, "queueListener");

        thread.start();
    }

    public static void sendMessage(String packet) throws Exception {
        // Shortcut that publishes to the ex.storm.main.RAW exchange with an empty routing key.
        sendMessage(packet, "ex.storm.main.RAW", "");
    }

    public static void sendMessage(String packet, String exchangeName, String routingKey) throws Exception {
        Channel channel = null;

        try {
            channel = channelPool.getChannel();
            byte[] messageBodyBytes = packet.getBytes();

            // Persistent delivery mode with a text/plain content type; the body bytes use the
            // platform default charset.
            AMQP.BasicProperties properties = MessageProperties.PERSISTENT_TEXT_PLAIN;
            channel.basicPublish(exchangeName, routingKey, properties, messageBodyBytes);
        } catch (IOException | TimeoutException e) {
            logger.error("CloudMQTT :: sendMessage :: " + e.getMessage(), e);
            ReportingManager.reportMessage(Level.FATAL, "Cloud MQTT :: sendMessage :: " + e.getMessage());

            try {
                if (channel != null) {
                    channelPool.invalidateObject(channel);
                }
            }catch (Exception closeException) {
                logger.error("Exception on invalidate object: " + closeException.getMessage());
            }
            // Nulling the reference stops the finally block from returning an invalidated channel
            // to the pool.
            channel = null;

            throw e;
        } catch (Exception e){
            logger.error("CloudMQTT :: sendMessage :: " + e.getMessage());

            // Other failures keep the channel, and finally returns it to the pool; if borrowing
            // itself failed, channel is still null and nothing is returned.
            throw e;
        } finally {
            try {
                if (channel != null) {
                    channelPool.releaseChannel(channel);
                }
            } catch (Exception closeException) {
                logger.error("CloudMQTT :: sendMessage (release) " + closeException.getMessage(), closeException);
            }
        }
    }

    private static ConnectionFactory getFactory() throws NoSuchAlgorithmException, KeyManagementException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(settings.getHostname());
        factory.setPort(settings.getPort());
        factory.setUsername(settings.getUsername());
        factory.setPassword(settings.getPassword());
        factory.setVirtualHost(settings.getVhost());

        if (settings.isSSL()) {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the installed providers' default key and trust managers.
            sslContext.init(null, null, null);
            factory.useSslProtocol(sslContext);
            // Hostname verification requires the server certificate to match the configured host
            // name.
            factory.enableHostnameVerification();
        }

        return factory;
    }

    public static RabbitMQChannelPool getChannelPool(){
        return channelPool;
    }

    public static Logger getLogger(){
        return logger;
    }
}
