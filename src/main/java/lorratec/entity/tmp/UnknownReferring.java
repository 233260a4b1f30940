package lorratec.entity.tmp;

import java.io.Serializable;

/*
 * simple description of an unknown referring
 */
public class UnknownReferring implements Serializable
{
	private String name = null;
	private boolean checked = false;
	private int aliasReferring = 0;

	/**
	 * All three values are stored as given; the name may be null.
	 */
	public UnknownReferring(String pName, boolean isChecked, int alias)
	{
		name = pName;
		checked = isChecked;
		aliasReferring = alias;
	}
		
	/**
	 *	alias reference
	 */
	public int getAliasReferring()
	{
		return aliasReferring;
	}

	/**
	 * the referring is checked or not
	 */
	public boolean isChecked()
	{
		return checked;
	}

	/**
	 *	name of the referring
	 */
	public String getName()
	{
		return name;
	}

	/**
	 *	sets the alias reference
	 */
	public void setAliasReferring(int val)
	{
		aliasReferring = val;
	}

	/**
	 *	sets the checked value for the referring
	 */
	public void setChecked(boolean val)
	{
		checked = val;
	}

	/**
	 *	sets the referring name
	 */
	public void setName(String pName)
	{
		name = pName;
	}

	/*
	 * debugging display
	 */
	public String toString()
	{
		// Prints null as "null" rather than failing, so it is usable on a partially filled
		// instance.
		return "name=[" + name + "], checked=" + checked + ", alias=" + aliasReferring;
	}
}
