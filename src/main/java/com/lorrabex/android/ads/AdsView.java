/*
 * An empty FrameLayout subclass whose one-argument constructor delegates with null attributes.
 */
package com.lorrabex.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdsView extends FrameLayout {

	public AdsView(Context context) {
		this(context, null);
	}

	public AdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
	}	
}
