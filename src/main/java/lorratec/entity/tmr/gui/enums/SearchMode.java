/*
 * Distinguishes a normal search from a refresh search.
 */
package lorratec.entity.tmr.gui.enums;

public enum SearchMode
{
	NORMAL,
	REFRESH;
}
