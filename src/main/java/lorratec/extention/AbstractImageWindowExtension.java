package lorratec.extention;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuBar;

import lorratec.extension.Extension;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.slice.ImageSliceViewerActions;

/**
 * Basic implementation of IImageWindowExtension
 *
 */
abstract public class AbstractImageWindowExtension
	extends BasicExtension
	implements ImageWindow.IImageWindowExtension
{		
	/**
	 * Defined in interface
	 * 
	 */
	final public void addAction(ImageWindow imageWindow, ImageSliceViewerActions actions)
	{ 
		// Both checks run before the subclass hook, so implementations can rely on non-null
		// arguments.
		assertViewerNotNull(imageWindow);  
		assertActionsNotNull(actions);
		addCardViewActions(imageWindow,actions); 
	}
	
	private void assertViewerNotNull(ImageWindow viewerToTest)
	{
		if (viewerToTest == null)
		{
			throw new IllegalArgumentException("Illegal viewer: " + viewerToTest); //$NON-NLS-1$
		}
	}
	
	private void assertActionsNotNull(ImageSliceViewerActions actions)
	{
		if (actions == null)
		{
			throw new IllegalArgumentException("Illegal actions: " + actions); //$NON-NLS-1$
		}
	}
	
	/**
	 * Same as addCardviewActions from interface 
	 *  but we can add prerequisite tests that we can be sure at execution time
	 * 
	 * @param imageWindow ImageWindow
	 * @param actions ImageSliceViewerActions
	 * 
	 */
	public abstract void addCardViewActions(ImageWindow imageWindow, ImageSliceViewerActions actions);
		

	/**
	 * Defined in interface
	 * 
	 */
	final public void addMenu(ImageWindow imageWindow, JMenuBar menuBar)
	{ 
		assertViewerNotNull(imageWindow);  
		// The window's own actions are checked here, since none are passed in.
		assertActionsNotNull(imageWindow.getActions()); 
		assertMenuBarNotNull(menuBar); 
		addCardViewMenu(imageWindow,menuBar); 
	}

	private void assertMenuBarNotNull(JMenuBar menuBarToTest)
	{
		if (menuBarToTest == null)
		{
			throw new IllegalArgumentException("Illegal menu bar: " + menuBarToTest); //$NON-NLS-1$
		}		
	}

	/**
	 * Same as addCardViewMenu from interface 
	 *  but we can add prerequisite tests that we can be sure at execution time
	 * 
	 * @param imageWindow ImageWindow
	 * @param menuBar JMenuBar
	 * 
	 */
	abstract public void addCardViewMenu(ImageWindow imageWindow, JMenuBar menuBar);


	/**
	 * Returns the registered action for image windows
	 * @return Map<String, ImageWindow.IImageWindowExtension>
	 */
	public static Map<String, ImageWindow.IImageWindowExtension> getExtensions(){
		Map<String, ImageWindow.IImageWindowExtension> result =
			new HashMap<String, ImageWindow.IImageWindowExtension>();
		
		// Each entry is cast without a check; an extension of the wrong type throws
		// ClassCastException.
		List<Extension> extensions = ExtensionManager.getExtension("lorratec.om.image.ImageWindow.IImageWindowExtension");
		for(Extension extension : extensions){
			ImageWindow.IImageWindowExtension currentExtension = 
				(ImageWindow.IImageWindowExtension) extension;
			// Keyed by name; extensions with the same name replace earlier ones.
			result.put( currentExtension.getName(), currentExtension );
		}
		return result;
	}
	
	/* Defined in interface
	 * 
	 */
	public ImageSliceViewer createViewer(DisplayedStudy study) {
		// The new window shows only the given study.
		return new ImageWindow(new DisplayedStudyList(study), true);
	}
}
