/*
 * Stand-in for the company's foundation library, which no registry serves.
 */
package com.syratec.db.util;

public enum DBConnType {
	READ_CONN, WRITE_CONN
}
