/*
 * Checks that IndexHashMap keeps insertion order, that a put at an index shifts later entries
 * back, and that it finds values by position and positions by value.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class IndexHashMapTest {

	@Test
	public void putAtIndexMovesLaterEntriesAfterIt() {
		IndexHashMap<String, String> map = new IndexHashMap<String, String>();
		map.put("a", "A");
		map.put("b", "B");
		map.put("c", "C");

		map.put(1, "x", "X");

		assertEquals(Arrays.asList("a", "x", "b", "c"), new ArrayList<String>(map.keySet()));
		assertEquals(1, map.indexOf("X"));
		assertEquals("X", map.get(1));
		assertEquals(-1, map.indexOf("Y"));
		// Index 4 is past the last of the four entries.
		assertNull(map.get(4));
	}
}
