package telvetro.om.image.action;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Launches the Pie Medical LVA plugin.
 */
public class LaunchPieLVAAction extends AbstractLaunchPiePluginAction {
	
	/** The action ID of this action. */
	public static final String ACTION_ID = "LaunchPieLVA";

	/** For serialization purpose. */
	private static final long serialVersionUID = -7293187482069328550L;
		
	
	/**
	 * Creates a new LaunchPieLVAAction.
	 * @param imageWindow The image window.
	 */
	public LaunchPieLVAAction( ImageWindow imageWindow ) {
		// The window is passed to super before this null check, so super sees a null window before
		// the exception is thrown.
		super( imageWindow, ACTION_ID, Language.translate( "LVA Pie Medical" ), "largeLVA.jpg" );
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
		return "C:\\PieMedical\\LVATempFolder"; // hard coded
	}
	
	/**
	 * @see AbstractLaunchPiePluginAction#getLaunchCommandWithoutArguments()
	 */
	public String getLaunchCommandWithoutArguments() {
		// The files are passed as separate arguments after this path, so it may contain spaces.
		return "C:\\PieMedical\\Lva\\Launch_LVA.exe"; // hard coded
	}
	
	/**
	 * Returns the name to be displayed in the toolbar.
	 */ 
	public String getToolbarButtonName() {
		return Language.translate( "LVA" );
	}
}
