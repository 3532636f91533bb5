/*
 * Static helpers that write instant-messaging rows and conversation state to one table through
 * IDBAccessService, each building an ordered positional parameter list that must match the
 * placeholders of its SQL constant. saveMessage inserts messages and readMessage marks them read;
 * endChat inserts an end marker row; addAgent and removeAgent go through upsertAgent, which looks
 * up an existing add/remove row with readAgent and then inserts a new row or rewrites its type.
 * Every write goes through executeInsert or executeUpdate, which open a write connection per call
 * and log failures instead of throwing, so callers cannot tell whether a write happened.
 */
package com.syratec.im;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.performancelogger.PerformanceLogger;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PerformanceLogger
public class DataManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataManager.class);

	public static final String HELP_REQUEST_MSG_TYPE = "help_request";
	
	/**
	 * Column order here puts tenantId before userId; saveMessage builds its parameters in exactly
	 * this order.
	 */
	private static final String SAVE_MESSAGE = "insert into instant_messaging "
			+ "(messageId, tenantId, userId, guuid, creationTime, "
			+ "messageRead, senderId, users, type, msgBody, originatorId) values "
			+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String READ_MESSAGE = "update instant_messaging "
			+ "set messageRead = ? where tenantId = ? and messageId = ?";

	/**
	 * Matches only rows of type add or remove for one user in one conversation, so message and end
	 * rows are never returned.
	 */
	private static final String READ_AGENT = "select messageId "
			+ "from instant_messaging "
			+ "where guuid = ? and tenantId = ? and userId = ? and (`type` ='add' or `type` = 'remove')";

	/**
	 * Same columns as SAVE_MESSAGE but ordered userId, guuid, tenantId, so every parameter list
	 * built for this insert must follow this order instead.
	 */
	private static final String INSERT_AGENT = "insert into instant_messaging "
			+ "(messageId, userId, guuid, tenantId, creationTime, "
			+ "messageRead, senderId, users, type, msgBody, originatorId) "
			+ "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String UPDATE_AGENT = "update instant_messaging "
			+ "set `type` = ? where messageId = ? and tenantId = ?";
	
	/**
	 * Deletes only rows whose type is help_request, matched on all four key columns.
	 */
	private static final String DELETE_HELP_REQUEST = "delete from instant_messaging "
			+ "where messageId = ? and guuid = ? and tenantId = ? and userId = ? and type = 'help_request'";

	public static void saveMessage(
			IDBAccessService dbSvc, String messageId, String userId, Long tenantId,
			String guuid, Long creationTime, boolean messageRead, String senderId,
			String users, String type, String messageBody, String originatorId) {
		// Truncate the message body if is too large
		String bodyFormatted;
		// A null body is stored as an empty string, and a body longer than 1024 characters keeps
		// only its first 1024: a 1500-character body is cut to characters 0..1023.
		if (messageBody == null) {
			bodyFormatted = "";
		} else if (messageBody.length() > 1024) {
			bodyFormatted = messageBody.substring(0, 1024);
		} else {
			bodyFormatted = messageBody;
		}

		// Order must match the placeholders of SAVE_MESSAGE; the read flag is stored as 1 or 0.
		List<Object> params = new LinkedList<Object>();
		params.add(messageId);
		params.add(tenantId);
		params.add(userId);
		params.add(guuid);
		params.add(creationTime);
		params.add(messageRead ? 1 : 0);
		params.add(senderId);
		params.add(users);
		params.add(type);
		params.add(bodyFormatted);
		params.add(originatorId);
		executeInsert(dbSvc, SAVE_MESSAGE, params);
	}

	/**
	 * Sets messageRead to 1 for the row with this tenant and message id; an id that matches
	 * nothing updates no row and nothing is reported.
	 */
	public static void readMessage(IDBAccessService dbSvc, Long tenantId, String messageId) {
		List<Object> params = new LinkedList<Object>();
		params.add(1);
		params.add(tenantId);
		params.add(messageId);
		executeUpdate(dbSvc, READ_MESSAGE, params);
	}

	/**
	 * Inserts an end row owned by the system user, with a generated id, unread flag 0, an empty
	 * users list and an empty body.
	 */
	public static void endChat(
			IDBAccessService dbSvc, Long tenantId, String guuid, String senderId, String originatorId) {
		List<Object> params = new LinkedList<Object>();
		final String messageId = IdGenerator.generate();
		final String userId = WorkerThread.SYSTEM_USER_ID;
		final Integer messageRead = 0;
		// Stored in whole seconds since the epoch, not milliseconds: 1234567 ms becomes 1234.
		final Long creationTime = System.currentTimeMillis() / 1000L;
		final String users = "[]";
		final String type = "end";
		final String msgBody = "";

		params.add(messageId);
		params.add(userId);
		params.add(guuid);
		params.add(tenantId);
		params.add(creationTime);
		params.add(messageRead);
		params.add(senderId);
		params.add(users);
		params.add(type);
		params.add(msgBody);
		params.add(originatorId);

		executeInsert(dbSvc, INSERT_AGENT, params);
		LOGGER.info("Inserted end conversation state in DB with tenantId [{}], guuid [{}].",
						tenantId, guuid);
	}

	/**
	 * Marks the user as joined: the user's add/remove row for this conversation is created or
	 * switched to add.
	 */
	public static void addAgent(
			IDBAccessService dbSvc, String userId, Long tenantId, String guuid, String senderId, String originatorId) {
		upsertAgent(dbSvc, userId, tenantId, guuid, senderId, originatorId, "add");
	}

	/**
	 * Counterpart of addAgent that creates the same row or switches it to remove.
	 */
	public static void removeAgent(
			IDBAccessService dbSvc, String userId, Long tenantId, String guuid, String senderId, String originatorId) {
		upsertAgent(dbSvc, userId, tenantId, guuid, senderId, originatorId, "remove");
	}
	
	public static void deleteHelpRequest(IDBAccessService dbSvc, String guuid, Long tenantId, String userId) {
		List<Object> params = new LinkedList<Object>();
		params.add(guuid);
		params.add(guuid);
		params.add(tenantId);
		params.add(userId);
		
		executeUpdate(dbSvc, DELETE_HELP_REQUEST, params);
		LOGGER.info("Delete help request with with guuid [{}] tenantId [{}] userId [{}]", guuid, tenantId, userId);
	}

	/**
	 * Reuses the messageId found by readAgent, so repeated add/remove calls change one row's type
	 * instead of adding rows. Only a SQLException from that lookup is caught here, since the write
	 * helpers log their own failures.
	 */
	private static void upsertAgent(
			IDBAccessService dbSvc, String userId, Long tenantId, String guuid, String senderId, String originatorId, String type) {
		List<Object> params = new LinkedList<Object>();
		try {
			String messageId = readAgent(dbSvc, userId, tenantId, guuid);
			// No row yet: insert one with a fresh id, unread flag 0, empty users list and empty
			// body, with parameters in INSERT_AGENT order.
			if (messageId == null) {
				messageId = IdGenerator.generate();
				final Integer messageRead = 0;
				final Long creationTime = System.currentTimeMillis() / 1000L;
				final String users = "[]";
				final String msgBody = "";

				params.add(messageId);
				params.add(userId);
				params.add(guuid);
				params.add(tenantId);
				params.add(creationTime);
				params.add(messageRead);
				params.add(senderId);
				params.add(users);
				params.add(type);
				params.add(msgBody);
				params.add(originatorId);

				executeInsert(dbSvc, INSERT_AGENT, params);
				LOGGER.info(
						"Inserted agent conversation state in DB with tenantId [{}], userId [{}], type [{}]",
						tenantId, userId, type);
			} else {
				// Existing row: only its type changes, while creationTime, senderId and
				// originatorId keep the values from the first insert.
				params.add(type);
				params.add(messageId);
				params.add(tenantId);

				executeUpdate(dbSvc, UPDATE_AGENT, params);
				LOGGER.info(
						"Updated agent conversation state in DB with tenantId [{}], userId [{}], type [{}]",
						tenantId, userId, type);
			}

		} catch (SQLException e) {
			// A failed lookup is only logged, and neither the insert nor the update runs.
			LOGGER.error("EXCEPTION tenantId [{}], userId [{}], type [{}]",
					tenantId, userId, type, e);
		}

	}

	/**
	 * Returns the messageId of the first matching add/remove row, or null when none exists; the
	 * query has no ordering, so if several rows match, the database decides which comes first.
	 */
	private static String readAgent(
			IDBAccessService dbSvc, String userId, Long tenantId, String guuid) throws SQLException {
		LOGGER.debug("tenantId [{}]", tenantId);

		// Opens a read connection; try-with-resources closes the DAO once the result handler has
		// returned.
		try (F9JdbcDao dao = dbSvc.getSccMainDao(-1, DBConnType.READ_CONN)) {
			
			return dao.query(READ_AGENT, new Object[] { guuid, tenantId, userId }, 
					rs -> {
						if (rs.next()) {
							return rs.getString("messageId");
						}
						
						return null;
					});
			
		}
	}

	/**
	 * Returns the affected row count, or 0 when the query or params is null or the update throws;
	 * errors are logged with the parameters joined by commas and are never rethrown.
	 */
	private static int executeUpdate(IDBAccessService dbSvc, String query, List<Object> params) {
		LOGGER.debug("DataManager::executeUpdate");
		int result = 0;

		if (query == null || params == null) {
			LOGGER.error("EXCEPTION Missing query or parameters! query [{}] params [{}]",
					query, params != null ? params.stream().map(Object::toString).collect(Collectors.joining(",")) : null);
			return result;
		}

		try (F9JdbcDao dao = dbSvc.getSccMainDao(-1, DBConnType.WRITE_CONN)){
			
			result = dao.update(query, params.toArray());
			LOGGER.debug("UPDATE SUCCESSFUL [{}]", result);	
		} catch (Exception e) {
			LOGGER.error("EXCEPTION query [{}] params [{}]",
					query, params.stream().map(Object::toString).collect(Collectors.joining(",")), e);
		}
		
		return result;
	}
	
	/**
	 * Same guard and error handling as executeUpdate but with no result, so a failed insert shows
	 * up only in the log.
	 */
	private static void executeInsert(IDBAccessService dbSvc, String query, List<Object> params) {
		LOGGER.debug("DataManager::executeInsert");

		if (query == null || params == null) {
			LOGGER.error("EXCEPTION Missing query or parameters! query [{}] params [{}]",
					query, params != null ? params.stream().map(Object::toString).collect(Collectors.joining(",")) : null);
			return;
		}

		try (F9JdbcDao dao = dbSvc.getSccMainDao(-1, DBConnType.WRITE_CONN)){
			
			dao.insert(query, params.toArray());
			LOGGER.debug("INSERT SUCCESSFUL");	
		} catch (Exception e) {
			LOGGER.error("EXCEPTION query [{}] params [{}]",
					query, params.stream().map(Object::toString).collect(Collectors.joining(",")), e);
		}
	}

}
