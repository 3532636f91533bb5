/*
 * Handles one IM request taken from a JSON message. The message's "context" holds the type, tenant
 * and sender, and its "payLoad" holds the data for that type. run hands the message to
 * handleRabbitMQMessages, which reads the context, sets logging fields and picks one handler by
 * msgType. Most handlers save or update chat state through DataManager with the shared dbSvc. Each
 * handler builds a fresh "payLoad" and a per-recipient "context" from getHeader, then publishes
 * each copy through sendMessageToUser to one exchange. Any exception is caught and logged, so a
 * bad message is dropped and the worker carries on.
 */
package com.syratec.im;

import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.rmq.RabbitMqService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles one IM request received from RabbitMQ, dispatching it by the "msgType" of its "context"
 * and forwarding the resulting "payLoad" to the affected users.
 */
public class WorkerThread implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerThread.class);

    /**
     * Recipient id that sendMessageToUser never publishes to. Database writes for this id still go
     * ahead in the handlers that save messages.
     */
    public static final String SYSTEM_USER_ID = "-1";
    /**
     * Sent as "eventId" in every outgoing header built by this class, next to the msgType of the
     * handled event.
     */
    public static final int IM_EVENTS = 10003;

    /**
     * The single request this worker processes. It is set once in the constructor and read only by
     * run.
     */
    private final JSONObject message;

    /**
     * Passed unchanged to every DataManager call, so all persistence for this request goes through
     * this one service.
     */
    private IDBAccessService dbSvc;


    /**
     * Maps the numeric "msgType" of the incoming context to a handler. The same number is written
     * back into outgoing headers by toInt.
     */
    enum MsgType {
        IM_SEND_MESSAGES(37000),
        IM_CHAT_TYPING(37001),
        IM_ADD_USER(37002),
        IM_REMOVE_USER(37003),
        IM_TERMINATE_CONV(37004),
        IM_MESSAGE_READ(37005),
        IM_HELP_REQUEST(37006),
        IM_TERMINATE_HELP_REQUEST(37007);

        private int num;

        private MsgType(int num) {
            this.num = num;
        }

        public int toInt() {
            return num;
        }

        /**
         * Returns null for any number outside 37000 to 37007, for example 37008. The caller relies
         * on that null to log and ignore unknown types.
         */
        public static MsgType getMsgType(int num) {
            switch (num) {
                case 37000:
                    return MsgType.IM_SEND_MESSAGES;
                case 37001:
                    return MsgType.IM_CHAT_TYPING;
                case 37002:
                    return MsgType.IM_ADD_USER;
                case 37003:
                    return MsgType.IM_REMOVE_USER;
                case 37004:
                    return MsgType.IM_TERMINATE_CONV;
                case 37005:
                    return MsgType.IM_MESSAGE_READ;
                case 37006:
                    return MsgType.IM_HELP_REQUEST;
                case 37007:
                    return MsgType.IM_TERMINATE_HELP_REQUEST;
                default:
                    return null;
            }
        }
    }

    /**
     * Takes one message and its service, so a new worker is needed for each request.
     */
    public WorkerThread(JSONObject message, IDBAccessService dbSvc
    ) {
        this.message = message;
        this.dbSvc = dbSvc;
    }


    /**
     * Logs start and end around handling and catches anything the handlers let through, so the
     * thread running this task does not die on a bad message.
     */
    @Override
    public void run() {
        LOGGER.debug("Started...");
        try {
            handleRequest(message);
        } catch (Exception e) {
            LOGGER.error("failed to handle {}", message, e);
        }
        LOGGER.debug("Ended...");
    }

    /**
     * A null request ends here without logging. A non-null request goes straight to the RabbitMQ
     * handler.
     */
    private void handleRequest(JSONObject request) {
        if (request == null) {
            return;
        }

        handleRabbitMQMessages(request);

    }

    /**
     * Reads msgType, tenantId and userId from "context" and passes tenantId and userId on to every
     * handler as the sender and tenant.
     */
    private void handleRabbitMQMessages(JSONObject message) {

        try {
            if (message == null) {
                return;
            }

            LOGGER.debug("message {}", message);

            // getJSONObject, getInt, getLong and getString throw if a key is absent, so a message
            // without a full context ends up in the outer catch and is only logged.
            JSONObject lvMessageContext = message.getJSONObject("context");

            int messageType = lvMessageContext.getInt("msgType");
            MsgType msgType = MsgType.getMsgType(messageType);
            // The logging fields are set before the null check, so an unknown type is logged with
            // a null action but with its tenant and user.
            LoggingContext.setLogContext(LoggingContext.Field.ACTION, msgType);
            Long tenantId = lvMessageContext.getLong("tenantId");
            LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, tenantId);
            String userId = lvMessageContext.getString("userId");
            LoggingContext.setLogContext(LoggingContext.Field.USER_ID, userId);
            LOGGER.debug("message type {}", msgType);
            // An unknown numeric type stops here, before the switch, so the switch's default
            // branch is reached only if a new enum value gets no case.
            if (msgType == null) {
                LOGGER.debug("Unknown Message type {}", messageType);
                return;
            }
            switch (msgType) {
                case IM_ADD_USER:
                    handleIMAddUserMessage(tenantId, userId, message);
                    break;
                case IM_REMOVE_USER:
                    handleIMRemoveUserMessage(tenantId, userId, message);
                    break;
                case IM_TERMINATE_CONV:
                    handleIMTerminateMessage(tenantId, userId, message);
                    break;
                case IM_MESSAGE_READ:
                    handleIMMsgReadMessage(tenantId, userId, message);
                    break;
                case IM_SEND_MESSAGES:
                    handleIMSendMessage(tenantId, userId, message);
                    break;
                case IM_CHAT_TYPING:
                    handleIMTypingMessage(tenantId, userId, message);
                    break;
                case IM_HELP_REQUEST:
                    handleHelpRequest(tenantId, userId, message);
                    break;
                case IM_TERMINATE_HELP_REQUEST:
                    handleTerminateHelpRequest(tenantId, userId, message);
                    break;
                default:
                    LOGGER.debug("Unknown Message type {}", messageType);

            }



        } catch (Exception e) {
            LOGGER.error("failed to process {}", message, e);
        }
    }

    /**
     * Stores one copy of the chat message for the sender and one for each other listed user. Each
     * copy gets its own generated id. The sender's copy is published to the sender first, then
     * each other copy to its owner.
     */
    private void handleIMSendMessage(Long tenantId, String userId, JSONObject message) {
        try {
            JSONObject jsonBody = message.getJSONObject("payLoad");
            JSONArray users = jsonBody.getJSONArray("users");
            String guuid = jsonBody.getString("guuid");
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, guuid);
            String messageBody = jsonBody.getString("message");
            String type = jsonBody.getString("type");
            // Only types "im" and "broadcast", in any case, reach other users. For any other type
            // only the sender's copy is saved and sent.
            boolean directUserType = type.equalsIgnoreCase("im") || type.equalsIgnoreCase("broadcast") ? true : false;
            String originatorId = "";
            // If "originatorId" is missing, the error is logged and the empty string is kept.
            // Sending still goes ahead with that empty value.
            try {
                originatorId = jsonBody.getString("originatorId");
            } catch (Exception e) {
                LOGGER.error("error with parsing message {}", message, e);
            }
            // Seconds since the epoch, unlike the millisecond "timeStamp" in the header. For
            // example, 12345678 ms becomes 12345. The same value is shared by the sender copy and
            // all recipient copies.
            Long messageDate = System.currentTimeMillis()/1000;
            JSONObject fullMessage = new JSONObject();
            JSONObject bodyOfSenderMessage = new JSONObject();
            String messageId = IdGenerator.generate();
            LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, messageId);
            bodyOfSenderMessage.put("id", messageId);
            bodyOfSenderMessage.put("users", users);
            bodyOfSenderMessage.put("guuid", guuid);
            bodyOfSenderMessage.put("message", messageBody);
            bodyOfSenderMessage.put("messageDate", messageDate);
            bodyOfSenderMessage.put("type", type);
            bodyOfSenderMessage.put("senderId", userId);
            bodyOfSenderMessage.put("originatorId", originatorId);
            // The sender's own copy is marked read. Recipient copies below are marked unread.
            bodyOfSenderMessage.put("messageRead", true);

