package telvetro.om.image.action;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Launches the Pie Medical QCA plugin.
 */
public class LaunchPieQCAAction extends AbstractLaunchPiePluginAction {
	
	/** The action ID of this action. */
	public static final String ACTION_ID = "LaunchPieQCA";

	/** For serialization purpose. */
	private static final long serialVersionUID = 9128028330859959080L;
		
	
	/**
	 * Creates a new LaunchPieQCAAction.
	 * @param imageWindow The image window.
	 */
	public LaunchPieQCAAction( ImageWindow imageWindow ) {
		// The window is passed to super before this null check, so super sees a null window before
		// the exception is thrown.
		super( imageWindow, ACTION_ID, Language.translate( "QCA Pie Medical" ), "largeQCA.jpg" );
		assertViewerNotNull( imageWindow );
	}
	
	/**
	 * Asserts that the given imageViewer is not null.
	 * @param viewerToTest
	 */
	private void assertViewerNotNull( ImageWindow viewerToTest )
	{
		if( viewerToTest == null )
			throw new IllegalArgumentException( "Illegal viewer: " + viewerToTest );
	}
	
	/**
	 * @see AbstractLaunchPiePluginAction#getDicomImagesExportPath()
	 */
	public String getDicomImagesExportPath() {
		// Exports land in this fixed folder on every run, so earlier exports there are overwritten
		// by index.
		return "C:\\PieMedical\\QCATempFolder"; // hard coded
	}
	
	/**
	 * @see AbstractLaunchPiePluginAction#getLaunchCommandWithoutArguments()
	 */
	public String getLaunchCommandWithoutArguments() {
		// The files are passed as separate arguments after this path, so it may contain spaces.
		return "C:\\PieMedical\\Qca\\Launch_QCA.exe"; // hard coded
	}
	
	/**
	 * Returns the name to be displayed in the toolbar.
	 */ 
	public String getToolbarButtonName() {
		return Language.translate( "QCA" );
	}
}
