/*
 * Text view that applies the asset font fonts/wonderland.ttf whenever it is inflated from XML; the
 * one-argument constructor keeps the default font unless setCustomFont is called.
 */
package com.dorrivex.AudioFairyTalesRUS;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewPlus extends AppCompatTextView {
	
	public TextViewPlus(Context context) {
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		// The styled attributes are obtained and recycled without being read, so XML attributes
		// don't change the font.
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		setCustomFont(ctx);
		a.recycle();
	}

	public void setCustomFont(Context ctx) {
		Typeface tf;
		try {
			tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/wonderland.ttf");
		} catch (Exception e) {
			return;
		}
		setTypeface(tf);
	}
}
