/*
 * Message reader for files whose lines begin with a tag specification followed by the value.
 * loadFile must run first, because every lookup scans the stored trimmed lines for the nth line
 * starting with the spec.
 */
package telvetro.worklist;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TagValueWkReader extends WkReader.MessageReader
{
    private List<String> lines = new ArrayList<>();
    
    @Override
    protected void loadFile(BufferedReader fileContents) throws Exception
    {
        lines = new Vector<>();
        String line = null;
        while ((line = fileContents.readLine()) != null)
            lines.add(line.trim());
    }

    @Override
    protected int getNumberOfRepetitions()
    {
        if (repeater == null || repeater.isEmpty())
            return 1;
        int nb = 0;
        // Counts the lines starting with repeater, so three such lines give 3 and none give 0.
        while(getLine(repeater, nb) != null)
            nb++;
        return nb;
    }

    private String getLine(String spec, int repetition)
    {
        int pos = 0;
        for (String line : lines)
        {
            if (line.startsWith(spec))
            {
                // The repetition index is zero-based and counts only matching lines.
                if (pos == repetition)
                    return line;
                pos++;
            }
        }
        return null;
    }

    @Override
    protected String getInformation(String spec, int repetition)
    {
        String line = getLine(spec, repetition);
        // A line equal to the spec, or no matching line, gives "".
        if (line != null && line.length() > spec.length())
            return line.substring(spec.length()).trim();

        return "";
    }
}
