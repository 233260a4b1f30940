/*
 * Computes the outer shape minus the inner one; getResultShape builds new Area objects on every
 * call, so the two stored shapes are never changed and each caller gets its own result.
 */
package lorratec.om.image.layer;

import java.awt.Shape;
import java.awt.geom.Area;

public class ShapeInsideShape {
	
	private final Shape outsideShape;
	private final Shape insideShape;
	
	public ShapeInsideShape(Shape outsideShape, Shape insideShape) {
		this.outsideShape = outsideShape;
		this.insideShape = insideShape;
	}
	
	public Area getResultShape() {
		Area shape = new Area(this.outsideShape);
		shape.subtract(new Area(this.insideShape));
		return shape;
	}
}
