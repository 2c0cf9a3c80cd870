/*
 * Stand-in for astuetz's ViewPagerExtensions ViewPagerTabButton: a tab showing an icon, marked by
 * a bar along its bottom edge while selected.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ViewPagerTabButton extends ImageButton {
	private final Paint bar = new Paint();

	public ViewPagerTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		bar.setColor(Color.rgb(0x33, 0xB5, 0xE5));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isSelected()) {
			float h = 4 * getResources().getDisplayMetrics().density;
			canvas.drawRect(0, getHeight() - h, getWidth(), getHeight(), bar);
		}
	}
}
