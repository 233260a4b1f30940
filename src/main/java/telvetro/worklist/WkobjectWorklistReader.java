package telvetro.worklist;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistData;
import lorratec.worklist.WorklistReader;

/**
 * Reader that expects the WorklistData object to have a WkObject serialized as file contents
 */
public class WkobjectWorklistReader extends WorklistReader
{

    @Override
    public Vector<WkObject> readWk(WorklistData data)
    {
        // Null data or empty contents give an empty vector, never null.
        Vector<WkObject> result = new Vector<WkObject>();

        if (data != null && StringUtils.isNotEmpty(data.getFileContents()))
        {
            WkObject wko = WkObject.deserializeFromString(data.getFileContents());
            result.add(wko);
        }

        return result;
    }

}
