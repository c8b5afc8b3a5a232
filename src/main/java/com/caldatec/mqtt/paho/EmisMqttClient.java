/*
 * Wraps a Paho MqttClient with connect, publish, subscribe and a periodic reconnect loop.
 * connect() must run first. It builds a fresh client through init(), which clears both topic
 * caches and installs a callback dispatcher, then stores the connect options that the reconnect
 * task reuses. publish and subscribe act only while the client is connected. Their per-topic
 * caches let repeated calls skip topic lookups and duplicate subscriptions.
 */
package com.caldatec.mqtt.paho;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT客户端
 */
public class EmisMqttClient {

    /**
     * Server URI handed to the MqttClient constructor in init().
     */
    protected String host;

    protected String username;

    protected String password;

    protected String clientid;

    /**
     * Passed to the connect options; when true, a successful reconnect also empties the
     * subscription cache.
     */
    protected boolean cleanSession;

    /**
     * Replaced by a new instance on every connect() call.
     */
    protected MqttClient client;

    /**
     * Built in connect() and reused by the reconnect task; null until connect() has run.
     */
    protected MqttConnectOptions options;

    protected MqttTopic mqttTopic;

    /**
     * One message object shared by every publish call; its qos, retained flag and payload are
     * overwritten each time.
     */
    protected MqttMessage message;

    /**
     * Maps a topic string to the MqttTopic from client.getTopic, so each topic is looked up once
     * per client.
     */
    protected Map<String, MqttTopic> publishTopicCaches = new HashMap<>();

    /**
     * Maps each subscribed topic to the qos it was subscribed with, so subscribe can skip a repeat
     * or detect a qos change.
     */
    protected Map<String, Integer> subscribeTopicCaches = new HashMap<>();

    protected ScheduledExecutorService scheduler;

    /**
     * Fallback for any event whose specific callback below is unset.
     */
    private MqttCallback mqttCallback;

    private MqttCallback connectLostCallback;

    private MqttCallback messageArrivedCallback;

    private MqttCallback deliveryCompleteCallback;

    public EmisMqttClient(String host, String username, String password, String clientid) {
        // Defaults cleanSession to true.
        this(host, username, password, clientid, true);
    }

