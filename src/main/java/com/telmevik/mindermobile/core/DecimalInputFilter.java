/*
 * Limits a field to a decimal with capped total and fractional digit counts, optionally forbidding
 * a minus sign, by rebuilding the text an edit would produce and vetoing the edit on the first
 * broken rule.
 */
package com.telmevik.mindermobile.core;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {

    private int mPrecision;
    private int mScale;
    private boolean mPositiveOnly;

    public DecimalInputFilter(int precision, int scale, boolean positiveOnly) {
        mPrecision = precision;
        mScale = scale;
        mPositiveOnly = positiveOnly;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String s1 = dest.subSequence(0, dstart).toString();
        String s2 = source.subSequence(start, end).toString();
        String s3 = dest.subSequence(dend, dest.length()).toString();
        // The candidate is the kept text before the edit, the new text and the kept text after it;
        // typing "5" at the end of "1.2" gives "1.25".
        String s = s1 + s2 + s3;

        boolean hasMinus = false;
        boolean hasPoint = false;
        int wholePartDigits = 0;
        int decimalPartDigits = 0;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            boolean isDigit = Character.isDigit(c);

            switch (c) {
                case '-':
                    if (mPositiveOnly) return "";
                    if (hasMinus || i > 0) return "";
                    hasMinus = true;
                    break;
                case '.':
                    if (mScale == 0) return "";
                    if (hasPoint) return "";
                    hasPoint = true;
                    break;
                default:
                    if (!isDigit) return "";
                    if (hasPoint) decimalPartDigits++;
                    else wholePartDigits++;
                    // With precision 5 and scale 2, "123.45" passes, "123.456" fails on scale and
                    // "1234.56" fails on precision (4 + 2 > 5).
                    if (decimalPartDigits > mScale) return "";
                    if (decimalPartDigits + wholePartDigits > mPrecision) return "";
            }
        }
        // Null keeps the edit as typed; the empty strings above replace the inserted text with
        // nothing.
        return null;
    }

}
