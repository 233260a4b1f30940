/*
 * Installs a handler for macOS open-file events so that a document opened through the operating
 * system is loaded into the running application. The adapter keeps a parent frame and installs its
 * inner handler only when register() is called. The handler acts only when tmr.isTmrGP() is true,
 * and it uses just the first file of the event. A path ending in .tdf becomes a LOAD_TDF command
 * to the commander of the reference entity. Any other path is logged and reported in a warning
 * dialog over the parent frame.
 */
package lorratec.entity.tmrgp.opentdf;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.lorratec.log.factory.LoggerFactory;

import java.io.File;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.entity.tmr.TMRCommander;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecDialog;

/**
 * This interface must be available on Macintosh OS.
 */
public class AppleEventAdapter
		extends Application
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Handler instance that is inert until register() installs it on the application.
	 */
	OpenFilesHandler appListener = new AppleOpenFilesHandler();
	/**
	 * Owner of the warning dialog shown for non-.tdf files.
	 */
	JFrame parent;

/**
 * We need to have the parent to display errors
 */
	public AppleEventAdapter(JFrame theParent)
	{
		parent = theParent;
	}

	public void register()
	{
		setOpenFileHandler(appListener);
	}

	class AppleOpenFilesHandler
					implements OpenFilesHandler
	{
		@Override
		public void openFiles(AppEvent.OpenFilesEvent event)
		{
			// Events with a null or empty file list are ignored, and so is every event when the
			// application is not TmrGP.
			if (tmr.isTmrGP() && event.getFiles() != null && !event.getFiles().isEmpty())
			{
				// Only the first file counts: opening a.tdf and b.tdf together loads only the one
				// listed first.
				String file = ((File) event.getFiles().get(0)).getAbsolutePath();
				LOGGER.info("Apple event handle (handleOpenFile) : " + file);
				// The suffix test is case-sensitive, so "scan.TDF" falls into the error branch.
				if (file != null && file.endsWith(".tdf"))
				{
					// The reference entity must be a tmr, otherwise this cast throws.
					TMRCommander tmrCom = ((tmr) thisLorratecApplication.getReferenceEntity())
									.getTMRCommander();
					// checkForEPRLink in order to open sub mpf if they are link
					tmrCom.executeCommand(new String[] { "LOAD_TDF", file, "-vmargs-DcheckForEPRLink=yes" });
				}
				else
				{
					LOGGER.error("Can't open file different than .tdf");
					LorratecDialog.okCancelDialog("Opening error", "Can't open file different than .tdf (" + file + ")", parent, LorratecDialog.ICON_WARNING);
				}
			}
		}
	}
}
