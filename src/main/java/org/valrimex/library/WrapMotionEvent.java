/*
 * Holds a MotionEvent and forwards the pointer count, the action and the coordinates of each
 * pointer to it.
 */
package org.valrimex.library;

import android.view.MotionEvent;

public class WrapMotionEvent {

	private final MotionEvent event;

	private WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}

	/**
	 * The raw action, with the pointer index bits still in it.
	 */
	public int getAction() {
		return event.getAction();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
