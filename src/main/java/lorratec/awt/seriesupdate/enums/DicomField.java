/*
 * Describes each DICOM field shown in the series update GUI with three parts: a translated label,
 * a tooltip built by SeriesUpdateGUI.getTooltipForDicom from the integers given, and a function
 * that reads the field's current value from a WkObject. The labels and tooltips are computed once,
 * when the enum constants are created, and after that they are only returned. The value function
 * runs anew on every getFunction call.
 */
package lorratec.awt.seriesupdate.enums;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;

import lorratec.awt.seriesupdate.SeriesUpdateGUI;
import lorratec.db.Person;
import lorratec.util.Language;
import lorratec.worklist.WkObject;

/**
 * Enum for dicom elements on the GUI.
 */
public enum DicomField {
    /**
     * The only field whose tooltip is built from three integers; its value still comes from the
     * single study date getter.
     */
    SUO_DICOM_ACQ_DATE(Language.translate("Acquisition date"), SeriesUpdateGUI.getTooltipForDicom(524320, 524321, 524323),
        WkObject::getDicomStudyDate),
    SUO_DICOM_PATIENT_NAME(Language.translate("Patient name"), SeriesUpdateGUI.getTooltipForDicom(1048592), WkObject::getPatientName),
    SUO_DICOM_PATIENT_ID(Language.translate("Patient ID"), SeriesUpdateGUI.getTooltipForDicom(1048608), WkObject::getPatientId),
    SUO_DICOM_PATIENT_DOB(Language.translate("Patient birthdate"), SeriesUpdateGUI.getTooltipForDicom(1048624), WkObject::getPatientBirthdate),
    /**
     * A WkObject with no sex set yields an empty string instead of null, so callers can show the
     * value directly.
     */
    SUO_DICOM_PATIENT_SEX(Language.translate("Patient sex"), SeriesUpdateGUI.getTooltipForDicom(1048640), wkObject -> {
        Person.PersonSex patientSex = wkObject.getPatientSex();

        return patientSex != null ? patientSex.getDicomEquivalent() : "";
    }),
    SUO_DICOM_STUDY_ID(Language.translate("Accession number"), SeriesUpdateGUI.getTooltipForDicom(524368), WkObject::getAccessionNumber),
    SUO_DICOM_STUDY_TYPE(Language.translate("Study type"), SeriesUpdateGUI.getTooltipForDicom(1572885), WkObject::getExamType),
    SUO_DICOM_STUDY_IUID(Language.translate("Study IUID"), SeriesUpdateGUI.getTooltipForDicom(2097165), WkObject::getStudyUID),
    SUO_DICOM_STUDY_DESCRIPTION(Language.translate("Study description"), SeriesUpdateGUI.getTooltipForDicom(528432), WkObject::getDescription),
    SUO_DICOM_SERIES_DESCRIPTION(Language.translate("Series description"), SeriesUpdateGUI.getTooltipForDicom(528446), WkObject::getSeriesDescription),
    SUO_DICOM_PERFORMING_PHYSICIAN(Language.translate("Performing physician"), SeriesUpdateGUI.getTooltipForDicom(528464), WkObject::getPerformingPhysician),
    SUO_DICOM_MEDICAL_NUMBER(Language.translate("Ref. Phys. Medical nb"), SeriesUpdateGUI.getTooltipForDicom(137), WkObject::getReferringPhysicianMedicalNumber),
    /**
     * Only the first referring physician is used; further entries are ignored, and a null or empty
     * list gives an empty string.
     */
    SUO_DICOM_ORDERING_PHYSICIAN(Language.translate("Referring physician"), SeriesUpdateGUI.getTooltipForDicom(524432), wkObject -> {
        final List<String> referringPhysicians = wkObject.getReferringPhysicians();

        return CollectionUtils.isNotEmpty(referringPhysicians) ? referringPhysicians.get(0) : "";
    });

    private final String label;
    private final String tooltip;
    private final Function<WkObject, String> function;

    DicomField(String label, String tooltip, Function<WkObject, String> function) {
        this.label = label;
        this.tooltip = tooltip;
        this.function = function;
    }

    public String getLabel() {
        return label;
    }

    public String getTooltip() {
        return tooltip;
    }

    /**
     * Applies the stored extractor to the given object and returns the resulting value, not the
     * function itself; for the method-reference constants a null wkObject throws
     * NullPointerException.
     */
    public String getFunction(WkObject wkObject) {
        return function.apply(wkObject);
    }
}
