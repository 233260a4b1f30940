package telvetro.video2.launchers;

import com.xuggle.xuggler.IContainer;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;

import lorratec.om.image.dicomHeader;

/**
 * The {@link TMMJPEGVideoController} class is a controller that does not use
 * any container.
 */
public class TMMJPEGVideoController extends TMAbstractVideoController {

	public TMMJPEGVideoController(final File file, final Dimension maxSize, final dicomHeader dh, final boolean silentMode) {
		super(file, maxSize, dh, silentMode);
	}

	/**
	 * The container stays null, which makes play() use an MJPEG playing thread.
	 */
	@Override
	protected void openContainer() {
		// not used here
	}

	/**
	 * Always returns null; this controller never holds a container.
	 */
	public IContainer getFreshContainer() throws FileNotFoundException {
		return null;
	}

}
