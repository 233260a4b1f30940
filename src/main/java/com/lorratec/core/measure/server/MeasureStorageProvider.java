package com.lorratec.core.measure.server;

import java.util.List;
import java.util.Map;

import com.lorratec.core.measure.exception.MeasureStorageException;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.common.ParamType;

import lorratec.extension.Extension;

/**
 * An extension that stores measures (extension index
 * "com.lorratec.core.measure.server.MeasureStorageProvider").
 */
public interface MeasureStorageProvider extends Extension {

	/**
	 * Stores the measures.
	 * 
	 * @param params the parameters of each storage; a provider reads those of its own
	 */
	void save(List<MeasureDataModel> measures, Map<StorageType, Map<ParamType, String>> params) throws MeasureStorageException;
}
