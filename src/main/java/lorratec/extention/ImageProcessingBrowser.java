package lorratec.extention;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.JFrame;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.dm;
import lorratec.om.image.dicomStudy;
import lorratec.util.DicomUtilities;

/**
 * Image processing launched from the browser.
 * The instantiated version of the given study is processed.
 * After that the dm children are killed and the instantiated level cleared.
 *
 */
public class ImageProcessingBrowser extends ImageProcessingFile {
	
	
	/**
	 * @param imageProcessingCfg
	 */
	public ImageProcessingBrowser(File imageProcessingCfg) {
		super(imageProcessingCfg);
	}
	
	/**
	 * Works on the instantiated version of the study with everything selected. Null is returned
	 * when no instantiated version can be obtained.
	 */
	@Override
	protected dicomStudy getInstantiatedStudy(final dicomStudy ds, final JFrame iw) {
		// The frame must be a MailboxDisplayer or this cast fails.
		dicomStudy dsNew = (dicomStudy) DicomUtilities.getInstantiatedStudy(ds, (MailboxDisplayer) iw);
		if (dsNew != null)
			dsNew.selectAll();
		return dsNew;

	}

	@Override
	protected void releaseStudy(final dicomStudy ds) {
		// Clears the instantiated version and kills the dm children, which undoes what
		// getInstantiatedStudy prepared.
		ds.clearInstantiateVersion();
		((dm) ds.getDmRef()).killChildren();
	}

	@Override
	protected boolean exportRelatedInformation(Vector exported, dicomStudy ds, File where, String name) {
		// The browser exports nothing besides the images and always reports success.
		return true;
	}
	/**
	 * @return a vector of ImageProcessingBrowser extensions
	 */
	public static Vector getExtentions() {
		// Each *.plugin.lorratec.cfg file in localImageProcessingPluginsPath becomes one extension.
		// A missing folder gives an empty vector.
		Vector exts = new Vector();

		// Initialization
		File cfgFolder = new File(thisLorratecApplication.getProperties("localImageProcessingPluginsPath"));
		if (!cfgFolder.exists()) {
			return exts;
		}

		// List the "*.plugin.lorratec.cfg" files
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".plugin.lorratec.cfg");
			}
		};

		// File listing order is not guaranteed, so the order of the extensions can vary.
		String[] files = cfgFolder.list(filter);
		for (String file : files) {
			ImageProcessingBrowser ip = new ImageProcessingBrowser(new File(cfgFolder, file));
			exts.addElement(ip);
		}

		return exts;
	}
}
