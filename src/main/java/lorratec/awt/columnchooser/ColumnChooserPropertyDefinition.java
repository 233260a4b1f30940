package lorratec.awt.columnchooser;

import java.util.Objects;

/**
 * A column the user can show or hide: the name of its property and the text of its header. Two
 * definitions with the same property and text are the same column.
 */
public class ColumnChooserPropertyDefinition
{
	private final String defaultParameterName;
	private final String text;

	/**
	 * @param defaultParameterName the name of the property shown in the column
	 * @param text the text of the column header
	 */
	public ColumnChooserPropertyDefinition(String defaultParameterName, String text)
	{
		this.defaultParameterName = defaultParameterName;
		this.text = text;
	}

	public String getDefaultParameterName()
	{
		return defaultParameterName;
	}

	public String getText()
	{
		return text;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Comparing classes means a subclass is never equal to this class, which keeps equals
		// symmetric.
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		ColumnChooserPropertyDefinition other = (ColumnChooserPropertyDefinition) obj;
		return Objects.equals(defaultParameterName, other.defaultParameterName) && Objects.equals(text, other.text);
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals; null fields are allowed.
		return Objects.hash(defaultParameterName, text);
	}

	@Override
	public String toString()
	{
		// The header text, null when given null.
		return text;
	}
}
