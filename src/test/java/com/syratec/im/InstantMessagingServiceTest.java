/*
 * Starts the application with one worker thread and checks what it does with requests published to
 * the request exchange: which events reach the users exchange and which rows land in
 * instant_messaging. Each request is a JSON object with a context (msgType, tenantId, userId) and
 * a payLoad. Every test ends by sending a typing event to a marker user. Since requests are
 * handled in order, everything received before the marker's event came from the test's own
 * requests, and the table can then be queried without sleeping.
 */
package com.syratec.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs each job through the started service, on the MariaDB and RabbitMQ of application.properties.
 * With a pool of one thread the service handles its requests in the order they were sent.
 */
@SpringBootTest(properties = "app.services.im.pool-size=1")
class InstantMessagingServiceTest {

	/**
	 * No test addresses this user, so an event for it can only be the end-of-test marker sent by
	 * eventsUntilHandled.
	 */
	private static final String MARKER_USER = "marker";

	@Autowired private JdbcTemplate jdbc;

	@Value("${spring.rabbitmq.host}") private String rabbitHost;

	@Value("${spring.rabbitmq.port}") private int rabbitPort;

	/**
	 * The nanosecond clock gives each instance its own tenant (and guuid below), so events and
	 * rows left by other tests or runs never match the filters in the consumer and in rows.
	 */
	private final long tenantId = System.nanoTime();

	private final String guuid = "g-" + tenantId;

	/**
	 * Filled by the RabbitMQ consumer thread and drained by the test thread, so it has to be a
	 * thread-safe blocking queue.
	 */
	private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

	private Connection connection;

	private Channel channel;