    public EmisMqttClient(String host, String username, String password, String clientid, boolean cleanSession) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.clientid = clientid;
        this.cleanSession = cleanSession;
    }

    /**
     * 发布消息
     *
     * @param topic    需要发布到的主题
     * @param msg      需要发布的消息内容
     * @param qos      消息质量：0-至多一次；1-至少一次；2-确保只有一次
     * @param retained 是否需要保持
     * @return true-成功；false-失败
     * @throws MqttPersistenceException
     * @throws MqttException
     */
    public boolean publish(String topic, String msg, int qos, boolean retained) throws MqttPersistenceException, MqttException {
        if (client != null && client.isConnected()) {
            if (topic != null && !"".equals(topic) && msg != null && !"".equals(msg)) {
                // An out-of-range qos is downgraded rather than rejected, e.g. qos 5 or -1
                // publishes at qos 0.
                if (qos < 0 || qos > 2) {
                    qos = 0;
                }
                if (this.message == null) {
                    this.message = new MqttMessage();
                }
                this.message.setQos(qos);
                this.message.setRetained(retained);
                this.message.setPayload(msg.getBytes());

                this.mqttTopic = publishTopicCaches.get(topic);
                if (this.mqttTopic == null) {
                    this.mqttTopic = client.getTopic(topic);
                    publishTopicCaches.put(topic, this.mqttTopic);
                }
                if (this.mqttTopic == null) return false;

                MqttDeliveryToken token = this.mqttTopic.publish(this.message);
                // waitForCompletion blocks the calling thread until Paho reports the delivery
                // done, so true means the publish finished, not just queued.
                token.waitForCompletion();
                return true;
            }
            // A null or empty topic or message returns false without sending.
            return false;
        }
        // Also false when connect() has not run or the connection is down.
        return false;
    }

    public void subscribe(String topic, int qos) throws MqttException {
        if (client != null && client.isConnected()) {
            // Example: a topic held at qos 0 and requested at qos 1 is unsubscribed, then
            // subscribed at 1 and recorded as 1; the same qos returns without contacting the
            // broker.
            if (subscribeTopicCaches.containsKey(topic)) {
                if (subscribeTopicCaches.get(topic) != qos) {
                    unsubscribe(topic);
                } else {
                    return;
                }
            }
            // When not connected nothing is sent and nothing is cached, so a later call will try
            // again.
            client.subscribe(topic, qos);
            subscribeTopicCaches.put(topic, qos);
        }
    }

    public void unsubscribe(String topic) throws MqttException {
        if (client != null && client.isConnected()) {
            client.unsubscribe(topic);
            // The cache entry is removed only after the broker call returns; if it throws, the
            // entry stays.
            subscribeTopicCaches.remove(topic);
        }
    }

    /**
     * 设置定时器的定时任务
     */
    public void startReconnect() {
        // 重连成功后定时器会被关闭，再次重连时需要新建
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // Runs at once and then every 10 seconds; each call while the scheduler is alive adds
        // another such task.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                System.out.println("重连接中...");
                if (client != null) {
                    if (!client.isConnected()) {
                        try {
                            // Reuses the same client and the options from connect(), so the
                            // publish topic cache survives a reconnect.
                            client.connect(options);
                            // 清空session重连后服务器不再保留订阅，订阅缓存随之清空以便重新订阅
                            if (cleanSession) {
                                subscribeTopicCaches.clear();
                            }
                            System.out.println("断开已重连接！");
                        } catch (MqttSecurityException e) {
                            e.printStackTrace();
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Shutting down from inside the task ends the loop; after a successful
                        // reconnect this happens on the next tick, 10 seconds later.
                        scheduler.shutdown();
                        System.out.println("连接正常无需重连！");
                    }
                } else {
                    System.out.println("连接未创建！");
                }
            }
        }, 0, 10 * 1000, TimeUnit.MILLISECONDS);
    }

    protected void init() throws MqttException {
        // host为主机名，clientid即连接MQTT的客户端ID，一般以客户端唯一标识符表示，MemoryPersistence设置clientid的保存形式，默认为以内存保存
        client = new MqttClient(host, clientid, new MemoryPersistence());
        // 新客户端不沿用旧客户端的主题缓存
        publishTopicCaches.clear();
        subscribeTopicCaches.clear();
        // 设置回调
        client.setCallback(new PushCallback(clientid) {
            // The callback fields are read each time an event fires, so setters called after
            // connect() still take effect.
            @Override
            public void connectionLost(Throwable cause) {
                if (connectLostCallback != null) {
                    connectLostCallback.connectionLost(cause);
                } else if (mqttCallback != null) {
                    mqttCallback.connectionLost(cause);
                } else {
                    super.connectionLost(cause);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                if (deliveryCompleteCallback != null) {
                    deliveryCompleteCallback.deliveryComplete(token);
                } else if (mqttCallback != null) {
                    mqttCallback.deliveryComplete(token);
                } else {
                    super.deliveryComplete(token);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                if (messageArrivedCallback != null) {
                    messageArrivedCallback.messageArrived(topic, message);
                } else if (mqttCallback != null) {
                    mqttCallback.messageArrived(topic, message);
                } else {
                    super.messageArrived(topic, message);
                }
            }
        });
    }

    public boolean connect() {
        try {
            // init() can throw MqttException, which is caught below, so a failure at any step
            // returns false.
            init();
            options = new MqttConnectOptions();
            // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
            options.setCleanSession(this.cleanSession);
            // 设置连接的用户名
            if (this.username != null && !"".equals(this.username.trim())) {
                // A username that is blank after trimming is left unset, but a non-blank one is
                // sent untrimmed.
                options.setUserName(this.username);
            }
            // 设置连接的密码
            if (this.password != null && !"".equals(this.password.trim())) {
                // Same blank check as the username; a whitespace-only password is not sent.
                options.setPassword(this.password.toCharArray());
            }
            // 设置超时时间，单位为秒
            options.setConnectionTimeout(10);
            // 设置会话心跳时间，单位为秒
            options.setKeepAliveInterval(20);

            // 连接
            client.connect(options);
            // true only once client.connect returns without an exception; no reconnect loop is
            // started here.
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean disconnect() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
            // Also returns true when there is no client or it is already disconnected.
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setCallback(MqttCallback callback) {
        // Null is ignored, so a callback can be replaced but never cleared; the other three
        // setters behave the same.
        if (callback != null) {
            this.mqttCallback = callback;
        }
    }

    public void setConnectLostCallback(MqttCallback callback) {
        if (callback != null) {
            this.connectLostCallback = callback;
        }
    }

    public void setMessageArrivedCallback(MqttCallback callback) {
        if (callback != null) {
            this.messageArrivedCallback = callback;
        }
    }

    public void setDeliveryCompleteCallback(MqttCallback callback) {
        if (callback != null) {
            this.deliveryCompleteCallback = callback;
        }
    }


}