//            save sender message
            DataManager.saveMessage(dbSvc, messageId, userId, tenantId, guuid, messageDate, true, userId, users.toString(), type, messageBody, originatorId);

            fullMessage.put("payLoad", bodyOfSenderMessage);
            // The header is addressed to the sender, since this first copy goes back to whoever
            // sent the message.
            fullMessage.put("context", getHeader(tenantId, IM_EVENTS, MsgType.IM_SEND_MESSAGES.toInt(), userId, "", false, 1));

            sendMessageToUser(tenantId, userId, fullMessage.toString());
            //now to all other users
            JSONObject body_message = new JSONObject();
            body_message.put("users", users);
            body_message.put("guuid", guuid);
            body_message.put("message", messageBody);
            body_message.put("messageDate", messageDate);
            body_message.put("type", type);
            body_message.put("senderId", userId);
            body_message.put("originatorId", originatorId);
            // This body omits "id". The id is put in per recipient inside the loop.
            body_message.put("messageRead", false);

            if (directUserType) {
                //get set of users to send message;
                Set<String> setOfUsers = new HashSet<>();
                // The HashSet removes duplicate ids from the users list. For example,
                // ["a","b","a"] becomes {a, b}.
                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        String userToSendMessage = users.getString(i);
                        setOfUsers.add(userToSendMessage);
                    }
                }

                // The sender is skipped with a case-insensitive compare. Duplicates are removed
                // case-sensitively, though, so "Bob" and "bob" would both stay in the set. If the
                // sender "a" lists ["a","b"], only "b" gets a saved and published copy.
                for (String currentUserId : setOfUsers) {
//                ignore sender. it already received the message
                    if(userId.equalsIgnoreCase(currentUserId)){
                        continue;
                    }
                    // Each recipient gets a new id. It is written into body_message and into the
                    // logging context before that recipient's row is saved.
                    messageId = IdGenerator.generate();
                    LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, messageId);
                    body_message.put("id", messageId);
                    DataManager.saveMessage(dbSvc, messageId, currentUserId, tenantId, guuid, messageDate, false, userId, users.toString(), type, messageBody, originatorId);
                    // fullMessage and body_message are reused for every recipient. That is correct
                    // only because toString() takes a snapshot before the next pass overwrites
                    // "id", "payLoad" and "context".
                    fullMessage.put("payLoad", body_message);
                    fullMessage.put("context", getHeader(tenantId, IM_EVENTS, MsgType.IM_SEND_MESSAGES.toInt(), currentUserId, "", false, 1));
                    sendMessageToUser(tenantId, currentUserId, fullMessage.toString());
                }
                LOGGER.debug("message was sent from {} to {} Successful", userId, users.toString());
            }
        } catch (Exception e) {
            LOGGER.error("error during sending message {}", message, e);
        }
    }

    /**
     * Reads only "guuid" from the payload and deletes the help request for that guuid, tenant and
     * sender. Nothing is published to any user.
     */
    private void handleTerminateHelpRequest(Long tenantId, String userId, JSONObject message) {

        try{
            JSONObject jsonBody = message.getJSONObject("payLoad");
            String guuid = jsonBody.getString("guuid");
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, guuid);

//            delete help request.
            DataManager.deleteHelpRequest(dbSvc, guuid, tenantId, userId);
        }catch (Exception e){
            LOGGER.error("error during terminating help request", e);
        }

    }

    /**
     * Marks one stored message as read by its id. It then tells the reader, and only the reader,
     * with a body that echoes users, id and guuid.
     */
    private void handleIMMsgReadMessage(Long tenantId, String userId, JSONObject message) {
//        store data in db
        try {
            JSONObject jsonBody = message.getJSONObject("payLoad");
            JSONArray users = jsonBody.getJSONArray("users");
            String guuid = jsonBody.getString("guuid");
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, guuid);
            String messageId = jsonBody.getString("id");
            LoggingContext.setLogContext(LoggingContext.Field.MSG_ID, messageId);

            // The database update comes first. If it throws, no notification is sent.
            DataManager.readMessage(dbSvc, tenantId, messageId);
            Long messageDate = System.currentTimeMillis()/1000;
            JSONObject fullMessage = new JSONObject();
            JSONObject bodyMessage = new JSONObject();
            bodyMessage.put("users", users);
            bodyMessage.put("id", messageId);
            bodyMessage.put("guuid", guuid);
            bodyMessage.put("messageDate", messageDate);
            bodyMessage.put("senderId", userId);


            fullMessage.put("payLoad", bodyMessage);
            fullMessage.put("context", getHeader(tenantId, IM_EVENTS, MsgType.IM_MESSAGE_READ.toInt(), userId, "", false, 1));

            // The context is addressed to userId, the sender of the read event. The other listed
            // users get nothing here.
            sendMessageToUser(tenantId, userId, fullMessage.toString());

        } catch (Exception e) {
            LOGGER.error("some error with message {}", message, e);
        }
    }

    /**
     * Forwards the incoming typing payload unchanged to every listed user, including the sender if
     * listed. Nothing is stored, and duplicates in the list are not removed.
     */
    private void handleIMTypingMessage(Long tenantId, String userId, JSONObject message) {

        try {
            JSONObject jsonBody = message.getJSONObject("payLoad");
            JSONArray users = jsonBody.getJSONArray("users");

            // getJSONArray throws on a missing key, so this check matters mainly for an empty
            // array. That case is logged and ignored.
            if (users == null || users.length() <= 0) {
                LOGGER.error("users is empty IGNORE message");
                return;
            }

            JSONObject full_message = new JSONObject();
            for (int i = 0; i < users.length(); i++) {
                String userToSendMessage = users.getString(i);

                // The original payload object is reused as is. Only the context changes per
                // recipient before each snapshot is taken.
                full_message.put("payLoad", jsonBody);
                full_message.put("context", getHeader(tenantId, IM_EVENTS, MsgType.IM_CHAT_TYPING.toInt(), userToSendMessage, "", false, 1));
                sendMessageToUser(tenantId, userToSendMessage, full_message.toString());

            }
            LOGGER.debug("sent typing FROM {} to {} Successful", userId, users.toString());
        } catch (Exception e) {
            LOGGER.error("some error with message {}", message, e);
        }
    }

    /**
     * Announces new members of a chat to the current users and the added users. Added users are
     * stored as agents unless the payload says this was already done.
     */
    private void handleIMAddUserMessage(Long tenantId, String userId, JSONObject message) {

        try {

            JSONObject jsonBody = message.getJSONObject("payLoad");
            JSONArray users = jsonBody.getJSONArray("users");
            JSONArray addedUsers = jsonBody.getJSONArray("added_users");
            String guuid = jsonBody.getString("guuid");
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, guuid);
            // A missing "persisted" counts as false, so by default every added user is written
            // through addAgent.
            boolean persisted = jsonBody.optBoolean("persisted", false);
            Long messageDate = System.currentTimeMillis()/1000;
            JSONObject fullMessage = new JSONObject();
            JSONObject bodyMessage = new JSONObject();
            bodyMessage.put("users", users);
            bodyMessage.put("added_users", addedUsers);

            bodyMessage.put("guuid", guuid);
            bodyMessage.put("messageDate", messageDate);
            bodyMessage.put("senderId", userId);

            //create map of users to send
            Map<String, String> mapOfUsers = new HashMap<>();
            // The map acts as a set. A user who appears in both "users" and "added_users" gets
            // exactly one notification.
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    String userToSendMessage = users.getString(i);
                    mapOfUsers.put(userToSendMessage, userToSendMessage);
                }
            }
