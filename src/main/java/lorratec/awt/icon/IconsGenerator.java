/*
 * Command-line tool that takes every PNG file in a fixed source folder and renders its five state
 * variants with a `RoundedIconEffectsFactoryDark` at 74×74. Each variant is written under the same
 * file name into a per-state subfolder of the destination folder. A failure on one file is printed
 * and the loop moves on to the next.
 */
package lorratec.awt.icon;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class IconsGenerator {

	public static void main(String[] args) {
		File sourceFolder = new File("C:\\temp\\icons\\original");
		File destinationFolder = new File("C:\\temp\\icons\\generated");

		IconEffectsFactory factory = new RoundedIconEffectsFactoryDark(false);
		Dimension iconsDimension = new Dimension(74, 74);

		File[] iconsList = sourceFolder.listFiles(new PNGFilenameFilter());

		for (File iconFile : iconsList) {
			try {
				generateAllVersions(iconFile, destinationFolder, factory, iconsDimension);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes to the subfolders "normal", "normalHover", "selected", "selectedHover" and
	 * "disabled". Throws `IllegalArgumentException` when the path does not exist or is not a
	 * regular file.
	 */
	public static void generateAllVersions(File originalIcon, File destinationDirectory, IconEffectsFactory factory, Dimension dim) throws IOException {
		if (originalIcon.exists() && originalIcon.isFile()) {
			BufferedImage buff = ImageIO.read(originalIcon);
			ImageIcon icon = new ImageIcon(buff);

			// Normal
			File normalDir = new File(destinationDirectory, "normal");
			saveImageIcon(normalDir, originalIcon.getName(), factory.createNormalIcon(icon, dim));

			// Normal over
			File normalHoverDir = new File(destinationDirectory, "normalHover");
			saveImageIcon(normalHoverDir, originalIcon.getName(), factory.createNormalOverIcon(icon, dim));

			// Selected
			File selectedDir = new File(destinationDirectory, "selected");
			saveImageIcon(selectedDir, originalIcon.getName(), factory.createSelectedIcon(icon, dim));

			// Selected over
			File selectedHoverDir = new File(destinationDirectory, "selectedHover");
			saveImageIcon(selectedHoverDir, originalIcon.getName(), factory.createSelectedOverIcon(icon, dim));

			// Disabled
			File disabledDir = new File(destinationDirectory, "disabled");
			saveImageIcon(disabledDir, originalIcon.getName(), factory.createDisableIcon(icon, dim));
		} else {
			throw new IllegalArgumentException("The provided file [" + originalIcon.getAbsolutePath() + "] doesn't exist or is not a good file!");
		}
	}

	/**
	 * Draws the icon into a premultiplied ARGB image of the icon's own width and height. It
	 * creates the target folder when needed and writes the image as PNG, replacing any file
	 * already there.
	 */
	public static void saveImageIcon(File destinationDirectory, String filename, ImageIcon icon) throws IOException {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics g = image.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, null);
		g.dispose();

		File destinationFile = new File(destinationDirectory, filename);
		destinationDirectory.mkdirs();
		if (!destinationFile.exists()) {
			destinationFile.createNewFile();
		}
		ImageIO.write(image, "png", destinationFile);
	}

	/**
	 * Matches only names ending in ".png" or ".PNG"; mixed-case endings such as ".Png" are
	 * rejected.
	 */
	public static class PNGFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".png") || name.endsWith(".PNG");
		}
	}
}
