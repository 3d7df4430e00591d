/*
 * Checks that the default SharedPreferences file counts as existing only after a commit, that the
 * file holds the committed value, and that logSettings logs the label, a space and the file's text
 * under the class name as tag.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceWrapperTest {

	@Test
	public void committedDefaultPreferencesAreFoundAndLogged() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(PreferenceWrapper.defaultSharedPreferencesExist(context));

		// commit writes to disk before returning, so the file is there for the checks that follow.
		PreferenceWrapper.getDefaultSharedPreferences(context).edit().putString("key", "stored value").commit();

		assertTrue(PreferenceWrapper.defaultSharedPreferencesExist(context));
		String text = StringClass.fileToString(PreferenceWrapper.getSharedPreferencesFileName(context,
				PreferenceWrapper.getDefaultSharedPreferencesFileName(context)));
		assertTrue(text.contains("stored value"));

		PreferenceWrapper.logSettings(context, "label");
		assertEquals("label " + text, ShadowLog.getLogsForTag(PreferenceWrapper.class.getName()).get(0).msg);
	}
}
