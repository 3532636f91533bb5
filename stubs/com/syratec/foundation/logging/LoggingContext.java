/*
 * Stand-in for the company's foundation library, which no registry serves.
 * Puts the fields of the request being handled into SLF4J's MDC.
 */
package com.syratec.foundation.logging;

import org.slf4j.MDC;

public class LoggingContext {

	public enum Field {
		ACTION, TENANT_ID, USER_ID, INTERACTION_ID, MSG_ID
	}

	public static void setLogContext(Field field, Object value) {
		MDC.put(field.name(), String.valueOf(value));
	}
}
