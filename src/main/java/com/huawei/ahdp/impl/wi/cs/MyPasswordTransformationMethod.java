/*
 * Masks displayed text by wrapping the source in a sequence that reports the source's length but
 * returns a bullet for every index, e.g. "abc" shows as three bullets.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class MyPasswordTransformationMethod extends PasswordTransformationMethod {
	public class PasswordCharSequence implements CharSequence {
		public final char charAt(int index) {
			return '\u2022';
		}

		public final int length() {
			return text.length();
		}

		public final CharSequence subSequence(int start, int end) {
			// Returns the requested range, still masked as bullets.
			PasswordCharSequence sub = new PasswordCharSequence();
			sub.text = text.subSequence(start, end);
			return sub;
		}

		public CharSequence text;
	}

	@Override
	public final CharSequence getTransformation(CharSequence source, View view) {
		PasswordCharSequence passwordCharSequence = new PasswordCharSequence();
		// The source is wrapped rather than copied, so later edits to it change the masked length.
		passwordCharSequence.text = source;
		return passwordCharSequence;
	}
}
