package com.lorratec.model.core.annotation.markup;

import java.io.Serializable;

/**
 * What is drawn on the image for an annotation: its shape and its label.
 */
public class Markup implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Both parts start null and are set one by one, so either may be missing.
	 */
	private ShapeMarkup shapeMarkup;
	private TextMarkup textMarkup;

	public ShapeMarkup getShapeMarkup() {
		return shapeMarkup;
	}

	public void setShapeMarkup(ShapeMarkup shapeMarkup) {
		this.shapeMarkup = shapeMarkup;
	}

	public TextMarkup getTextMarkup() {
		return textMarkup;
	}

	public void setTextMarkup(TextMarkup textMarkup) {
		this.textMarkup = textMarkup;
	}
}
