/*
 * The constructor associates the file at the given path. When optim is true, which is the
 * one-argument default, it calls extractMainItems on an ImportManager opened on that path.
 */
package lorratec.om.cti;

import java.io.File;

import lorratec.om.MedicalFile;
import lorratec.util.System_Out_Display;

public class ctiFile extends MedicalFile
{
	private static final long serialVersionUID = 2760862762351292701L;

	public ctiFile()
	{	
	}

	public ctiFile(String fileName)
	{
		this(fileName, true);
	}

	public ctiFile(String fileName, boolean optim)
	{			
		associateFile(new File(fileName));		
		try
		{
			if (optim) { ImportManager im = new ImportManager(this.getOriginalFileName());
						 im.extractMainItems(this); 
					     im.closeStream(); }
		} catch (Exception exception) {
			System_Out_Display.addSaveError(exception,"Exception occurred when reading "+fileName);
		}
	}

	public String getOriginalFileName()
	{	String result = null;
		if (getNumberOfAssociatedFiles() > 0) result =
		getAssociatedFile(0).getAbsolutePath();
		return result;
	}
}
