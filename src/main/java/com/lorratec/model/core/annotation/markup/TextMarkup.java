package com.lorratec.model.core.annotation.markup;

import java.io.Serializable;

import com.lorratec.model.core.Point;

/**
 * The text of an annotation markup (its label) and where it is shown.
 */
public class TextMarkup implements Serializable {
	private static final long serialVersionUID = 1L;

	private String text;
	/**
	 * Where the label is shown, in the frame given by the point's type.
	 */
	private Point point;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}
}
