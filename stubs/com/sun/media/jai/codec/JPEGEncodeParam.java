// Stand-in for Java Advanced Imaging (JAI) codec, com.sun.media.jai.codec.JPEGEncodeParam: the
// settings of the JPEG encoder.
package com.sun.media.jai.codec;

/**
 * JPEG compression quality, from 0 (smallest) to 1 (best); 0.75 by default.
 */
public class JPEGEncodeParam {

	private float quality = 0.75f;

	public JPEGEncodeParam() {
	}

	public void setQuality(float quality) {
		if (quality < 0f || quality > 1f) {
			throw new IllegalArgumentException("JPEG quality must lie between 0 and 1: " + quality);
		}
		this.quality = quality;
	}

	public float getQuality() {
		return quality;
	}
}
