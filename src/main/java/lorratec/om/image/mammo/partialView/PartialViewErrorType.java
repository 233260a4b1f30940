/*
 * Reasons a partial view could not be built, each holding a user message; NONE carries an empty
 * string. Language.translate runs once per constant when the enum class is initialised, so each
 * message keeps the text translated at that moment.
 */
package lorratec.om.image.mammo.partialView;

import lorratec.util.Language;

public enum PartialViewErrorType {
    NONE(""),
    PIXEL_PADDING_MISSING(Language.translate("Pixel padding is missing in Dicom fields")),
    MAMMO_INFORMATIONS_UNAVAILABLE(Language.translate("The mammo information could not be evaluated")),
    MATRIX_DIMENSION_NOT_COMPLIANT(Language.translate("The number of viewers must be lower or equal to 2")),
    NO_PARTIAL_VIEW_ON_MULTI_VENDOR_IMAGES(Language.translate("Can not perform partial view on images with different sizes")),
    SCREEN_TOO_SMALL(Language.translate("The screen is too small to browse the image in maximum three steps")),
    NO_PARTIAL_VIEW_ON_TOMO_SERIES(Language.translate("Can not perform partial view on tomo series"));

    final String message;

    PartialViewErrorType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
