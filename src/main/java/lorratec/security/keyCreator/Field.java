/*
 * Holds one named column of a parsed line: the raw text, a typed value converted from it according
 * to Type, and an error message set when conversion fails. setValueAsString stores the text and
 * then validates it, and reset clears all three between lines.
 */
package lorratec.security.keyCreator;

public class Field
{
	public static enum Type
	{
		STRING, BYTE, INTEGER
	};

	protected String name;
	protected String value;
	protected String exceptionMessage;
	protected Type type;
	protected Object typedValue;

	public Field(String name, Field.Type type)
	{
		super();
		this.name = name;
		this.type = type;
		this.typedValue = null;
	}

	/**
	 * Recomputes typedValue from value after clearing any earlier message; returns false, leaving
	 * typedValue as it was, when the text is not a number of the field's type.
	 */
	private boolean validate()
	{
		exceptionMessage = "";
		switch(type)
		{
			case STRING:
			{
				typedValue = value;
				return true;
			}
			case BYTE:
			{
				try
				{
					// Byte.valueOf accepts only -128 to 127, so "200" fails just like "abc".
					typedValue = Byte.valueOf(value);
					return true;
				}
				catch(Exception e)
				{
					exceptionMessage = " ERROR : Not an numeric value";
					return false;
				}
			}
			case INTEGER:
			{
				try
				{
					typedValue = Integer.parseInt(value);
					return true;
				}
				catch(Exception e)
				{
					exceptionMessage = " ERROR : Not an numeric value";
					return false;
				}
			}
			default:
			{
				return true;
			}
		}
	}

	public boolean setValueAsString(String value)
	{
		setValue(value);
		return validate();
	}

	public void reset()
	{
		this.value = "";
		this.typedValue = null;
		this.exceptionMessage = "";
	}


	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public Object getTypedValue()
	{
		return typedValue;
	}

	public void setTypedValue(Object typedValue)
	{
		this.typedValue = typedValue;
	}

	public String getExceptionMessage()
	{
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage)
	{
		this.exceptionMessage = exceptionMessage;
	}
}
