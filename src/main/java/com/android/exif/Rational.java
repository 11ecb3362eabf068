/*
 * An immutable pair of long numerator and denominator, kept exactly as given with no reduction or
 * sign normalisation.
 */
package com.android.exif;

public class Rational {
    private final long mNumerator;
    private final long mDenominator;

    public Rational(long numerator, long denominator) {
        mNumerator = numerator;
        mDenominator = denominator;
    }

    public Rational(Rational rational) {
        mNumerator = rational.mNumerator;
        mDenominator = rational.mDenominator;
    }

    public long getNumerator() {
        return mNumerator;
    }

    public long getDenominator() {
        return mDenominator;
    }

    /**
     * Divides as doubles, so a zero denominator gives Infinity or NaN instead of an exception; 1/4
     * gives 0.25.
     */
    public double toDouble() {
        return (double) mNumerator / mDenominator;
    }

    /**
     * Compares the raw fields, so 1/2 and 2/4 are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        boolean eq = false;
        if (obj instanceof Rational) {
            Rational data = (Rational) obj;
            eq = (mNumerator == data.mNumerator && mDenominator == data.mDenominator);
        }

        return eq;
    }

    /**
     * Formats as numerator/denominator, for example 3/10.
     */
    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
