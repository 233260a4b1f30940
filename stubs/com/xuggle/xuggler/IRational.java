// Stand-in for Xuggler (com.xuggle.xuggler.IRational): the work is handed to FFmpeg from Maven Central (org.bytedeco ffmpeg).
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avutil;

/**
 * A fraction, such as a frame rate (25/1) or a time base (1/1000000), kept reduced.
 */
public class IRational {

	private final int numerator;
	private final int denominator;

	private IRational(long numerator, long denominator) {
		int[] num = new int[1];
		int[] den = new int[1];
		// av_reduce only works on positive denominators; a zero denominator is kept as it is.
		if (denominator != 0 && avutil.av_reduce(num, den, numerator, denominator, Integer.MAX_VALUE) >= 0 && den[0] != 0) {
			this.numerator = num[0];
			this.denominator = den[0];
		} else {
			this.numerator = (int) numerator;
			this.denominator = (int) denominator;
		}
	}

	/**
	 * Makes the fraction numerator/denominator.
	 */
	public static IRational make(int numerator, int denominator) {
		return new IRational(numerator, denominator);
	}

	/**
	 * Makes the fraction nearest to a decimal value, e.g. 29.97 gives 2997/100.
	 */
	public static IRational make(double value) {
		AVRational q = avutil.av_d2q(value, 1000000);
		return new IRational(q.num(), q.den());
	}

	static IRational make(AVRational q) {
		return new IRational(q.num(), q.den());
	}

	AVRational toAVRational() {
		return avutil.av_make_q(numerator, denominator);
	}

	public int getNumerator() {
		return numerator;
	}

	public int getDenominator() {
		return denominator;
	}

	/**
	 * The value as a double; 0 when the denominator is 0.
	 */
	public double getDouble() {
		return denominator == 0 ? 0 : (double) numerator / denominator;
	}

	/**
	 * Same as {@link #getDouble()}.
	 */
	public double getValue() {
		return getDouble();
	}

	/**
	 * This fraction divided by another one.
	 */
	public IRational divide(IRational other) {
		return new IRational((long) numerator * other.denominator, (long) denominator * other.numerator);
	}

	@Override
	public String toString() {
		return numerator + "/" + denominator;
	}
}
