/*
 * Pins Validator's string helpers: the blank check trims, isNull matches only the trimmed
 * lower-case word null, and stringToInt gives Integer.MIN_VALUE for null input or for text with a
 * leading space.
 */
package com.dorvero.bigbrother.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest {

	@Test
	public void blankNullAndNumbers() {
		assertTrue(Validator.isBlankOrNull(null));
		assertTrue(Validator.isBlankOrNull("  "));
		assertFalse(Validator.isBlankOrNull(" a "));
		assertTrue(Validator.isNull(" null "));
		assertFalse(Validator.isNull("NULL"));
		assertTrue(Validator.isNotNull("x"));
		assertEquals(42, Validator.stringToInt("42"));
		assertEquals(Integer.MIN_VALUE, Validator.stringToInt(" 5"));
		assertEquals(Integer.MIN_VALUE, Validator.stringToInt(null));
	}
}
