/*
 * Maps browser tabs to integer indexes and back.
 */
package lorratec.entity.tmr.gui.enums;

public enum BrowserTab
{
	NONE(-1),
	PATIENTS(0),
	EXAMS(1),
	SERIES(2);
	private final int value;

	private BrowserTab(int i)
	{
		value = i;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Linear search over the constants: getTab(1) gives EXAMS, and any unknown value such as 7
	 * gives NONE.
	 */
	public static BrowserTab getTab(int value)
	{
		for (BrowserTab tab : values())
		{
			if (tab.getValue() == value)
				return tab;
		}
		return NONE;
	}

}
