/*
 * Checks that RegExUtils.replaceAll substitutes group references, and that a null replacement
 * leaves the text unchanged.
 */
package com.di3654.commons.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RegExUtilsTest {

	@Test
	void replacesWithGroups() {
		assertEquals("b-a, d-c", RegExUtils.replaceAll("a=b, c=d", "(\\w)=(\\w)", "$2-$1"));
	}

	@Test
	void nullArgumentLeavesTextUnchanged() {
		assertEquals("a=b", RegExUtils.replaceAll("a=b", "=", null));
	}
}
