package lorratec.security.keyCreator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class reads a file containing records for a given type of object in a tab-separated format and instanciates those objects.
 */
public abstract class ObjectFileParser
{
	/** The fields that we read. Their value will be set when we parse the file. */
	protected Map<Integer, Field> fields;

	public ObjectFileParser()
	{
		fields = new HashMap<Integer, Field>();
		initList();
	}

	/**
	 * Called once at startup to fill the list of fields for a given implementation of the class.
	 */
	protected abstract void initList();

	/**
	 * Returns one object per data line, or null when the file is null or cannot be read; a bad
	 * line throws and stops the whole file.
	 */
	public Vector parseFile(File f)
	{
		if(f == null)
		{
			return null;
		}

		BufferedReader reader = null;
		try
		{
			Vector results = new Vector();

			reader = new BufferedReader(new FileReader(f));

			String line = null;
			while((line = reader.readLine()) != null)
			{
				//Ignore some lines
				//1. empty ones
				if(line.isEmpty())
					continue;
				//2. commented
				if(line.trim().startsWith("#"))
					continue;

				// StringTokenizer merges adjacent tabs, so an empty column is dropped and shifts
				// every later token down by one.
				StringTokenizer st = new StringTokenizer(line, "\t");
				Vector tokens = new Vector();
				while(st.hasMoreElements())
				{
					// Each token is trimmed, so spaces around tabs are not part of a value.
					tokens.addElement(st.nextToken().trim());
				}

				Object object = createObject(tokens);
				if(object != null)
				{
					results.addElement(object);
				}
			}

			return results;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
				}
			}
		}
		return null;
	}

	protected void resetFields()
	{
		for(Integer index : fields.keySet())
		{
			fields.get(index).reset();
		}
	}


	protected abstract Object createObject(Vector tokens);

	protected String getFieldsSummary()
	{
		String formattedString = "";
		for(Integer index : fields.keySet())
		{
			Field field = fields.get(index);
			if(field != null)
			{
				formattedString += "" + index + " - " + field.getName() + " : " + field.getValue() + field.getExceptionMessage() + "\n";
			}
		}
		return formattedString;
	}
}
