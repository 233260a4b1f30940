package lorratec.awt;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;

import lorratec.entity.LookAndFeelManager;
import lorratec.util.ImageIconManagerCommon;

/**
 * Lazily created singleton, not synchronized, so the first getInstance call should come from a
 * single thread.
 */
public class ImageIconManager extends ImageIconManagerCommon {

    private static ImageIconManager instance = null;

    /**
     * Get unique instance
     * 
     * @return the shared ImageIconManager instance, created on first call
     */
    public static ImageIconManager getInstance() {
        if (instance == null) {
            instance = new ImageIconManager();
        }
        return instance;
    }

    /**
     * @param relativeFileName
     *            the icon file name, which will be made absolute thanks to the relative path
     * @return an icon drawn from the absolute file name; if icon can't be found, reuse a generic and explicit icon
     *         ('action.gif') or, if this can't be loaded, a drawn image
     */
    @Override
    public ImageIcon retrieveDefaultIcon(String relativeFileName) {
        // Try input icon
        ImageIcon icon = retrieveIconFromPath(getIconPath(relativeFileName));
        // If can't, try 'unknown' icon
        if (icon == null) {
            // Falls back to a generic icon, then to a drawn image, so the result is never null.
            icon = retrieveIconFromPath(getIconPath("action.gif"));
        }
        // Else, draw an icon
        if (icon == null) {
            icon = new ImageIcon(getDefaultImage());
        }
        return icon;
    }

    /**
     * @return the icon file from the look and feel icons if it exists there, otherwise from the local icons; the
     *         result is cached
     */
    @Override
    public File getIconPath(String relativeFileName) {
        // The cache maps names to a resolved file even when the local file does not exist. A
        // look-and-feel change after the first lookup is therefore not seen.
        File file = fileNameToExistingFile.get(relativeFileName);
        if (file != null) {
            return file; // Already found
        }
        String lookAndFeelIconsPath = getLookAndFeelIconsPath();
        if (lookAndFeelIconsPath != null) {
            file = new File(lookAndFeelIconsPath, relativeFileName); // Try look and feel icons
        }
        // The look-and-feel copy wins only if it exists; otherwise the installation path is used
        // without checking that it exists.
        if (file == null || !file.exists()) {
            file = new File(getLocalIconsPath(), relativeFileName); // Try installation icons
        }
        fileNameToExistingFile.put(relativeFileName, file);
        return file;
    }

    /**
     * @return the path to look and feel icons, or <code>null</code> if no look and feel, old look and feel or if icons
     *         are unspecified
     */
    private String getLookAndFeelIconsPath() {
        String result = null;
        ILookAndFeel lookAndFeel = LookAndFeelManager.getInstance().getLookAndFeel();
        if (lookAndFeel != null) {
            File lookAndFeelIcons = lookAndFeel.getIconsPath(new File(getLocalIconsPath()));
            if (lookAndFeelIcons != null) {
                result = lookAndFeelIcons.getPath();
            }
        }
        return result;
    }

    /**
     * Constructor.
     */
    protected ImageIconManager() {
    }

    /**
     * Creates a cursor and returns it.
     * 
     * @param iconFileName
     *            the file name of the cursor without any path
     * @return a cursor, or <code>null</code> if the icon file doesn't exist
     */
    public Cursor createCustomCursor(String iconFileName) {
        Toolkit kit = Toolkit.getDefaultToolkit();
        File iconFile = getIconPath(iconFileName);
        if (iconFile != null && iconFile.exists()) {
            // Uses (10, 10) as the cursor hotspot.
            return kit.createCustomCursor(kit.getImage(iconFile.getPath()), new Point(10, 10), "CursorDrag2dInstance");
        }
        return null;
    }

}
