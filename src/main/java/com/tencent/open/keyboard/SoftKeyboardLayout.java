/*
 * Detects whether a soft keyboard is showing each time this layout is measured, by comparing the
 * height offered to it with the screen height minus the top of the window's visible frame. It
 * reports the result to a single registered listener before normal measuring continues.
 */
package com.tencent.open.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

public class SoftKeyboardLayout extends RelativeLayout {

	private Rect windowRect = null;
	private boolean keyboardVisible = false;
	private KeyboardListener listener = null;
	private static final String CLASS_NAME = "com.tencent.open.b.a";

	public interface KeyboardListener {
		void onKeyboardShown(int keyboardHeight);

		void onKeyboardHidden();
	}

	public SoftKeyboardLayout(Context context) {
		super(context);

		// The rectangle is reused by every measure pass, so no new Rect is made per layout.
		if (windowRect == null) {
			windowRect = new Rect();
		}
	}

	public void setListener(KeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// a gap of more than 100px between the screen and the proposed
		// height is taken as a shown soft keyboard
		int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);

		// The layout must be built with an Activity as its context, or this cast throws.
		Activity activity = (Activity) getContext();

		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
		int statusBarHeight = windowRect.top;
		int screenHeight = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		// With a 1920px screen, a frame top of 60 and an offered height of 1000, the gap is 860
		// and counts as a keyboard; an offered height of 1850 gives 10 and counts as hidden.
		int diffHeight = screenHeight - statusBarHeight - proposedheight;

		// The listener is called on every measure pass, so it can get the same event many times in
		// a row; a zero offered height reports nothing.
		if (listener != null && proposedheight != 0) {
			if (diffHeight > 100) {
				// The value passed on is the visible frame height minus vertical padding, not the
				// gap computed above.
				listener.onKeyboardShown( Math.abs(windowRect.height())
						- getPaddingBottom() - getPaddingTop());

			} else {
				listener.onKeyboardHidden();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
}
