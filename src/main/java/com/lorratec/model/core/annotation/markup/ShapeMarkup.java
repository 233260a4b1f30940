/*
 * Mutable holder of the geometric shape, the ordered point list that Markup pairs with the text
 * label.
 */
package com.lorratec.model.core.annotation.markup;

import java.io.Serializable;

/**
 * The graphic part of an annotation markup.
 */
public class ShapeMarkup implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * May be null; nothing here creates one.
	 */
	private GeometricShape geometricShape;

	public GeometricShape getGeometricShape() {
		return geometricShape;
	}

	public void setGeometricShape(GeometricShape geometricShape) {
		this.geometricShape = geometricShape;
	}
}
