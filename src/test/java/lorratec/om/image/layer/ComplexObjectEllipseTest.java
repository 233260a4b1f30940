/*
 * Builds an ellipse from a data model with three points and a yellow colour, mapping patient
 * positions straight to image points. It loads the ellipse and checks the colour of its copy onto
 * a 100 by 100 image.
 */
package lorratec.om.image.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import com.lorratec.core.measure.model.EllipseDataModel;

import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;

/**
 * The copy of an ellipse, which every export of its image makes, keeps the ellipse's colour.
 */
class ComplexObjectEllipseTest {

	@Test
	void copyKeepsTheColour() {
		EllipseDataModel model = new EllipseDataModel(true);
		model.setPoint(new PatientPosition3D(50, 50, 0), 1);
		model.setPoint(new PatientPosition3D(50, 30, 0), 2);
		model.setPoint(new PatientPosition3D(80, 50, 0), 3);
		// 255,255,0 equals Color.YELLOW, the value the copy's colour is compared with.
		model.setColorRGB("255,255,0");
		// The override keeps x and y and drops z, so the ellipse needs no image geometry to place
		// its points.
		ComplexObjectEllipse ellipse = new ComplexObjectEllipse(model, null) {
			@Override
			public ImagePoint toImagePoint(Point3D point) {
				return new ImagePoint(point.getX(), point.getY());
			}
		};
		ellipse.getParams().setObjectReferences(new ObjectReferences());
		ellipse.loadFromDataModel();

		assertEquals(Color.YELLOW, ellipse.copy(null, new dicomImage(100, 100, 8), true).getColor());
	}
}
