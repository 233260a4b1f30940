package lorratec.om.image.enums;

/**
 * Screen regions: the whole screen, or horizontal, vertical or full-screen parts for current or
 * history studies.
 */
public enum ScreenPortionType
{
    ALL,
    CURRENT_STUDY_HORIZONTAL,
    CURRENT_STUDY_VERTICAL,
    CURRENT_STUDY_SCREEN,
    HISTORY_HORIZONTAL,
    HISTORY_VERTICAL,
    HISTORY_STUDY_SCREEN
    ;
}
