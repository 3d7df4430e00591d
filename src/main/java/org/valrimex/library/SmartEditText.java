/*
 * An EditText with only the constructor that layout inflation calls, adding no behaviour.
 */
package org.valrimex.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SmartEditText extends EditText {

	public SmartEditText(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
}
