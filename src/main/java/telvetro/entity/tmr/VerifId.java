package telvetro.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.awt.VerifId_GUI;
import lorratec.extension.Extension;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.PropertiesObjects;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistReader;

/**
 * Extension that runs the configured patient ID verification command
 * and lets the user confirm the resulting worklist entry.
 *
 */
public class VerifId implements Extension	{

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * to set the index for this extension
	 *
	 * @param	pIndex index value
	 * <br>This index can be read with getIndex()
	 *
	 * @see getIndex
	 */
	public final boolean setIndex(String pIndex)
	{
		index = pIndex;
		return true;
	}
	/**
	 * reads index of extension
	 * @return index
	 * @see setIndex
	 */
	public final String getIndex()
	{
		return index;
	}

	/**
	 * extension init method
	 *
	 * calls {@link #performLoadingOperations} method
	 * 
	 * @param args extension arguments
	 * @return result of {@link #performLoadingOperations}
	 */
	public final boolean loadExtension(Map<String, String> args)
	{
		return performLoadingOperations();
	}
    /**
     * finish method of extension
     *
     * calls {@link #performFinishingOperations }
     * 
     * @return true if ok
     * @see  performFinishingOperations
     */
    public boolean finish()
    {
        return performFinishingOperations();
    }
    
	public boolean init(String[] args)	{
        return true;
    }
    /**
     * loading operations
     *
     * Return value is used by {@link #loadExtension }
     * @return true
     *
     */
	protected boolean performLoadingOperations()
	{
		return true;
	}

    /**
     * finishing operations
     *
     * Return value is used by {@link #finish }
     * @return true
     */
  	protected boolean performFinishingOperations()
	{
		return true;
	}


    public Object execute(Object command)
    {
	    if (!(command instanceof WkObject))
            return null;

        WkObject wko = (WkObject) command;
        WkObject result = null;

        String verifString = thisLorratecApplication.getProperties("verifCommand");

	    if (verifString != null && !verifString.isEmpty()) {

		    // The output file lives in the configured temp directory; a stale copy from an earlier
		    // run is removed first so it cannot be read back as this run's result. A failed delete
		    // is ignored.
		    String filename = thisLorratecApplication.getProperties("localTempPath") + File.separator + "worklistOUT.xml";
		    try {
			    File f = new File(filename);
			    try {
				    if (f.exists())
					    f.delete();
			    } catch (Exception e) {

			    }

			    // fill in the command template with the patient and the output file name
			    String[] verifArgs = verifString.trim().split("\\s+");
			    try {

				    PropertiesObjects  context = new PropertiesObjects();
				    context.put("patient", wko.getpatient());
				    context.put("filename", filename);
				    FileTemplate ft = new FileTemplate(context);
				    // The template gets the patient under "patient" and the output path under
				    // "filename". Each command word is expanded on its own so a value stays a
				    // single argument. If expansion fails, the unexpanded command is still run below.
				    String[] expandedArgs = new String[verifArgs.length];
				    for (int i = 0; i < verifArgs.length; i++)
					    expandedArgs[i] = ft.generateFromString(verifArgs[i]);
				    verifArgs = expandedArgs;
				    verifString = String.join(" ", verifArgs);
			    } catch (FileTemplateException e) {
				    System_Out_Display.addSaveError(e, "Error in property dicomEcho :" + verifString);
			    }

			    Process myProcess=null;
			    try
			    {
				    if (LOGGER.isDebugEnabled())
					    System_Out_Display.addSaveMsg("VerifId: launching command [" + verifString + "]");
				    myProcess = Runtime.getRuntime().exec(verifArgs);
				    // Blocks the calling thread until the command exits, so the worklist file is
				    // read only after the process is done. Launch or wait failures are logged and
				    // the read is still attempted.
				    myProcess.waitFor();
			    }
			    catch (Throwable fe)
			    {
				    System_Out_Display.addSaveError(fe, "Impossible to execute [" + verifString + "]");
			    }
			    result = WorklistReader.loadWorklist(filename);
		    } catch (Exception e) {
			    System_Out_Display.addSaveMsg("Impossible to start " + filename + " " + e.toString());
		    }
		    // When no worklist could be read, the dialog is still shown with a placeholder entry
		    // named with the translated "Unknown patient".
		    if (result == null) {
			    System_Out_Display.addSaveError("VerifId: impossible to read worklist");
			    result = new WkObject();
			    result.setPatientName(Language.translate("Unknown patient"));
		    }

		    // modifications faites à partir de WkObject result
		    if (result.getAccessionNumber() == null || result.getAccessionNumber().isEmpty()) {
			    if (wko.getAccessionNumber() != null && !wko.getAccessionNumber().isEmpty())
				    result.setAccessionNumber(wko.getAccessionNumber());
			    else
				    result.setAccessionNumber("E" + new Date().getTime());
		    }
		    VerifId_GUI vid = new VerifId_GUI(thisLorratecApplication.getReferenceFrame(), wko, result);
		    vid.setVisible(true);
		    // The dialog is expected to block until closed; only a confirmed result is returned,
		    // and cancelling yields null.
		    if (vid.isOkResult()) {
			    return result;
		    }
		    else {
			    return null;
		    }
	    }
	    else {
		    System_Out_Display.addSaveError("VerifId.execute: impossible to check the patientID because the [verifCommand] parameter is missing or empty");
	    }


        return null;
    }
	
	private String index= null;
}
