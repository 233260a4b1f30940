package lorratec.om.image;

import java.util.Vector;

import lorratec.entity.tmpTool.ExportFormat;
import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

/**
 * Export format built from a layout element; its parameters come only from the vector given at
 * construction.
 */
public class LorratecExportFormat extends ExportFormat 
{
    /**
     * Constructs an instance from the contents of a layout element.
     */
    public LorratecExportFormat(Vector o) throws LayoutParsingException 
	{
        super();
        setParams(o);
    }
    
    
    /*
     * No property can be set on this format.
     */
    public void setPropertyValue(String name, Object value) 		
											throws PropertiesException
	{
        // Any property change is refused, so the format stays as parsed from the layout.
        throw new PropertiesException(this,name);
    }
}
