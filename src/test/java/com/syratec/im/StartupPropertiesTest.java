/*
 * Checks that StartupProperties keeps the pool size between 1 and 50: 0 becomes 1, 51 becomes 50,
 * and 7 is kept.
 */
package com.syratec.im;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartupPropertiesTest {

	@Test
	void poolSizeIsKeptBetween1And50() {
		StartupProperties properties = new StartupProperties();
		properties.setPoolSize(0);
		assertEquals(1, properties.getPoolSize());
		properties.setPoolSize(51);
		assertEquals(50, properties.getPoolSize());
		properties.setPoolSize(7);
		assertEquals(7, properties.getPoolSize());
	}
}