//            add the new users and persist them unless already persisted
            if (addedUsers != null) {
                for (int i = 0; i < addedUsers.length(); i++) {
                    String userToSendMessage = addedUsers.getString(i);
                    mapOfUsers.put(userToSendMessage, userToSendMessage);
                    // addAgent gets the sender's id in both of its last two arguments. It runs
                    // before any notification, so a database failure here stops all sending.
                    if(!persisted){
                        DataManager.addAgent(dbSvc, userToSendMessage, tenantId, guuid, userId, userId);
                    }
                }
            }

            // Every recipient gets the same body. Only the header's userId changes per copy.
            fullMessage.put("payLoad", bodyMessage);
            for (String currentUserId : mapOfUsers.keySet()) {
                fullMessage.put("context", getHeader(tenantId, IM_EVENTS, MsgType.IM_ADD_USER.toInt(), currentUserId, "", false, 1));
                sendMessageToUser(tenantId, currentUserId, fullMessage.toString());
            }
        } catch (Exception e) {
            LOGGER.error("some error with message {}", message, e);
        }
    }

    /**
     * Tells the current and removed users that members left. Each removed user is taken out
     * through removeAgent without any persisted flag.
     */
    private void handleIMRemoveUserMessage(Long tenantId, String userId, JSONObject message) {

        try {

            JSONObject jsonBody = message.getJSONObject("payLoad");
            JSONArray users = jsonBody.getJSONArray("users");
            JSONArray removed_users = jsonBody.getJSONArray("removed_users");
            String guuid = jsonBody.getString("guuid");
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, guuid);
            Long messageDate = System.currentTimeMillis()/1000;
            JSONObject fullMessage = new JSONObject();
            JSONObject bodyMessage = new JSONObject();
            bodyMessage.put("users", users);
            bodyMessage.put("removed_users", removed_users);

            bodyMessage.put("guuid", guuid);
            bodyMessage.put("messageDate", messageDate);
            bodyMessage.put("senderId", userId);

            //create map of users to send
            Map<String, String> mapOfUsers = new HashMap<>();
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    String userToSendMessage = users.getString(i);
                    mapOfUsers.put(userToSendMessage, userToSendMessage);

                }
            }
