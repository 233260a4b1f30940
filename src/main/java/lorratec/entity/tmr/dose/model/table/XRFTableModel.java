/*
 * Supplies the 18 translated column names of the XA/RF dose table, which DoseInformationModel
 * fills from the message's dynamic dose data.
 */
package lorratec.entity.tmr.dose.model.table;

import lorratec.util.Language;

public class XRFTableModel extends DoseInformationTableModel
{
    /**
     * Translated once, at class load. Rows must follow this order, so zero-based position 14 is
     * the intensifier size, and the last two are the performing physician and room, as in the
     * other dose tables.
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
            Language.translate("Intensifier size"),
            Language.translate("Distance source to detector [mm]"),
            Language.translate("Performing physician"),
            Language.translate("Room")
    };

    public XRFTableModel()
    {
        super(COLUMN_NAMES);
    }
}
