/*
 * Writes an ObjectReferences with an image UID and orientation to a byte array through Java
 * serialization, reads it back, and checks that the orientation survives.
 */
package lorratec.om.image.layer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The references of a saved object are read back as they were written.
 */
class ObjectReferencesTest {

	@Test
	void imageOrientationIsReadBackAfterSaving() throws Exception {
		// Six values, two direction vectors of three components each.
		float[] orientation = { 1f, 0f, 0f, 0f, 1f, 0f };
		ObjectReferences references = new ObjectReferences();
		references.setImageUID("1.2.3.4");
		references.setImageOrientation(orientation);

		// The round trip stays in memory; closing the output stream flushes it before the bytes
		// are read.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(references);
		}
		ObjectReferences read;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (ObjectReferences) ois.readObject();
		}

		// Arrays are compared element by element, so a new array with the same values passes.
		assertArrayEquals(orientation, read.getImageOrientation());
	}
}
