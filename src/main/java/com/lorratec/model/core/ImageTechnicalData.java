package com.lorratec.model.core;

import java.io.Serializable;

/**
 * What an annotation knows of an image besides its identity: whether it is the annotated image
 * (the one of the document the annotation was made on), its pixel spacing and the frame it is in
 * a multi-frame image.
 */
public class ImageTechnicalData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * SemanticAnnotation.retrieveAnnotatedImage takes the first image with this flag set.
	 */
	private boolean annotated;
	/**
	 * Spacings start at -1 until set. A measured spacing is positive, so a negative value means
	 * none is known.
	 */
	private double pixelSpacingX = -1;
	private double pixelSpacingY = -1;
	private String physicalUnitX;
	private String physicalUnitY;
	/**
	 * Stays -1 for an image that is not one frame of a multi-frame image.
	 */
	private int frameIndex = -1;

	public boolean isAnnotated() {
		return annotated;
	}

	public void setAnnotated(boolean annotated) {
		this.annotated = annotated;
	}

	public double getPixelSpacingX() {
		return pixelSpacingX;
	}

	public void setPixelSpacingX(double pixelSpacingX) {
		this.pixelSpacingX = pixelSpacingX;
	}

	public double getPixelSpacingY() {
		return pixelSpacingY;
	}

	public void setPixelSpacingY(double pixelSpacingY) {
		this.pixelSpacingY = pixelSpacingY;
	}

	public String getPhysicalUnitX() {
		return physicalUnitX;
	}

	public void setPhysicalUnitX(String physicalUnitX) {
		this.physicalUnitX = physicalUnitX;
	}

	public String getPhysicalUnitY() {
		return physicalUnitY;
	}

	public void setPhysicalUnitY(String physicalUnitY) {
		this.physicalUnitY = physicalUnitY;
	}

	/**
	 * @return the index of the frame in a multi-frame image, -1 otherwise
	 */
	public int getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}
}
