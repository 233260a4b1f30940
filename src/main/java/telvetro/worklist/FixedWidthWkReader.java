/*
 * Reads a worklist in which each non-blank line is one record and each value sits at fixed
 * character positions. loadFile replaces the stored lines, getNumberOfRepetitions reports how many
 * there are, and getInformation cuts the requested column range out of one line and trims it. A
 * malformed spec yields an empty string, and each distinct one is reported once.
 */
package telvetro.worklist;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lorratec.util.System_Out_Display;

/**
 * reads column fixed width worklist
 */

public class FixedWidthWkReader extends WkReader.MessageReader
{

	private List<String> lines =  new ArrayList<String>();

	@Override
    protected void loadFile(BufferedReader fileContents) throws Exception
	{
		// Cleared on each load, so the list holds only the latest file.
		lines.clear();
		String line;
		while ((line = fileContents.readLine()) != null) 
                {
                    String l = line.trim();
                    // Blank lines are skipped so each repetition is one non-blank line, kept untrimmed.
                    if (!l.isEmpty()) lines.add(line);
                }
	}

	@Override
    protected int getNumberOfRepetitions()
	{
		return lines.size();
	}

	/**
	 * Static, so a bad spec is reported once across all readers in the process, not once per file.
	 */
	private static Set<String> invalidFieldReported = new HashSet<String>(); 
	
	@Override
    protected String getInformation(String spec, int repetition)
	{
		// A repetition past the last line reads as empty instead of failing.
		if (repetition>=lines.size()) return "";
		String line = lines.get(repetition);
		// Spec "12-15" returns characters 12 to 14 (end exclusive), "12" returns from 12 to end;
		// positions past the end of a shorter line read as blank.
		String[] split = spec.split("-");
		// String.split drops trailing empty strings, so "12-" yields one part and reads to the end
		// of the line. "-5" yields an empty first part, whose parse fails into the catch below.
		try
		{
			if (split.length==1)
			{
				int start = Math.min(Integer.parseInt(split[0]), line.length());
				return line.substring(start).trim();
			}
			else if (split.length==2)
			{
				int start = Math.min(Integer.parseInt(split[0]), line.length());
				int end = Math.min(Integer.parseInt(split[1]), line.length());
				return line.substring(start,end).trim();
			}
			else
			{
				if (!invalidFieldReported.contains(spec)) {
					System_Out_Display.addSaveError("MicromedicaWkReader: Error in field specification '"+spec+"' must be 12-15 to read field with characters at position 12,13,14 or 12- to real all characters");
					invalidFieldReported.add(spec);
				}
				return "";
			}
		}
		catch (NumberFormatException e)
		{
			if (!invalidFieldReported.contains(spec)) {
				System_Out_Display.addSaveError("MicromedicaWkReader: Invalid number in field specification '"+spec+"' must be 12-15 to read field with characters at position 12,13,14 or 12- to real all characters");
				invalidFieldReported.add(spec);
			}
			return "";
		}
	}
}
