/*
 * A text span that sets the same typeface for both measuring and drawing, so the text it covers is
 * laid out and painted with matching glyph widths.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the symbols that the default font lacks in the given typeface.
 */
class MSDictFontStyle extends MetricAffectingSpan {
	Typeface _typeface;

	MSDictFontStyle(Typeface typeface) {
		_typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(_typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(_typeface);
	}
}
