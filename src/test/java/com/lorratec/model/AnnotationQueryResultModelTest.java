/*
 * Checks that a result model still hands a measure to the matching row after a serialization round
 * trip. Two rows are built, a first measure is set, the model is written with Java serialization
 * and read back from memory, and a second measure set on the copy must land at the row whose id
 * matches it.
 */
package com.lorratec.model;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lorratec.core.measure.model.MeasureDataModel;

/**
 * The result of an annotation query is a table whose rows receive their measure once loaded.
 */
class AnnotationQueryResultModelTest {

	/**
	 * Builds a measure that carries only its id, which is what the rows are matched against.
	 */
	private static MeasureDataModel measure(String id) {
		MeasureDataModel measure = new MeasureDataModel(false);
		measure.setMeasureId(id);
		return measure;
	}

	@Test
	void rowsOfAReadResultReceiveTheirMeasure() throws Exception {
		List<AnnotationQueryResultElementModel> rows = new ArrayList<>();
		rows.add(new AnnotationQueryResultElementModel("1.2.3.4", "uri-1", "A1", "Lesion", "20240101120000"));
		rows.add(new AnnotationQueryResultElementModel("1.2.3.5", "uri-2", "A2", "Lesion", "20240102120000"));
		AnnotationQueryResultModel result = new AnnotationQueryResultModel(new HashMap<>(), rows);
		MeasureDataModel first = measure("A1");
		// The measure is set before serialization so that the written model has already taken part
		// in matching.
		result.setMeasureDataModel(first);

		// The model is written to an in-memory byte array and read back, so the test needs no
		// file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(result);
		}
		AnnotationQueryResultModel read;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (AnnotationQueryResultModel) ois.readObject();
		}
		MeasureDataModel second = measure("A2");
		// Measure "A2" is set on the deserialized copy. Row index 1 is the row built with "A2", so
		// assertSame requires that exact instance there, not an equal copy.
		read.setMeasureDataModel(second);

		assertSame(second, read.getMeasureDataModel(1));
	}
}
