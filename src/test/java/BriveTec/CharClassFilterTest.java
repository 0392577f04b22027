/*
 * Checks CharClassFilter on sample inputs: kept characters pass through, others become '_' or are
 * dropped as the examples show, and a {n} or {min,max} suffix cuts the output length.
 */
package BriveTec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** CharClassFilter's classes, substitution and size limit. */
class CharClassFilterTest {
	@Test
	void filtersWholeInputWithoutASize() throws Exception {
		assertEquals("abc_d", new CharClassFilter("[a-z_]").filter("abc-d"));
		assertEquals("abcd", new CharClassFilter("[a-z]").filter("ab1cd"));
	}

	@Test
	void exclusionsWinAndMaxCuts() throws Exception {
		// The digits are excluded and become '_', and the {1,3} suffix cuts "a__45" to three
		// characters.
		assertEquals("a__", new CharClassFilter("[^0-9]{1,3}").filter("a12345"));
		assertEquals("ab", new CharClassFilter("[a-z]{2}").filter("abcdef"));
	}
}
