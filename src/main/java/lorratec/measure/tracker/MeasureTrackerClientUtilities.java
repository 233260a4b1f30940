/*
 * Gives client code optional access to a separately packaged extension, found only by a fully
 * qualified class name. Each public call loads that class by reflection, builds a new instance
 * with its public no-argument constructor, and forwards the call to it. No instance is kept
 * between calls, so calls share no state here. When loading fails, the error is logged and the
 * call returns null, returns false or does nothing.
 */
package lorratec.measure.tracker;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.extention.FeatureExtensionPoint;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.freezeworkspace.Freezable;
import lorratec.om.image.previewer.PreviewFrame;
import lorratec.util.System_Out_Display;

public final class MeasureTrackerClientUtilities
{
	/**
	 * Resolved with Class.forName on every call, so a class missing from the classpath makes every
	 * call fall back.
	 */
	private static String MT_EXTENSIONPOINT_CLASSNAME = "com.lorratec.client.MeasureTrackerClientExtensionPoint";
	
	/**
	 * Returns null rather than an empty list when the extension cannot be loaded, so callers must
	 * check for null; the other List-returning methods below do the same.
	 */
	public static List<Action> getBrowserActions(BorneGUI bg)
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.getBrowserActions(bg);
		}
		return null;
	}

	public static List<Action> getBrowserContextMenuActions(BorneGUI bg)
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.getBrowserContextMenuActions(bg);
		}
		return null;
	}

	public static List<Action> getBrowserTableActions(BorneGUI gb, BrowserTableObject element)
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.getBrowserTableActions(gb, element);
		}
		return null;
	}

	public static List<Action> getViewerActions(ImageSliceViewer isv)
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.getViewerActions(isv);
		}
		return null;
	}

	public static List<Action> getViewerContextMenuActions(ImageSliceViewer isv)
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.getViewerContextMenuActions(isv);
		}
		return null;
	}

	public static List<Action> getViewerStatusActions(ImageSliceViewer isv)
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.getViewerStatusActions(isv);
		}
		return null;
	}

	public static List<Action> getPreviewerActions(PreviewFrame previewer)
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.getPreviewerActions(previewer);
		}
		return null;
	}

	public static List<Freezable> getFreezableComponents()
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.getFreezableComponents();
		}
		return null;
	}

	/**
	 * Runs on the instance just built for this call; since this class keeps no instance, any
	 * lasting effect has to live inside the extension itself.
	 */
	public static void reset()
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			fep.reset();
		}
	}

	public static void resetAndClearCache()
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			fep.resetAndClearCache();
		}
	}
	
	/**
	 * Builds an instance only to test it, then drops it; when the class is absent, this also logs
	 * an error.
	 */
	public static boolean isAvailable()
	{
		return getExtensionPoint() != null;
	}
	

	/**
	 * Catching Throwable turns a missing class, a missing public no-argument constructor, a failed
	 * cast or an exception thrown by the constructor into the same null result, with one logged
	 * error per call.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static FeatureExtensionPoint getExtensionPoint()
	{
		FeatureExtensionPoint fep = null;
		try
		{
			Class clazz = Class.forName(MT_EXTENSIONPOINT_CLASSNAME);
			Constructor constructor = clazz.getConstructor();
			fep = (FeatureExtensionPoint)constructor.newInstance();
		}
		catch (Throwable e)
		{
			System_Out_Display.addSaveError(e, "A problem occurs during the instanciation of the MeasureTrackerClient extension point !");
		}		
		return fep;
	}

	/**
	 * Gives false, not an error, when the extension is unavailable.
	 */
	public static boolean isMfuOpenInBothPatients(
			Collection<BrowserPatient> browserPatients)
	{
		FeatureExtensionPoint fep = getExtensionPoint();
		if (fep != null)
		{
			return fep.isMfuOpenInBothPatients(browserPatients);
		}
		return false;
	}
}
