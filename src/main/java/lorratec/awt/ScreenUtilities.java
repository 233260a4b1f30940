package lorratec.awt;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.DisplayOptimizer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.enums.Side;
import lorratec.util.System_Out_Display;

/** 
 * ScreenUtilities : static methods that helps you work with your screen information such as ScreenInformation(), but
 * that, in contrast with it, are purely "visual". 
 * This class is functionally different than ScreenInformation but with the same kind of access .
 */
public class ScreenUtilities extends ScreenUtilitiesCommon {

	static public int findTheScreen(ImageWindowParam param) {
		return findTheScreen(new Rectangle(param.getOffsetPosition(), param.getWindowDimension()));
	}

	/**
	 * Validates the suggested screen number for a viewer.
	 * A negative suggestion, or a suggestion on a dead screen, selects the screen
	 * holding the fewest other viewers and frames.
	 * @param suggest suggested screen number
	 * @param viewer the viewer to place
	 * @return the screen number to use
	 */
	public static int validateScreenNumber(int suggest, Viewer viewer) {
		// Outside the HE mode every viewer goes to screen 1 and the suggestion is ignored.
		if (!tmr.isTmrHE()) {
			return 1;
		}

		// if suggestion from user defined
		if (suggest >= 0) {
			// Retrying with -1 switches to automatic placement, so a dead suggestion never
			// recurses more than once.
			if (isThisScreenDead(suggest)) { // suggestion on a dead screen
				return validateScreenNumber(-1, viewer); // call this again
			}
			return suggest;
		}

		// If automatic
		if (suggest < 1) {
			int num = getNumberOfScreen();
			int[] screen = new int[num];
			// make the distribution between the viewerS
			for (int i = 0; i < ViewerManager.getViewerList().size(); i++) {
				Viewer v = ViewerManager.getViewerList().get(i);
				if (v != viewer) {
					/* To avoid the problem when there is no viewer */
					int po = 0;
					// Location lookups can throw when a component is not shown; such a viewer is
					// just not counted.
					try {
						po = findTheScreen(v.getLocationOnScreen()) - 1;
					} catch (Throwable t) {
						po = -1;
					}
					if (po >= 0 && po < num) {
						screen[po]++;
					}
				}
			}
			// make the distribution between the frameS (PM, INTRALIGN...)
			Frame f = thisLorratecApplication.getReferenceFrame();
			int po = 0;
			try {
				// The reference frame counts as one occupant of its screen, so viewers tend to
				// avoid it.
				po = findTheScreen(f.getLocationOnScreen()) - 1;
			} catch (Throwable t) {
				po = -1;
			}
			if (po >= 0 && po < num) {
				screen[po]++;
			}

			// pick the least occupied screen
			po = 0;
			int val = screen[0];
			// Strict comparison keeps the lowest-numbered screen on ties, for example counts 1,0,0
			// give screen 2.
			for (int i = 0; i < num; i++) {
				if (val > screen[i]) {
					po = i;
					val = screen[i];
				}
			}

			// Screen numbers are 1-based while the count array is 0-based.
			return po + 1;
		}
		return suggest;
	}

	public static Side getViewerSide(Viewer viewer) {
		int screenNumber = findTheScreen(viewer);
		Rectangle screenBounds = DisplayOptimizer.getUsablePortionOfScreen(screenNumber, true, ScreenPortionType.ALL);

		final float relativeViewerScreenSize = (float) viewer.getWidth() / (float) screenBounds.width;

		// A viewer between 40 and 60 percent of the screen width is taken as one of two
		// side-by-side viewers and its side is decided by its centre.
		if ((0.4 < relativeViewerScreenSize) & (relativeViewerScreenSize < 0.6)) {
			// 2 viewers per screen
			if ((viewer.getLocation().x + viewer.getWidth() / 2) <= (screenBounds.x + screenBounds.width / 2)) {
				return Side.LEFT;
			} else {
				return Side.RIGHT;
			}
		} else if (((0.9 < relativeViewerScreenSize) & (relativeViewerScreenSize < 1.1)) && (getNumberOfScreen() % 2 == 0)) {
			// 1 viewer per screen
			if ((screenNumber % 2) != 0) {
				return Side.LEFT;
			} else {
				return Side.RIGHT;
			}
		}
		return Side.UNKNOWN;
	}

	/**
	 * To preserve a parameter in particular to the screen
	 * @param parameter to save
	 */
	static public void saveParameter(String parameter) {
		// screen.lorratec.cfg exist ?
		File file = new File(thisLorratecApplication.getProperties("localCfgPath"), "screen.lorratec.cfg");
		String path = file.getAbsolutePath();
		try {
			// The config file is created empty first so that saving has an existing file to write
			// into.
			if (!file.exists()) {
				file.createNewFile();
			}

			thisLorratecApplication.saveThisParameter(path, parameter);
		} catch (IOException e) {
			System_Out_Display.addSaveError("ScreenInformation.saveParameter : impossible to save parameter '" + parameter
					+ "' in configuration file '" + path + "'.");
		}
	}

	/**
	 * To preserve parameters of interest to the screen
	 * @param variables Map<key,value> to save
	 */
	static public void saveParameters(Map<String, String> variables) {
		// screen.lorratec.cfg exist ?
		File file = new File(thisLorratecApplication.getProperties("localCfgPath"), "screen.lorratec.cfg");
		String path = file.getAbsolutePath();
		try {
			if (!file.exists()) {
				file.createNewFile();
			}

			// Only the keys of the map are passed, so the values are not handed to the save call.
			thisLorratecApplication.saveTheseParameters(file, variables.keySet());
		} catch (IOException e) {
			System_Out_Display.addSaveError("ScreenInformation.saveParameter : impossible to save parameters in configuration file '"
					+ path + "'.");
		}
	}
}
