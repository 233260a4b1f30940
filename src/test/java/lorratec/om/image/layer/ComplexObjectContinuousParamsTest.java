package lorratec.om.image.layer;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The params of a freehand curve can be saved before its polyline has been built.
 */
class ComplexObjectContinuousParamsTest {

	@Test
	void paramsWithoutPolylineCanBeSaved() throws Exception {
		ComplexObjectContinuousParams params = new ComplexObjectContinuousParams();
		ObjectOutputStream oos = new ObjectOutputStream(new ByteArrayOutputStream());

		// No polyline has been built yet, and writing must not throw on its absence.
		assertDoesNotThrow(() -> params.writeToOOS(oos, 0));
	}
}
