/*
 * Command-line demo: connects to args[0], subscribes to topic args[1] at QoS 1, and publishes
 * every later argument there at QoS 1.
 */
package com.caldatec.mqtt.paho;

/**
 * 示例：参数为 host topic message...，订阅主题后发布每条消息，到达的消息由PushCallback打印
 */
public class EmisMqttClientExample {

    public static void main(String[] args) throws Exception {
        EmisMqttClient client = new EmisMqttClient(args[0], null, null, "example-" + System.currentTimeMillis());
        System.out.println("connect: " + client.connect());
        client.subscribe(args[1], 1);
        for (int i = 2; i < args.length; i++) {
            System.out.println("publish " + args[i] + ": " + client.publish(args[1], args[i], 1, false));
        }
        // The one-second pause gives published messages time to come back before the subscription
        // is dropped.
        Thread.sleep(1000);
        client.unsubscribe(args[1]);
        client.disconnect();
    }
}
