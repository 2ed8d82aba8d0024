/*
 * Checks that Charsets.toCharset maps null to the JVM default charset and returns any given
 * charset unchanged.
 */
package com.di3654.commons.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CharsetsTest {

	@Test
	void nullGivesDefaultAndOtherCharsetsStay() {
		assertEquals(Charset.defaultCharset(), Charsets.toCharset(null));
		assertEquals(StandardCharsets.UTF_16BE, Charsets.toCharset(StandardCharsets.UTF_16BE));
	}
}
