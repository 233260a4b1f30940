package com.lorratec.core.measure.server;

import java.util.List;
import java.util.Map;

import com.lorratec.core.measure.exception.MeasureRetrieveException;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.common.ParamType;

import lorratec.extension.Extension;

/**
 * An extension that reads measures (extension index
 * "com.lorratec.core.measure.server.MeasureRetrieveProvider").
 */
public interface MeasureRetrieveProvider extends Extension {

	/**
	 * @return the measures read
	 */
	List<MeasureDataModel> getMeasures(Map<ParamType, String> params) throws MeasureRetrieveException;
}
