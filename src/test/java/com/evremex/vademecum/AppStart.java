/*
 * Walks the app from StartActivity through at most five further activities, each launched from the
 * intent the previous screen started, and stops early once a screen starts none. For every screen
 * it lays the window out at 480x800, prints the text of its visible non-empty text views under the
 * activity's class name and title, and writes a PNG of the same size.
 */
package com.evremex.vademecum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not part of the test run: starts the app at StartActivity as a
 * phone would, lets its update task finish, follows each activity that gets started, and prints
 * each screen's visible text with a screenshot under target/screens/.
 */
@RunWith(VademecumRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		new File("target/screens").mkdirs();
		Activity a = Robolectric.buildActivity(StartActivity.class).setup().visible().get();
		show(a);
		TestSupport.settle();
		// Five extra hops at most, so an endless chain of activities still ends after six screens.
		for (int i = 0; i < 5; i++) {
			Intent next = TestSupport.nextStarted(a);
			if (next == null)
				break;
			a = TestSupport.launch(next).visible().get();
			TestSupport.settle();
			show(a);
		}
	}

	private static void show(Activity a) throws Exception {
		String name = a.getClass().getSimpleName();
		StringBuilder text = new StringBuilder();
		View decor = a.getWindow().getDecorView();
		// Exact measure and layout at the bitmap's own size give every view a size before text
		// collection and drawing; the drawing then fills the bitmap.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		collect(decor, text);
		System.out.println("== " + name + " (" + a.getTitle() + ")\n" + text);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		// Named by simple class name only, so a screen of a class already shown overwrites the
		// earlier PNG.
		FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void collect(View v, StringBuilder text) {
		// A view that is INVISIBLE or GONE is skipped with its whole subtree, because its children
		// are never visited.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			text.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), text);
	}
}
