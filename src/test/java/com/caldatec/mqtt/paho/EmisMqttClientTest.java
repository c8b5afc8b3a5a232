/*
 * Integration tests driving EmisMqttClient against a broker on localhost:1883: connect success and
 * failure, publish and subscribe with retained messages, resubscription, callback routing,
 * takeover and reconnect, and connecting again after disconnect. Each test records callback events
 * in a thread-safe list and polls it with waitFor, because Paho delivers callbacks on its own
 * thread. Client ids and topics carry nanoTime suffixes so runs do not meet each other's messages.
 */
package com.caldatec.mqtt.paho;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/**
 * 对.ci/run启动的mosquitto（localhost:1883）测试EmisMqttClient
 */
public class EmisMqttClientTest {

    private static final String HOST = "tcp://localhost:1883";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own topic prefix
     * ending in a slash.
     */
    private final String topic = "emis-test/" + System.nanoTime() + "/";

    /** 记录回调事件 */
    static class Recorder implements MqttCallback {
        /**
         * Callbacks add from the client's thread while the test thread reads through waitFor,
         * hence the copy-on-write list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void connectionLost(Throwable cause) {
            events.add("lost");
        }

        public void messageArrived(String topic, MqttMessage message) {
            // Records "topic qos payload", e.g. QoS 1 "one" on emis-test/5/ becomes "emis-test/5/
            // 1 one"; tests match these strings exactly.
            events.add(topic + " " + message.getQos() + " " + new String(message.getPayload()));
        }

        public void deliveryComplete(IMqttDeliveryToken token) {
            events.add("delivered");
        }
    }

    private static String id(String name) {
        return name + "-" + System.nanoTime();
    }

    private static EmisMqttClient connected(String name, Recorder callback) {
        EmisMqttClient client = new EmisMqttClient(HOST, null, null, id(name));
        client.setCallback(callback);
        assertTrue(client.connect());
        return client;
    }

    /** 在ms毫秒内等待条件成立 */
    private static boolean waitFor(long ms, BooleanSupplier check) throws InterruptedException {
        // Checks first, then sleeps 20 ms per round; returns false only once the deadline has
        // passed with the check still failing, so 5000 ms allows about 250 polls.
        for (long end = System.currentTimeMillis() + ms; !check.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    @Test
    public void connect() throws Exception {
        EmisMqttClient kept = new EmisMqttClient(HOST, "robot", "secret", id("kept"), false);
        assertTrue(kept.connect());
        kept.disconnect();
        int port;
        // Port 0 lets the OS pick a free port; closing the socket leaves nothing listening there,
        // so the connect below is expected to fail.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertFalse(new EmisMqttClient("tcp://localhost:" + port, null, null, id("none")).connect());
    }

    @Test
    public void publishAndReceive() throws Exception {
        Recorder received = new Recorder();
        EmisMqttClient client = connected("pub", received);
        client.subscribe(topic + "a", 1);
        // The test expects the out-of-range QoS 5 to arrive as QoS 0, matching "a 0 hello".
        assertTrue(client.publish(topic + "a", "hello", 5, false));
        assertTrue(waitFor(5000, () -> received.events.contains(topic + "a 0 hello")));
        // An empty topic and an empty payload are both expected to make publish return false.
        assertFalse(client.publish("", "hello", 1, false));
        assertFalse(client.publish(topic + "a", "", 1, false));

        // Retained before the second client subscribes, so the broker should hand it to the late
        // subscriber.
        assertTrue(client.publish(topic + "r", "kept", 1, true));
        Recorder later = new Recorder();
        EmisMqttClient subscriber = connected("later", later);
        subscriber.subscribe(topic + "r", 1);
        assertTrue(waitFor(5000, () -> later.events.contains(topic + "r 1 kept")));
        client.disconnect();
        subscriber.disconnect();
    }

    @Test
    public void subscribeAgainAndUnsubscribe() throws Exception {
        Recorder received = new Recorder();
        EmisMqttClient client = connected("sub", received);
        client.subscribe(topic, 0);
        // Of the two subscriptions to one topic, the later QoS 1 one is expected to apply, as the
        // "1 one" match shows.
        client.subscribe(topic, 1);
        client.publish(topic, "one", 1, false);
        assertTrue(waitFor(5000, () -> received.events.contains(topic + " 1 one")));
        client.unsubscribe(topic);
        client.publish(topic, "two", 1, false);
        // Waits the full second and requires that "two" never arrives after unsubscribing.
        assertFalse(waitFor(1000, () -> received.events.contains(topic + " 1 two")));
        client.disconnect();
    }

    @Test
    public void callbacks() throws Exception {
        Recorder all = new Recorder();
        EmisMqttClient client = connected("cb", all);
        // null is expected to leave the earlier recorder in place, since it still gets both the
        // message and the delivery.
        client.setCallback(null);
        client.subscribe(topic, 1);
        client.publish(topic, "one", 1, false);
        assertTrue(waitFor(5000, () -> all.events.contains(topic + " 1 one") && all.events.contains("delivered")));

        Recorder arrived = new Recorder();
        Recorder delivered = new Recorder();
        client.setMessageArrivedCallback(arrived);
        client.setMessageArrivedCallback(null);
        client.setDeliveryCompleteCallback(delivered);
        client.publish(topic, "two", 1, false);
        assertTrue(waitFor(5000, () -> arrived.events.contains(topic + " 1 two") && delivered.events.contains("delivered")));
        client.disconnect();
    }

    @Test
    public void connectionLostAndReconnect() throws Exception {
        String clientid = id("lost");
        Recorder lost = new Recorder();
        Recorder received = new Recorder();
        EmisMqttClient first = new EmisMqttClient(HOST, null, null, clientid);
        first.setCallback(received);
        first.setConnectLostCallback(lost);
        assertTrue(first.connect());
        first.subscribe(topic, 1);
        // A second connection with the same client id makes the broker drop the first, which
        // should fire its connection-lost callback.
        EmisMqttClient second = new EmisMqttClient(HOST, null, null, clientid);
        assertTrue(second.connect());
        assertTrue(waitFor(5000, () -> lost.events.contains("lost")));

        first.startReconnect();
        assertTrue(waitFor(5000, () -> first.client.isConnected()));
        first.scheduler.shutdownNow();
        // 清空会话重连后需重新订阅
        first.subscribe(topic, 1);
        first.publish(topic, "back", 1, false);
        assertTrue(waitFor(5000, () -> received.events.contains(topic + " 1 back")));
        first.disconnect();
        second.disconnect();
    }

    @Test
    public void disconnectAndConnectAgain() throws Exception {
        Recorder received = new Recorder();
        EmisMqttClient client = connected("again", received);
        client.subscribe(topic, 1);
        assertTrue(client.publish(topic, "one", 1, false));
        assertTrue(client.disconnect());
        // Publishing after disconnect is expected to return false.
        assertFalse(client.publish(topic, "one", 1, false));

        assertTrue(client.connect());
        client.subscribe(topic, 1);
        assertTrue(client.publish(topic, "two", 1, false));
        assertTrue(waitFor(5000, () -> received.events.contains(topic + " 1 two")));
        client.disconnect();
    }
}
