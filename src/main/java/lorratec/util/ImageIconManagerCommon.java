package lorratec.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Loads the icons of the program from the icons folder (property localIconsPath), keeping them in a
 * cache.
 */
public class ImageIconManagerCommon {

	private static ImageIconManagerCommon instance = null;

	/** The file found for each icon name. */
	protected final Map<String, File> fileNameToExistingFile = new ConcurrentHashMap<String, File>();

	/** The icons loaded, by file. */
	private final Map<File, ImageIcon> icons = new HashMap<File, ImageIcon>();

	private static Image defaultImage = null;

	protected ImageIconManagerCommon() {
	}

	/**
	 * @return the shared manager, created on first call
	 */
	public static synchronized ImageIconManagerCommon getInstance() {
		if (instance == null) {
			instance = new ImageIconManagerCommon();
		}
		return instance;
	}

	/**
	 * @return the folder of the icons of the installation
	 */
	protected String getLocalIconsPath() {
		return thisLorratecApplicationCommon.getProperties("localIconsPath");
	}

	/**
	 * @return the file of an icon of the icons folder
	 */
	public File getIconPath(String relativeFileName) {
		// get and put are not atomic: two threads may both build a File, but they build equal
		// ones. The path is kept from the first call, so a later change of localIconsPath is not
		// seen.
		File file = fileNameToExistingFile.get(relativeFileName);
		if (file == null) {
			file = new File(getLocalIconsPath(), relativeFileName);
			fileNameToExistingFile.put(relativeFileName, file);
		}
		return file;
	}

	/**
	 * @return the icon read from a file, null if it cannot be read
	 */
	public ImageIcon retrieveIconFromPath(File file) {
		if (file == null) {
			return null;
		}
		// icons is a plain HashMap, so every access goes through this lock; the file is read while
		// holding it, so callers wait for each other's reads.
		synchronized (icons) {
			ImageIcon icon = icons.get(file);
			// A file that could not be read is not cached and is read again on every call.
			if (icon == null && file.isFile()) {
				try {
					Image image = ImageIO.read(file);
					if (image == null) {
						// formats ImageIO does not read (e.g. some gif)
						image = java.awt.Toolkit.getDefaultToolkit().createImage(file.getPath());
					}
					icon = new ImageIcon(image);
					// A width of 0 or less means the image could not be decoded: it is not cached
					// and null is returned.
					if (icon.getIconWidth() > 0) {
						icons.put(file, icon);
					} else {
						icon = null;
					}
				} catch (IOException e) {
					System_Out_Display.addSaveError("Cannot read the icon " + file.getAbsolutePath() + ": " + e);
					icon = null;
				}
			}
			return icon;
		}
	}

	/**
	 * @return the icon of the icons folder, or a drawn icon when it cannot be read
	 */
	public ImageIcon retrieveDefaultIcon(String relativeFileName) {
		ImageIcon icon = retrieveIconFromPath(getIconPath(relativeFileName));
		// Each failure wraps the one shared default image in a new ImageIcon.
		return (icon == null) ? new ImageIcon(getDefaultImage()) : icon;
	}

	/**
	 * @return the icon of the icons folder (see {@link #retrieveDefaultIcon(String)}) scaled to a
	 *         height, keeping its proportions
	 */
	public ImageIcon retrieveDefaultIcon(String relativeFileName, int height) {
		return scale(retrieveDefaultIcon(relativeFileName), height);
	}

	/**
	 * @return the icon of the icons folder with this name scaled to a height, keeping its
	 *         proportions
	 */
	public ImageIcon retrieveIconFromName(String name, int height) {
		return scale(retrieveIconFromName(name), height);
	}

	private static ImageIcon scale(ImageIcon icon, int height) {
		// A height of 0 or less, an icon of unknown height or the height already asked for returns
		// the icon as it is.
		if (height <= 0 || icon.getIconHeight() <= 0 || icon.getIconHeight() == height) {
			return icon;
		}
		// Integer division keeps the ratio: 32x16 at height 10 gives width 20; a 1x100 icon gives
		// 0, raised to 1.
		int width = Math.max(1, icon.getIconWidth() * height / icon.getIconHeight());
		return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	/**
	 * @return the icon of the icons folder with this name (see {@link #retrieveDefaultIcon})
	 */
	public ImageIcon retrieveIconFromName(String name) {
		return retrieveDefaultIcon(name);
	}

	/**
	 * @return the icon of a file path, null if it cannot be read
	 */
	public ImageIcon retrieveIcon(String path) {
		return retrieveIconFromPath(new File(path));
	}

	/**
	 * @return the image of the icon of the icons folder with this name
	 */
	public Image retrieveImage(String name) {
		return retrieveIconFromName(name).getImage();
	}

	/**
	 * @return a drawn image (a red cross on a white square) for the icons that cannot be read
	 */
	public static synchronized Image getDefaultImage() {
		// Drawn only once and shared; the synchronized method keeps two threads from both drawing
		// it.
		if (defaultImage == null) {
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 16, 16);
			g.setColor(Color.GRAY);
			// drawRect covers width + 1 pixels, so 15 puts the border on the last pixel of the
			// 16-pixel image.
			g.drawRect(0, 0, 15, 15);
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(2));
			g.drawLine(4, 4, 11, 11);
			g.drawLine(11, 4, 4, 11);
			g.dispose();
			defaultImage = image;
		}
		return defaultImage;
	}
}
