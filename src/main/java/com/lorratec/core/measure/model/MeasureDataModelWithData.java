package com.lorratec.core.measure.model;

/**
 * A measure that carries data of its own besides its annotation (such as a segmentation mask),
 * which is stored as DICOM files (see MeasureDataModel.getDicomFilesValue) when the measure is
 * saved.
 */
public interface MeasureDataModelWithData {
}
