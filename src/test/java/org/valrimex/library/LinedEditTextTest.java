/*
 * Tests LinedEditText under Robolectric. lineColours lays out a view and draws it onto a Canvas
 * that records the paint colour of each drawLine. pinch dispatches a two-pointer touch event whose
 * second pointer sits distance pixels along x from the first pointer at the origin.
 */
package org.valrimex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinedEditTextTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private List<Integer> lineColours(AttributeSet attrs) {
		LinedEditText edit = new LinedEditText(activity, attrs);
		// Gives the view a 200 by 200 size before it draws.
		edit.layout(0, 0, 200, 200);
		final List<Integer> colours = new ArrayList<Integer>();
		// Only drawLine is overridden, so each line drawn adds its paint colour and all other
		// drawing goes to the real Canvas.
		edit.onDraw(new Canvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				colours.add(paint.getColor());
			}
		});
		return colours;
	}

	@Test
	public void linesAreDrawnInTheLineColourOnly() {
		// line_color set to red must make every line red.
		List<Integer> colours = lineColours(Robolectric.buildAttributeSet().addAttribute(R.attr.line_color, "#ff0000").build());
		assertFalse(colours.isEmpty());
		for (int colour : colours)
			assertEquals(Color.RED, colour);

		// Without attributes no line may be drawn.
		assertTrue(lineColours(null).isEmpty());
	}

	private static void pinch(LinedEditText edit, int action, float distance) {
		PointerProperties[] properties = { new PointerProperties(), new PointerProperties() };
		properties[1].id = 1;
		PointerCoords[] coords = { new PointerCoords(), new PointerCoords() };
		coords[1].x = distance;
		// Two pointers, with times, meta state, buttons, device, edge flags, source and flags all
		// 0 and both precisions 1.
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void spreadGrowsTextSizeWithin6To40Sp() {
		LinedEditText edit = new LinedEditText(activity, null);
		// Sizes are compared in sp, the pixel size divided by scaledDensity.
		float density = activity.getResources().getDisplayMetrics().scaledDensity;
		float size = edit.getTextSize() / density;

		// The second pointer going down at index 1 starts the pinch at a spread of 1000 px.
		pinch(edit, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1000);
		// Spreading from 1000 to 1100 px must add exactly 2 sp.
		pinch(edit, MotionEvent.ACTION_MOVE, 1100);
		assertEquals(size + 2, edit.getTextSize() / density, 0.01);
		// A wide spread stops at 40 sp, and closing to 0 px stops at 6 sp.
		pinch(edit, MotionEvent.ACTION_MOVE, 5000);
		assertEquals(40, edit.getTextSize() / density, 0.01);
		pinch(edit, MotionEvent.ACTION_MOVE, 0);
		assertEquals(6, edit.getTextSize() / density, 0.01);
	}
}
