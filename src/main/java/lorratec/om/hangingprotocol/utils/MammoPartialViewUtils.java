package lorratec.om.hangingprotocol.utils;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.filter.enums.HangingProtocolFilterTagType;

/**
 * Utils class for the Mammo partial view
 */
public final class MammoPartialViewUtils {

    private MammoPartialViewUtils() {
    }

    /**
     * Returns whether the partial view is supported with the current HP
     *
     * @param hangingProtocol the current hanging protocol
     * @return false if the HP is tomo or the HP compares with history, true otherwise
     */
    public static boolean isPartialViewSupported(HangingProtocolData hangingProtocol) {
        // A null HP supports partial view; otherwise a MODALITY tag "TOMO" or any positive
        // compareWithHistory disables it.
        return hangingProtocol == null ||
                ((hangingProtocol.getFilterTags() == null ||
                        !hangingProtocol.getFilterTags().hasTag(HangingProtocolFilterTagType.MODALITY, "TOMO")) &&
                        hangingProtocol.getCompareWithHistory() <= 0);
    }

}
