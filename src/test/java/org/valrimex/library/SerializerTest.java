/*
 * Round-trips a map through Serializer's string form and a Bundle through its serialized form, and
 * checks that a null string gives back null.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializerTest {

	@Test
	public void objectAndBundleComeBackFromTheirStrings() {
		HashMap<String, Object> object = new HashMap<String, Object>();
		object.put("list", Arrays.asList(1, 2, 3));
		// HashMap equality compares contents, so the list must come back with the same items in
		// order.
		assertEquals(object, Serializer.setString(Serializer.getString(object)));

		Bundle bundle = new Bundle();
		bundle.putString("name", "value");
		bundle.putInt("count", 3);
		Bundle back = Serializer.deserializeBundle(Serializer.serializeBundle(bundle));
		assertEquals("value", back.getString("name"));
		assertEquals(3, back.getInt("count"));

		assertNull(Serializer.setString(null));
	}
}
