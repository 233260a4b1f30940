package lorratec.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuBar;

import lorratec.generic.thisLorratecApplication;

/**
 * The screen layout configured for the viewers (screen.lorratec.cfg, see ScreenConfigurationGUI):
 * the viewer screens are numbered from 1 in the order of the "screenCorner" property, all have the
 * size "imageBounds"; the browser has the bounds "browserBounds", the frozen display the bounds
 * "frozenDisplayBounds", and "deadScreens" lists the screens not to use.
 */
public class ScreenUtilitiesCommon
{
	/** How the viewer screens stand. */
	public enum ScreenOrientation
	{
		HORIZONTAL, VERTICAL
	}

	protected ScreenUtilitiesCommon()
	{
	}

	private static int[] readInts(String property)
	{
		// The property is looked up again on every call.
		String value = thisLorratecApplication.getProperties(property, "");
		if (value == null || value.trim().isEmpty())
		{
			return new int[0];
		}
		// Entries are split on commas or semicolons. Malformed entries are dropped, so later
		// values move up: "0,x,1920" gives {0, 1920}.
		String[] parts = value.split("[,;]");
		List<Integer> numbers = new ArrayList<Integer>();
		for (String part : parts)
		{
			try
			{
				numbers.add(Integer.parseInt(part.trim()));
			}
			catch (NumberFormatException e)
			{
				// a malformed entry is skipped
			}
		}
		int[] result = new int[numbers.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = numbers.get(i);
		}
		return result;
	}

	/**
	 * @return the number of viewer screens, at least 1
	 */
	public static int getNumberOfScreen()
	{
		int[] value = readInts("numberOfScreen");
		// Only a positive first value counts. Otherwise the physical screens are counted, with 1
		// when headless.
		if (value.length > 0 && value[0] > 0)
		{
			return value[0];
		}
		return Math.max(1, GraphicsEnvironment.isHeadless() ? 1
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length);
	}

	/**
	 * @return the size of one viewer screen
	 */
	public static Dimension getOneScreenSize()
	{
		int[] value = readInts("imageBounds");
		// Both width and height must be positive, else the primary screen size is used.
		if (value.length >= 2 && value[0] > 0 && value[1] > 0)
		{
			return new Dimension(value[0], value[1]);
		}
		return getDefaultScreenBounds().getSize();
	}

	/**
	 * @param screen the number of a viewer screen, from 1
	 * @return its upper left corner
	 */
	public static Point getScreenLeftCorner(int screen)
	{
		int[] corners = readInts("screenCorner");
		// screenCorner holds x,y pairs in screen order: screen 3 reads entries 4 and 5.
		int index = 2 * (screen - 1);
		if (screen >= 1 && index + 1 < corners.length)
		{
			return new Point(corners[index], corners[index + 1]);
		}
		List<Rectangle> devices = getDeviceBounds();
		if (screen >= 1 && screen <= devices.size())
		{
			return devices.get(screen - 1).getLocation();
		}
		// Last fallback puts the screens side by side from x 0: screen 3 of 1920 wide screens
		// starts at (3840, 0). Screens below 1 give (0, 0).
		Dimension size = getOneScreenSize();
		return new Point(Math.max(0, screen - 1) * size.width, 0);
	}

	/**
	 * @return the viewer screen holding the point, or the nearest one
	 */
	public static int findTheScreen(Point point)
	{
		Dimension size = getOneScreenSize();
		int best = 1;
		double bestDistance = Double.MAX_VALUE;
		// The first screen holding the point wins. Otherwise the nearest centre wins, the lower
		// number on a tie.
		for (int screen = 1; screen <= getNumberOfScreen(); screen++)
		{
			Rectangle bounds = new Rectangle(getScreenLeftCorner(screen), size);
			if (bounds.contains(point))
			{
				return screen;
			}
			double distance = point.distance(bounds.getCenterX(), bounds.getCenterY());
			if (distance < bestDistance)
			{
				bestDistance = distance;
				best = screen;
			}
		}
		return best;
	}

	/**
	 * @return the viewer screen holding the middle of the rectangle
	 */
	public static int findTheScreen(Rectangle bounds)
	{
		return findTheScreen(new Point((int) bounds.getCenterX(), (int) bounds.getCenterY()));
	}

	/**
	 * @return the viewer screen holding the middle of the component
	 */
	public static int findTheScreen(Component component)
	{
		Rectangle bounds = component.getBounds();
		// getLocationOnScreen throws when the component is not showing. In that case the bounds
		// relative to the parent are used as they are.
		if (component.isShowing())
		{
			bounds.setLocation(component.getLocationOnScreen());
		}
		return findTheScreen(bounds);
	}

