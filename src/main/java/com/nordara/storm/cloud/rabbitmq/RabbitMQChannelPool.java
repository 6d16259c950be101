/*
 * Lends RabbitMQ channels from an Apache Commons Pool, and each channel is created on its own new
 * connection. The pool caps borrowed channels at maxChannels; with the pool's default settings,
 * borrowObject waits until a channel is returned or invalidated. A channel that shuts down
 * invalidates itself through a listener, and invalidateObject also closes the connection behind a
 * channel.
 */
package com.nordara.storm.cloud.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MissedHeartbeatException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RabbitMQChannelPool {
    private Logger logger = LogManager.getLogger(RabbitMQChannelPool.class);
    private ConnectionFactory factory;
    private GenericObjectPool<Channel> pool;
    private int maxChannels;

    public RabbitMQChannelPool(ConnectionFactory factory, int maxChannels){
        this.factory = factory;
        this.maxChannels = maxChannels;
        this.pool = new GenericObjectPool<>(new ChannelFactory());
        // Caps live channels, and with them connections, since create opens one connection per
        // channel.
        this.pool.setMaxTotal(maxChannels);
    }

    public Channel getChannel() throws Exception {
        return this.pool.borrowObject();
    }

    public void releaseChannel(Channel channel) throws Exception {
        this.pool.returnObject(channel);
    }

    /**
     * Closing the connection first releases its socket, which pool.invalidateObject alone would
     * not do because the factory overrides no destroy step.
     */
    public void invalidateObject(Channel channel) throws Exception {
        try {
            Connection connection = channel.getConnection();
            if(connection != null && connection.isOpen()){
                connection.close();
            }
        } catch (Exception closeException) {
            logger.error("MessageSender connection invalidateObject: " + closeException.getCause());
        }
        this.pool.invalidateObject(channel);
    }

    private class ChannelFactory extends BasePooledObjectFactory<Channel> {

        @Override
        public Channel create() throws Exception {
            try {
                Connection connection = factory.newConnection();
                final Channel channel = connection.createChannel();
                // The listener runs when the channel or its connection shuts down, so a dead
                // channel is invalidated rather than lent again.
                channel.addShutdownListener(cause -> {
                    try {
                        pool.invalidateObject(channel);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
                return channel;
            }
            catch(MissedHeartbeatException e){
                throw e;
            } catch (Exception e) {
                throw e;
            }
        }

        @Override
        public PooledObject<Channel> wrap(Channel channel) {
            // DefaultPooledObject tracks the idle or borrowed state and the timestamps the pool
            // needs for each channel.
            return new DefaultPooledObject<>(channel);
        }
    }

    public GenericObjectPool<Channel> getPool() {
        return pool;
    }
}