	@BeforeEach
	void listenToUsersExchange() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(rabbitHost);
		factory.setPort(rabbitPort);
		connection = factory.newConnection();
		channel = connection.createChannel();
		// Declared here so the bind below works even if the service hasn't published yet; if the
		// exchange already exists with other arguments, the broker refuses the declaration.
		channel.exchangeDeclare("five9.IM_SERVER_USERS", BuiltinExchangeType.FANOUT, true);
		// A server-named, exclusive, auto-delete queue, so it disappears when close() ends the
		// connection.
		String queue = channel.queueDeclare().getQueue();
		channel.queueBind(queue, "five9.IM_SERVER_USERS", "");
		// Auto-acknowledged: every event of this tenant is queued at once, and events of other
		// tenants are dropped.
		channel.basicConsume(queue, true, (tag, delivery) -> {
			JSONObject event = new JSONObject(new String(delivery.getBody(), StandardCharsets.UTF_8));
			if (event.getJSONObject("context").getString("tenantId").equals(String.valueOf(tenantId))) {
				events.add(event);
			}
		}, tag -> { });
	}

	@AfterEach
	void close() throws Exception {
		connection.close();
	}

	@Test
	void sendMessageStoresACopyForEachUserAndSendsItToThem() throws Exception {
		send(37000, "u1", message("im", "hello", "u1", "u2", "u3"));

		assertEquals(List.of("u1", "u2", "u3"), recipients(37000, eventsUntilHandled()));
		// Rows come sorted by userId; only the originator u1 has its copy marked read (1).
		assertEquals(List.of("u1 1 im hello", "u2 0 im hello", "u3 0 im hello"), rows("userId", "messageRead", "type", "msgBody"));
	}

	@Test
	void typingGoesToEachListedUserAndIsNotStored() throws Exception {
		send(37001, "u1", payLoad("u2", "u3"));

		assertEquals(List.of("u2", "u3"), recipients(37001, eventsUntilHandled()));
		// Typing produces events but no row.
		assertEquals(List.of(), rows("userId"));
	}

	@Test
	void addUserStoresTheAddedUserAndTellsEveryone() throws Exception {
		send(37002, "u1", payLoad("u1", "u2").put("added_users", new JSONArray(List.of("u3"))));

		assertEquals(List.of("u1", "u2", "u3"), recipients(37002, eventsUntilHandled()));
		// Only the added user u3 gets a row, recording u1 as the sender.
		assertEquals(List.of("u3 add u1"), rows("userId", "type", "senderId"));
	}

	@Test
	void removeUserTurnsTheAddedUserToRemoved() throws Exception {
		send(37002, "u1", payLoad("u1").put("added_users", new JSONArray(List.of("u2"))));
		send(37003, "u1", payLoad("u1").put("removed_users", new JSONArray(List.of("u2"))));

		List<JSONObject> received = eventsUntilHandled();
		// The first two events belong to the add request (u1 and u2), so they are skipped and only
		// the remove request's events are checked.
		assertEquals(List.of("u1", "u2"), recipients(37003, received.subList(2, received.size())));
		assertEquals(List.of("u2 remove"), rows("userId", "type"));
	}

	@Test
	void terminateConversationTellsEachUserAndStoresItsEnd() throws Exception {
		send(37004, "u1", payLoad("u1", "u2"));

		assertEquals(List.of("u1", "u2"), recipients(37004, eventsUntilHandled()));
		// The end of a conversation is stored once, under userId -1, not per user.
		assertEquals(List.of("-1 end u1"), rows("userId", "type", "senderId"));
	}

	@Test
	void messageReadMarksTheReadersCopy() throws Exception {
		send(37000, "u1", message("im", "hello", "u1", "u2"));
		// The id that u2 has to confirm is taken from the payLoad of the event u2 received.
		String messageId = eventsUntilHandled().stream()
				.filter(event -> event.getJSONObject("context").getString("userId").equals("u2"))
				.findFirst().orElseThrow().getJSONObject("payLoad").getString("id");
		send(37005, "u2", payLoad("u1", "u2").put("id", messageId));

		assertEquals(List.of("u2"), recipients(37005, eventsUntilHandled()));
		// Now both copies are read: u1's from the start, u2's from the request above.
		assertEquals(List.of("u1 1", "u2 1"), rows("userId", "messageRead"));
	}

	@Test
	void helpRequestIsStoredUnderTheConversationForEachUser() throws Exception {
		send(37006, "u1", payLoad("u2", "u3"));

		assertEquals(List.of("u2", "u3"), recipients(37006, eventsUntilHandled()));
		// The messageId column holds the conversation's guuid here.
		assertEquals(List.of(guuid + " u2 help_request", guuid + " u3 help_request"), rows("messageId", "userId", "type"));
	}

	@Test
	void terminateHelpRequestDeletesOnlyThatUsersRequest() throws Exception {
		send(37006, "u1", payLoad("u2", "u3"));
		send(37007, "u2", payLoad());
		// The events are not checked; the call only makes sure both requests were handled before
		// the table is read.
		eventsUntilHandled();

		assertEquals(List.of("u3 help_request"), rows("userId", "type"));
	}

	@Test
	void sendOfAnotherTypeStoresOnlyTheSendersCopyWithItsBodyCut() throws Exception {
		send(37000, "u1", message("note", "x".repeat(1100), "u1", "u2"));

		assertEquals(List.of("u1"), recipients(37000, eventsUntilHandled()));
		// 1100 characters are sent, but the stored body holds 1024, and only the sender gets an
		// event.
		assertEquals(List.of("u1 1024"), rows("userId", "length(msgBody)"));
	}

	@Test
	void addUserAlreadyPersistedStoresNoRow() throws Exception {
		send(37002, "u1", payLoad("u1").put("added_users", new JSONArray(List.of("u2"))).put("persisted", true));

		assertEquals(List.of("u1", "u2"), recipients(37002, eventsUntilHandled()));
		assertEquals(List.of(), rows("userId"));
	}

	@Test
	void noEventGoesToAnEmptyListOrTheSystemUser() throws Exception {
		send(37001, "u1", payLoad());
		// The first request has no users and gives no event; in the second, only u2 is reached.
		send(37001, "u1", payLoad(WorkerThread.SYSTEM_USER_ID, "u2"));

		assertEquals(List.of("u2"), recipients(37001, eventsUntilHandled()));
	}

	@Test
	void unknownMsgTypeIsIgnoredAndTheNextRequestHandled() throws Exception {
		send(39999, "u1", message("im", "hello", "u1", "u2"));

		// The marker event still arrives, so the worker kept handling requests after the unknown
		// one.
		assertEquals(List.of(), eventsUntilHandled());
		assertEquals(List.of(), rows("userId"));
	}

	private JSONObject payLoad(String... users) {
		return new JSONObject().put("guuid", guuid).put("users", new JSONArray(users));
	}

	private JSONObject message(String type, String body, String... users) {
		// users[0] must exist; every call passes at least one user, who becomes the originator.
		return payLoad(users).put("type", type).put("message", body).put("originatorId", users[0]);
	}

	private void send(int msgType, String userId, JSONObject payLoad) throws Exception {
		JSONObject context = new JSONObject().put("msgType", msgType).put("tenantId", String.valueOf(tenantId)).put("userId", userId);
		String request = new JSONObject().put("context", context).put("payLoad", payLoad).toString();
		channel.basicPublish("five9.IM_SERVER", "", null, request.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a typing event to the marker user and returns the events that came before it. */
	private List<JSONObject> eventsUntilHandled() throws Exception {
		send(37001, "u1", payLoad(MARKER_USER));
		List<JSONObject> received = new ArrayList<>();
		while (true) {
			// poll returns null after 10 seconds without an event, which fails the test and shows
			// what had arrived.
			JSONObject event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(event, "no event for the marker user after " + received);
			// Events that arrive after the marker stay in the queue and are read by the next call.
			if (event.getJSONObject("context").getString("userId").equals(MARKER_USER)) {
				return received;
			}
			received.add(event);
		}
	}

	/**
	 * Sorting makes the result independent of delivery order. peek checks, for each event, that it
	 * answers the given msgType, because sorted and collect pull every element through.
	 */
	private List<String> recipients(int msgType, List<JSONObject> received) {
		return received.stream().map(event -> event.getJSONObject("context"))
				.peek(context -> assertEquals(msgType, context.getInt("msgType")))
				.map(context -> context.getString("userId")).sorted().collect(Collectors.toList());
	}

	private List<String> rows(String... columns) {
		// The column names are pasted into the SQL, so callers pass only literals. concat_ws joins
		// the values with spaces, giving, for example, "u3 add u1".
		return jdbc.queryForList("select concat_ws(' ', " + String.join(", ", columns) + ") from instant_messaging "
				+ "where tenantId = ? and guuid = ? order by userId", String.class, tenantId, guuid);
	}
}
