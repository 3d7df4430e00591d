/*
 * An editable text view that can rule a horizontal line under each text line and lets two-finger
 * pinches change the font size. Lines are on when the line_color attribute is non-zero or after
 * setLinesEnabled(true), and onDraw paints them before the text.
 */
package org.valrimex.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class LinedEditText extends SmartEditText {  

	private boolean line_enabled;

	private Rect bounds=new Rect();
	private Paint linePaint=new Paint();
	float mDensity;
	float mFontSize;
	int mBaseDist;

	static final float STEP = 50;
	
	public LinedEditText(Context ctx, AttributeSet attrs) {  
		super(ctx, attrs);
		int line_color = 0;
		if (attrs != null)
		{
			TypedArray a=ctx.obtainStyledAttributes(attrs, R.styleable.LinedEditText); 
			line_color = a.getColor(R.styleable.LinedEditText_line_color, 0);
			a.recycle();
		}

		linePaint.setColor(line_color);  
		linePaint.setStyle(Paint.Style.STROKE);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mDensity = metrics.scaledDensity;

		line_enabled = line_color != 0;

		// pinch with two fingers to change the font size
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WrapMotionEvent ev = WrapMotionEvent.wrap(event);

				// When the second finger goes down, the finger distance and the text size in sp
				// are stored; later two-finger events scale from these values. Returning false
				// leaves the event to the view's normal handling.
				if (ev.getPointerCount() == 2)
				{
					if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
					{
						mBaseDist = getDistance(ev);
						mFontSize = getTextSize() / mDensity;
					}

					else
					{
						// Every 50 px of extra distance adds 1 sp, clamped to 6..40 sp: starting
						// at 14 sp, spreading the fingers 100 px further gives 16 sp.
						float delta_ratio = (getDistance(ev) - mBaseDist) / STEP;
						float size = Math.min(40,Math.max(6, mFontSize + delta_ratio));

						setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
					}
				}
				
				return false;
			}
		});
	}  

	public void setLinesEnabled (boolean line_enabled)
	{
		this.line_enabled = line_enabled;
	}
	
	/** Determine the distance between the first two fingers */
	private int getDistance(WrapMotionEvent event) {
		int dx = (int) (event.getX(0) - event.getX(1));
		int dy = (int) (event.getY(0) - event.getY(1));
		return (int) Math.sqrt(dx * dx + dy * dy);
	}


	@Override   
	protected void onDraw(Canvas canvas) {  

		if (line_enabled)
		{
			// getLineBounds returns the first line's baseline, so each rule sits 1 px below a
			// baseline, one line height apart. At least enough rules to fill the view height are
			// drawn, e.g. 12 for 600 px at 50 px per line, even for a short or empty text.
			final int top = getLineBounds(0, bounds);
			final int lineHeight = getLineHeight();

			int cnt = Math.max(getLineCount(), getHeight() / lineHeight);  

			for (int i=0; i< cnt; i++) {  
				canvas.drawLine(bounds.left, 1 + top + i * lineHeight, bounds.right, 1 + top + i * lineHeight , linePaint);  
			}
		}
		
		super.onDraw(canvas);
	}
}
