/*
 * LinearLayout base for list items; getSwissTool returns null here, and setEnabled only delegates
 * upward.
 */
package com.elremex.android.android_army_knife;

import android.content.Context;
import android.widget.LinearLayout;

public class IconTextItem extends LinearLayout {

	protected IconTextItem(Context context) {
		super(context);
	}

	public SwissToolItem getSwissTool() {
		return null;
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
	}
	
}
