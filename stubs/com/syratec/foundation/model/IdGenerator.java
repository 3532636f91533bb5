/*
 * Stand-in for the company's foundation library, which no registry serves.
 */
package com.syratec.foundation.model;

import java.util.UUID;

public class IdGenerator {

	public static String generate() {
		return UUID.randomUUID().toString();
	}
}
