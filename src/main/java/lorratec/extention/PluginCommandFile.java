/*
 * Extends the plugin command so that the launched program receives its data through a generated
 * file. For a slice viewer it exports the distinct studies of every open slice viewer, not just
 * one. Before launching, it renders the configured template with the launch objects into a
 * temporary file and adds that file's canonical path as "commandFile". It then launches through
 * the parent class. If the file cannot be generated, nothing is launched and the result is false.
 */
package lorratec.extention;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

import lorratec.awt.ViewerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.util.FileTemplate;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesObjects;

public class PluginCommandFile extends PluginCommand {

	
	/**
	 * This holds the most recently generated file and is replaced on every launch.
	 */
	private File tempCommandFile;
	
	public PluginCommandFile(File configFile) {
		super(configFile);
	}
	
	
	@Override
	protected List getSelectedStudies(JFrame iw) {
		if (! (iw instanceof ImageSliceViewer))
			return super.getSelectedStudies(iw);
		
		
		List<dicomStudy> studies = new Vector<>();
		List<Viewer> viewerList = ViewerManager.getViewerList();
		
		for (Viewer viewer : viewerList) {
			if (viewer instanceof ImageSliceViewer)
				VectorUtilities.addElementUnique(studies, ((ImageSliceViewer)viewer).getDicomStudy());
		}
		return studies;
	}

	
	@Override
	protected boolean launch(boolean waitForProcessToEnd, PropertiesObjects objs) throws IOException {
		File commandFile = generateCommandFile(objs);
		if (commandFile != null) {
			// The canonical path lets the launched program find the file regardless of the working
			// directory.
			objs.put("commandFile", commandFile.getCanonicalPath());
			return super.launch(waitForProcessToEnd, objs);
		}
		return false;
	}
	
	
	/**
	 * Generates a temporary command file from the configured template.
	 */
	private File generateCommandFile(PropertiesObjects objs) {
		try  {
			String templ = getProperties().getProperty("commandFileTemplate");
			File f = new File(templ);
			FileTemplate template = new FileTemplate(objs);
			// The temporary file is created in the "localTempPath" folder, with a name derived
			// from the template file's name.
			tempCommandFile = FileUtilities.getTempFileName(new File(thisLorratecApplication.getProperties("localTempPath")) , "", FileUtilities.getName(f));
			template.generateFromFileToFile(tempCommandFile, f);
			// The file is deleted when the JVM exits, not when the launched program ends.
			tempCommandFile.deleteOnExit();
			return tempCommandFile;
		} catch(Throwable e) {
			// On any error the exception is saved for display and null is returned, which makes
			// launch return false.
			System_Out_Display.addSaveError(e, "Impossible to generate XML for plugin");
		}
		
		return null;
	}

	
}
