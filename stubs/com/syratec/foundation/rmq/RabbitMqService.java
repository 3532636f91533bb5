/*
 * Stand-in for the company's foundation library, which no registry serves.
 * Consumes and publishes JSON messages on durable fanout exchanges through amqp-client.
 */
package com.syratec.foundation.rmq;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMqService {
	private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqService.class);

	private static Connection connection;

	private static Channel publishChannel;

	private static final Set<String> declaredExchanges = new HashSet<>();

	public static void connect(String host, int port, String username, String password) throws IOException, TimeoutException {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(host);
		factory.setPort(port);
		factory.setUsername(username);
		factory.setPassword(password);
		connection = factory.newConnection();
		publishChannel = connection.createChannel();
		LOGGER.info("Connected to RabbitMQ on {}:{}", host, port);
	}

	public static void close() throws IOException {
		connection.close();
	}

	/**
	 * Hands each JSON message published to the exchange to the consumer, once, through a durable
	 * queue of the same name bound to it.
	 */
	public static void subscribe(String exchange, Consumer<JSONObject> consumer) {
		try {
			Channel channel = connection.createChannel();
			channel.exchangeDeclare(exchange, BuiltinExchangeType.FANOUT, true);
			channel.queueDeclare(exchange, true, false, false, null);
			channel.queueBind(exchange, exchange, "");
			channel.basicConsume(exchange, true, (tag, delivery) -> {
				String body = new String(delivery.getBody(), StandardCharsets.UTF_8);
				try {
					consumer.accept(new JSONObject(body));
				} catch (JSONException e) {
					LOGGER.error("not a JSON message on [{}]: {}", exchange, body, e);
				}
			}, tag -> LOGGER.warn("subscription to [{}] cancelled", exchange));
			LOGGER.info("Subscribed to [{}]", exchange);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void sendMessageString(String exchange, String message) throws IOException {
		if (!declaredExchanges.contains(exchange)) {
			publishChannel.exchangeDeclare(exchange, BuiltinExchangeType.FANOUT, true);
			declaredExchanges.add(exchange);
		}
		publishChannel.basicPublish(exchange, "", null, message.getBytes(StandardCharsets.UTF_8));
	}
}
