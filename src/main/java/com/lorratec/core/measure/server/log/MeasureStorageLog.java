/*
 * Appends one tab-separated line per measure to the file named by LOG_FILE_PATH in the LOG
 * parameters; a missing path or a write failure becomes a MeasureStorageException.
 */
package com.lorratec.core.measure.server.log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.lorratec.core.measure.exception.MeasureStorageException;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.core.measure.model.common.ParamType;
import com.lorratec.core.measure.server.MeasureStorageProvider;
import com.lorratec.core.measure.server.StorageType;

import lorratec.extention.BasicExtension;

/**
 * Writes the measures saved to the log file of the measures (LOG_FILE_PATH of the LOG storage),
 * one tab-separated line each: time, measure id, type, user, document, SOP, deleted flag, values.
 */
public class MeasureStorageLog extends BasicExtension implements MeasureStorageProvider {

	@Override
	public void save(List<MeasureDataModel> measures, Map<StorageType, Map<ParamType, String>> params) throws MeasureStorageException {
		// A missing LOG entry and a missing path fail alike, before anything is written.
		Map<ParamType, String> logParams = params != null ? params.get(StorageType.LOG) : null;
		String logFilePath = logParams != null ? logParams.get(ParamType.LOG_FILE_PATH) : null;
		if (logFilePath == null) {
			throw new MeasureStorageException("No log file given for the measures");
		}
		// Taken once, so every line of one save carries the same timestamp.
		String now = LocalDateTime.now().toString();
		List<String> lines = new ArrayList<>();
		for (MeasureDataModel measure : measures) {
			// Without an annotated slice the document and SOP columns are empty, keeping the
			// column count fixed; other null fields print as "null".
			SliceModel slice = measure.getAnnotatedSliceModel();
			lines.add(String.join("\t", now, measure.getMeasureId(), String.valueOf(measure.getType()), String.valueOf(measure.getUserLogin()),
					slice != null ? String.valueOf(slice.getElId()) : "", slice != null ? String.valueOf(slice.getSOP()) : "", String.valueOf(measure.getDeleted()),
					measure.getMeasureValue(" | ")));
		}
		try {
			// The true flag appends, so lines from earlier saves are kept; the file is created
			// when missing.
			FileUtils.writeLines(new File(logFilePath), StandardCharsets.UTF_8.name(), lines, true);
		} catch (IOException e) {
			throw new MeasureStorageException("Unable to write the measures in " + logFilePath, e);
		}
	}
}
