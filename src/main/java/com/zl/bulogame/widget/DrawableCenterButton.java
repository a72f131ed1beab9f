/*
 * Draws a button's left compound drawable and its text as one block centred across the button's
 * width.
 */
package com.zl.bulogame.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 *	:a button which centers its left icon together with the text
 *
 */
public class DrawableCenterButton extends Button {

	public DrawableCenterButton(Context context) {
		super(context);
	}

	public DrawableCenterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawableCenterButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		//center the text and drawables		
		Drawable[] drawables = getCompoundDrawables();
		if (drawables !=null) {
			// Only a left drawable triggers the shift; a button with no left drawable draws
			// exactly as a normal Button.
			Drawable drawableLeft = drawables[0];
			if (drawableLeft !=null) {
				String buttonText = getText().toString();
				float textWidth = getPaint().measureText(buttonText);
				int drawablePadding = getCompoundDrawablePadding();
				int drawableWidth =0;
				drawableWidth = drawableLeft.getIntrinsicWidth();
				float bodyWidth = textWidth+drawableWidth+drawablePadding;
				// Shifts the whole canvas before the normal drawing; for example, a 200px button
				// with 80px of text, a 24px icon and 8px padding has a body of 112px and is moved
				// right by 44px.
				canvas.translate((getWidth()-bodyWidth)/2, 0);
			}
		}
        super.onDraw(canvas);
	}
	
}
