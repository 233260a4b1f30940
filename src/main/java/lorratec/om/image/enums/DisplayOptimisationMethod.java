/*
 * Layout optimisation strategies. The trailing numbers are the ordinals, so reordering the
 * constants changes them.
 */
package lorratec.om.image.enums;

public enum DisplayOptimisationMethod {
    OPTIMIZE_NON_FROZEN,					//0
    OPTIMIZE_FROZEN,						//1
    OPTIMIZE_HISTORY_HORIZONTAL,			//2
    OPTIMIZE_CURRENT_HORIZONTAL,			//3
    OPTIMIZE_HISTORY_VERTICAL,				//4
    OPTIMIZE_CURRENT_VERTICAL,				//5
    OPTIMIZE_HISTORY_SCREEN,				//6
    OPTIMIZE_CURRENT_SCREEN				//7
}