	/**
	 * @return whether the viewer screen is listed in "deadScreens"
	 */
	public static boolean isThisScreenDead(int screen)
	{
		for (int dead : readInts("deadScreens"))
		{
			if (dead == screen)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @param display the number of a screen counted from the upper left, row after row, from 1
	 * @return the number of that screen in the configuration
	 */
	public static int convertDisplayToMatrixScreenNumber(int display)
	{
		List<Integer> screens = new ArrayList<Integer>();
		for (int screen = 1; screen <= getNumberOfScreen(); screen++)
		{
			screens.add(screen);
		}
		final int[] corners = readInts("screenCorner");
		// The number is given back unchanged when it is out of range or a screen lacks its corner
		// pair.
		if (display < 1 || display > screens.size() || corners.length < 2 * screens.size())
		{
			return display;
		}
		// Sorts by top, then by left, i.e. row after row. With corners 1:(1920,0), 2:(0,0),
		// 3:(0,1080), display 1 is screen 2, display 2 is screen 1 and display 3 is screen 3.
		Collections.sort(screens, new Comparator<Integer>()
		{
			@Override
			public int compare(Integer s1, Integer s2)
			{
				int y = Integer.compare(corners[2 * (s1 - 1) + 1], corners[2 * (s2 - 1) + 1]);
				return y != 0 ? y : Integer.compare(corners[2 * (s1 - 1)], corners[2 * (s2 - 1)]);
			}
		});
		return screens.get(display - 1);
	}

	/**
	 * @return HORIZONTAL when the viewer screens are wider than high
	 */
	public static ScreenOrientation getScreensOrientation()
	{
		Dimension size = getOneScreenSize();
		// A square screen counts as horizontal.
		return size.width >= size.height ? ScreenOrientation.HORIZONTAL : ScreenOrientation.VERTICAL;
	}

	/**
	 * @return whether the viewer screens are higher than wide
	 */
	public static boolean isVerticalScreen()
	{
		return getScreensOrientation() == ScreenOrientation.VERTICAL;
	}

	/**
	 * @param current true for the bounds the browser has now, when it is shown; false for the
	 *        configured ones
	 * @return x, y, width and height of the browser
	 */
	public static int[] getBrowserBounds(boolean current)
	{
		Frame browser = thisLorratecApplication.getReferenceFrame();
		// The live bounds are used only while the frame is showing. Otherwise the configured
		// bounds are used, then the primary screen.
		if (current && browser != null && browser.isShowing())
		{
			Rectangle r = browser.getBounds();
			return new int[] { r.x, r.y, r.width, r.height };
		}
		int[] value = readInts("browserBounds");
		// Only width and height must be positive; x and y may be negative for screens left of or
		// above the primary one.
		if (value.length >= 4 && value[2] > 0 && value[3] > 0)
		{
			return new int[] { value[0], value[1], value[2], value[3] };
		}
		Rectangle r = getDefaultScreenBounds();
		return new int[] { r.x, r.y, r.width, r.height };
	}

	/**
	 * @return the browser bounds as a rectangle, see getBrowserBounds
	 */
	public static Rectangle getBrowserBoundsRectangle(boolean current)
	{
		int[] b = getBrowserBounds(current);
		return new Rectangle(b[0], b[1], b[2], b[3]);
	}

	/**
	 * @return the screen configured for the browser ("browserScreen"), or else the viewer screen
	 *         holding it
	 */
	public static int getBrowserScreenNumber()
	{
		int[] value = readInts("browserScreen");
		if (value.length > 0 && value[0] > 0)
		{
			return value[0];
		}
		return findTheScreen(getBrowserBoundsRectangle(true));
	}

	/**
	 * @return whether the browser stands on a screen of its own, apart from the viewer screens
	 */
	public static boolean isLorratecAdminScreenPresent()
	{
		// Uses the configured bounds, not the live ones. Only the middle point is tested, so a
		// browser overlapping a viewer screen still counts as apart.
		Rectangle browser = getBrowserBoundsRectangle(false);
		Point middle = new Point((int) browser.getCenterX(), (int) browser.getCenterY());
		Dimension size = getOneScreenSize();
		for (int screen = 1; screen <= getNumberOfScreen(); screen++)
		{
			if (new Rectangle(getScreenLeftCorner(screen), size).contains(middle))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the bounds of the frozen display, null when none is configured
	 */
	public static Rectangle getFrozenDisplayBounds()
	{
		int[] value = readInts("frozenDisplayBounds");
		if (value.length >= 4 && value[2] > 0 && value[3] > 0)
		{
			return new Rectangle(value[0], value[1], value[2], value[3]);
		}
		return null;
	}

	/**
	 * @return whether the point lies in the frozen display
	 */
	public static boolean isInFrozenDisplayBounds(Point point)
	{
		Rectangle frozen = getFrozenDisplayBounds();
		return frozen != null && point != null && frozen.contains(point);
	}

	/**
	 * @param point x and y
	 * @return whether the point lies on the primary screen
	 */
	public static boolean isOnPrimaryScreen(int[] point)
	{
		// The array must hold at least x and y.
		return getDefaultScreenBounds().contains(point[0], point[1]);
	}

	/**
	 * @return whether the viewer screens are more than the physical screens, several of them making
	 *         one continuous desktop
	 */
	public static boolean isContinuousScreens()
	{
		// With 4 viewer screens on 2 physical screens this is true. When headless no devices are
		// listed, so it is always true.
		return getNumberOfScreen() > getDeviceBounds().size();
	}

	/**
	 * @return whether the system draws invisible borders around the windows (Windows 10 and
	 *         later)
	 */
	public static boolean checkOsVersion()
	{
		if (!System.getProperty("os.name", "").startsWith("Windows"))
		{
			return false;
		}
		try
		{
			// "10.0" parses to 10. A version that does not parse as one number counts as false.
			return Double.parseDouble(System.getProperty("os.version", "0")) >= 10;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * @return whether the invisible window borders are to be taken off the viewer bounds
	 */
	public static boolean removeBorder()
	{
		return thisLorratecApplication.getBooleanProperty("windows.transparentBorder.remove", true) && checkOsVersion();
	}

	/**
	 * Enlarges the bounds by the invisible borders of the frame (sides and bottom), so that the
	 * visible part fills them, and moves their top down by the top of the extra insets.
	 */
	public static Rectangle adjustBounds(Rectangle bounds, Insets frameInsets, Insets extra)
	{
		Rectangle result = new Rectangle(bounds);
		if (frameInsets != null)
		{
			// The left border moves x left and widens, the right border widens, the bottom border
			// adds height. The top is left alone: (0,0,1920,1080) with borders 7 gives
			// (-7,0,1934,1087).
			result.x -= frameInsets.left;
			result.width += frameInsets.left + frameInsets.right;
			result.height += frameInsets.bottom;
		}
		if (extra != null)
		{
			// The top moves down and the height shrinks by the same amount, so the bottom edge
			// stays.
			result.y += extra.top;
			result.height -= extra.top;
		}
		return result;
	}

	/**
	 * Enlarges the bounds by the invisible borders of the frame (sides and bottom); the top stays so
	 * that the title and the menu bar of the frame stay on the screen.
	 */
	public static Rectangle adjustBounds(Rectangle bounds, Insets frameInsets, JMenuBar menuBar)
	{
		return adjustBounds(bounds, frameInsets, (Insets) null);
	}

	/**
	 * Takes the insets off the bounds of a toolbar: the sides, and at the top the bottom inset
	 * (the room taken by the window above the toolbar).
	 */
	public static Rectangle adjustBoundsForToolbars(Rectangle bounds, Insets insets)
	{
		// The insets must not be null. With (0,0,400,100), left 5, right 5 and bottom 8, the
		// result is (5,8,390,92).
		return new Rectangle(bounds.x + insets.left, bounds.y + insets.bottom, bounds.width - insets.left - insets.right,
				bounds.height - insets.bottom);
	}

	/**
	 * @return the bounds of the physical screen holding the point, the primary one if none does
	 */
	public static Rectangle getScreenBounds(Point point)
	{
		GraphicsConfiguration configuration = getGraphicsConfiguration(point);
		return configuration != null ? configuration.getBounds() : getDefaultScreenBounds();
	}

	/**
	 * @return the configuration of the physical screen holding the point, the primary one if none
	 *         does, null without screens
	 */
	public static GraphicsConfiguration getGraphicsConfiguration(Point point)
	{
		if (GraphicsEnvironment.isHeadless())
		{
			return null;
		}
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice device : environment.getScreenDevices())
		{
			GraphicsConfiguration configuration = device.getDefaultConfiguration();
			// Only each device's default configuration is checked; the first one holding the point
			// wins.
			if (configuration.getBounds().contains(point))
			{
				return configuration;
			}
		}
		return environment.getDefaultScreenDevice().getDefaultConfiguration();
	}

	private static List<Rectangle> getDeviceBounds()
	{
		List<Rectangle> bounds = new ArrayList<Rectangle>();
		if (!GraphicsEnvironment.isHeadless())
		{
			for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
			{
				bounds.add(device.getDefaultConfiguration().getBounds());
			}
		}
		return bounds;
	}

	private static Rectangle getDefaultScreenBounds()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			// Toolkit.getScreenSize throws HeadlessException, a RuntimeException, when headless,
			// and 1280x1024 is kept then.
			Dimension size = new Dimension(1280, 1024);
			try
			{
				size = Toolkit.getDefaultToolkit().getScreenSize();
			}
			catch (RuntimeException e)
			{
				// headless: keep the default size
			}
			return new Rectangle(size);
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
				.getBounds();
	}
}
