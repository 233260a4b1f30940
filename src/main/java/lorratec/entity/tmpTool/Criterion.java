/*
 * A single test of one attribute against one value, where the test is stored as an integer code.
 * The three-argument constructor lowercases the operator text and maps it to a code. Any
 * unrecognised text, such as "!=", falls back to code 1, which is also the default for the
 * two-argument constructor. verify leaves the actual comparison to PropertiesObjects.verifyTest.
 */
package lorratec.entity.tmpTool;

import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

public class Criterion implements java.io.Serializable
{
	private String							attribute;

	private String							value;

	private int									test			= 1;

	public Criterion(String attribute, String value)
	{
		super();
		this.attribute = attribute;
		this.value = value;
	}

	public Criterion(String attribute, String value, String testString)
	{
		this(attribute, value);
		String testLower = testString.toLowerCase();
		// Because the text is lowercased first, "&LT;" matches "&lt;" and gives 2, and "Contains"
		// gives 5.
		switch (testLower)
		{
			case "<":
			case "&lt":
			case "&lt;":
				test = 2;
				break;
			case ">":
			case "&gt":
			case "&gt;":
				test = 3;
				break;
			case "notempty":
				test = 4;
				break;
			case "contains":
				test = 5;
				break;
			case "containsnot":
				test = 6;
				break;
			case "iscontained":
				test = 7;
				break;
			case "isnotcontained":
				test = 8;
				break;
			case "=":
			default:
				test = 1;
				break;
		}
	}

	public boolean verify(PropertiesObjects objects)
			throws PropertiesException
	{
		return objects.verifyTest(getAttribute(), getValue(), test);
	}

	/**
	 * @return Returns the attribute.
	 */
	public String getAttribute()
	{
		return attribute;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue()
	{
		return value;
	}
}
