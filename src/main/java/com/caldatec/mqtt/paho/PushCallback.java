/*
 * Prints each of the three Paho client callback events to standard output, prefixed with the
 * client id in square brackets.
 */
package com.caldatec.mqtt.paho;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 默认的MQTT回调：未设置回调时打印连接断开、消息发送完成和消息到达
 */
public class PushCallback implements MqttCallback {

    protected String clientid;

    public PushCallback(String clientid) {
        this.clientid = clientid;
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.out.println("[" + clientid + "] 连接断开：" + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        System.out.println("[" + clientid + "] 消息发送完成：" + token.isComplete());
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // new String(byte[]) decodes the payload with the platform default charset, so non-ASCII
        // text may print differently from how it was sent.
        System.out.println("[" + clientid + "] 消息到达，主题：" + topic + "，QoS：" + message.getQos() + "，内容：" + new String(message.getPayload()));
    }
}
