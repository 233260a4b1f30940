/*
 * Supplies the RX dose table's 22 translated column names to the shared dose table base and adds
 * no behaviour of its own.
 */
package lorratec.entity.tmr.dose.model.table;

import lorratec.util.Language;

public class RxDosesTableModel extends DoseInformationTableModel
{
    /**
     * Translated once, at class load. Compared with the XA/RF list, this one has relative
     * exposure, field of view, entrance distance, entrance dose and exposed area in place of
     * intensifier size. Rows must follow this order, so zero-based position 12 is the area dose
     * product.
     */
    public static final String[] COLUMN_NAMES =
    {
            Language.translate("Patient name"),
            Language.translate("Acquisition date"),
            Language.translate("Sex"),
            Language.translate("Age"),
            Language.translate("Person weight"),
            Language.translate("Person height"),
            Language.translate("Study description"),
            Language.translate("Series description"),
            Language.translate("Modality"),
            Language.translate("kVp"),
            Language.translate("mAs"),
            Language.translate("Number of images"),
            Language.translate("Area dose product [dGy.cm2]"),
            Language.translate("Distance source to patient [mm]"),
            Language.translate("Relative X-Ray Exposure"),
            Language.translate("Field of view dimensions"),
            Language.translate("Distance source to detector [mm]"),
            Language.translate("Distance source to entrance [mm]"),
            Language.translate("Entrance dose [mGy]"),
            Language.translate("Exposed area"),
            Language.translate("Performing physician"),
            Language.translate("Room")
    };

    public RxDosesTableModel()
    {
        super(COLUMN_NAMES);
    }
}