//            add the removed users and remove them from the chat
            if (removed_users != null) {
                for (int i = 0; i < removed_users.length(); i++) {
                    String userToSendMessage = removed_users.getString(i);
                    mapOfUsers.put(userToSendMessage, userToSendMessage);
                    DataManager.removeAgent(dbSvc, userToSendMessage, tenantId, guuid, userId, userId);
                }
            }

            fullMessage.put("payLoad", bodyMessage);
            for (String currentUserId : mapOfUsers.keySet()) {
                fullMessage.put("context", getHeader(tenantId, IM_EVENTS, MsgType.IM_REMOVE_USER.toInt(), currentUserId, "", false, 1));
                sendMessageToUser(tenantId, currentUserId, fullMessage.toString());
            }
        } catch (Exception e) {
            LOGGER.error("some error with message {}", message, e);
        }
    }

    /**
     * Ends a conversation. Every listed user is told first, then the chat is closed in storage
     * with the sender as the acting user.
     */
    private void handleIMTerminateMessage(Long tenantId, String userId, JSONObject message) {
        try {
            JSONObject jsonBody = message.getJSONObject("payLoad");
            JSONArray users = jsonBody.getJSONArray("users");
            String guuid = jsonBody.getString("guuid");
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, guuid);
            Long messageDate = System.currentTimeMillis()/1000;
            JSONObject fullMessage = new JSONObject();
            JSONObject bodyMessage = new JSONObject();
            bodyMessage.put("users", users);

            bodyMessage.put("guuid", guuid);
            bodyMessage.put("messageDate", messageDate);
            bodyMessage.put("senderId", userId);

            //create map of users to send this message
            Map<String, String> mapOfUsers = new HashMap<>();
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    String userToSendMessage = users.getString(i);
                    mapOfUsers.put(userToSendMessage, userToSendMessage);
                }
            }

           fullMessage.put("payLoad", bodyMessage);
            for (String currentUserId : mapOfUsers.keySet()) {
                fullMessage.put("context", getHeader(tenantId, IM_EVENTS, MsgType.IM_TERMINATE_CONV.toInt(), currentUserId, "", false, 1));
                sendMessageToUser(tenantId, currentUserId, fullMessage.toString());
            }

            // This runs after all notifications. If endChat throws, users have already been told
            // the chat ended.
            DataManager.endChat(dbSvc, tenantId, guuid, userId, userId);


        } catch (Exception e) {
            LOGGER.error("some error with message {}", message, e);
        }

    }


    /**
     * Publishes one serialized message. The recipient is named inside the message's context, not
     * by routing, since every message goes to the same exchange. tenantId is not used here.
     */
    private void sendMessageToUser(Long tenantId, String userId, String message) {

        LOGGER.debug("Sending message {}", message);
        // Messages for the system user are dropped here, after any database work the caller has
        // already done.
        if (SYSTEM_USER_ID.equals(userId)) {
            LOGGER.debug("skipped message to SYSTEM user");
            return;
        }

        String exchange = "five9.IM_SERVER_USERS";

        try {
            // A publish failure is logged and swallowed. The caller keeps going with the next
            // recipient and has no way to know this one failed.
            RabbitMqService.sendMessageString(exchange, message);
            LOGGER.debug("SENT on [{}]", exchange);
        } catch (Exception ex) {
            LOGGER.error("Error sending message to exchange {}", exchange, ex);
        }

    }


    /**
     * Builds the "context" object for an outgoing copy. Handlers here always pass an empty
     * userName, broadcast false and eventReason 1.
     */
    private JSONObject getHeader(Long tenantId, int eventId, int messageType, String userId, String userName, boolean broadcast, int eventReason) {
        JSONObject header;
        try {

            header = new JSONObject();
            // tenantId is written as a string, while the incoming context's tenantId is read as a
            // long.
            header.put("tenantId", String.valueOf(tenantId));
            header.put("eventId", eventId);
            header.put("msgType", messageType);
            header.put("userId", userId);
            header.put("userName", userName);
            // Milliseconds, unlike the second-based date fields in the payloads.
            header.put("timeStamp", System.currentTimeMillis());
            header.put("eventReason", eventReason);
            header.put("correlationId", "");
            header.put("broadCast", broadcast);
            return header;
        } catch (Exception e) {
            LOGGER.error("error during getting header. eventId {} messageType {} userName {} broadcast{} eventReason {}", eventId, messageType, userName, broadcast, eventReason, e);
        }
        // Returns null only if building the object throws. fullMessage.put would then store a null
        // "context".
        return null;
    }

    /**
     * Creates a help request for a conversation. One message row is stored per unique listed user
     * with type HELP_REQUEST_MSG_TYPE and an empty body, and each of those users is notified.
     */
    private void handleHelpRequest(Long tenantId, String userId, JSONObject message){
        try {

            JSONObject fullMessage = new JSONObject();
            JSONObject bodyMessage = new JSONObject();

            JSONObject jsonBody = message.getJSONObject("payLoad");
            JSONArray usersJson = jsonBody.getJSONArray("users");
            String guuid = jsonBody.getString("guuid");
            LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, guuid);
            Long creationDate = System.currentTimeMillis()/1000;
           // The conversation's guuid serves as the message id. Each recipient's row is saved
           // under that same id.
           bodyMessage.put("id", guuid);
            bodyMessage.put("guuid", guuid);
            bodyMessage.put("senderId", userId);
            bodyMessage.put("originatorId", userId);
            bodyMessage.put("creationDate", creationDate);
            bodyMessage.put("type", DataManager.HELP_REQUEST_MSG_TYPE);
//            set parent message
            fullMessage.put("payLoad", bodyMessage);


//            create set of users to send help request;
            Set<String> users = parseUsers(usersJson);

            // The sender is not skipped here, so a sender who lists themselves also gets a stored
            // row and a notification, unless they are the system user.
            for(String currentUserId : users){

                // users here is a Set, so its toString gives Java's form such as "[a, b]", not the
                // JSON array text that handleIMSendMessage stores.
                DataManager.saveMessage(dbSvc, guuid, currentUserId, tenantId, guuid, creationDate, false, userId, users.toString(), DataManager.HELP_REQUEST_MSG_TYPE, "", userId);
                fullMessage.put("context", getHeader(tenantId, IM_EVENTS, MsgType.IM_HELP_REQUEST.toInt(), currentUserId, "", false, 1));
                sendMessageToUser(tenantId, currentUserId, fullMessage.toString());
            }

        }catch (Exception e){
            LOGGER.error("some error", e);
        }
    }

    /**
     * Turns a JSON array into a set of unique strings. A null array gives an empty set.
     */
    protected static Set<String> parseUsers(JSONArray users){
        Set<String> res = new HashSet<>();
        try{
            if (users != null) {
                for (int i = 0; i < users.length(); i++) {
                    String user = users.getString(i);
                    res.add(user);
                }
            }
        }catch (Exception e){
            // If reading an element fails, the entries read before it are kept and returned, so
            // the caller may get a partial set.
            LOGGER.error("some error", e);
        }
        return res;
    }

}
