/*
 * Holds the 16 translated column names for the MPPS dose table and hands them to the shared dose
 * table base.
 */
package lorratec.entity.tmr.dose.model.table;

import lorratec.util.Language;

public class MppsTableModel extends DoseInformationTableModel
{
    /**
     * Translated once, when the class loads. Units are part of the titles, so values are expected
     * in dGy.cm2 for the area dose product, mm for distances and mGy for the entrance dose; row
     * vectors must follow this order.
     */
    public static final String[] COLUMN_NAMES =
    {
            Language.translate("Patient name"),
            Language.translate("Acquisition date"),
            Language.translate("Sex"),
            Language.translate("Age"),
            Language.translate("Study description"),
            Language.translate("Modality"),
            Language.translate("Comments on radiation dose"),
            Language.translate("Image area dose product [dGy.cm2]"),
            Language.translate("Distance source to detector [mm]"),
            Language.translate("Distance source to entrance [mm]"),
            Language.translate("Entrance dose [mGy]"),
            Language.translate("Total time of fluoroscopy"),
            Language.translate("Number of images"),
            Language.translate("Total number of exposures"),
            Language.translate("Performing physician"),
            Language.translate("Room")
    };

    public MppsTableModel()
    {
        super(COLUMN_NAMES);
    }
}
