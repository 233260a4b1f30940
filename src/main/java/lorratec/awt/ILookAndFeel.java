package lorratec.awt;

import java.awt.Frame;
import java.io.File;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * Pluggable look and feel, identified by getId.
 */
public interface ILookAndFeel {

    /**
     * @return an id unique among the registered look and feels; for example Synthetica
     */
    public String getId();

    /**
     * @return a readable name representing this look and feel; for example Synthetica 1.2 Charcoal
     */
    public String getName();

    /**
     * Install this look and feel, using the specified keyboard feedback to modify components sizes accordingly (used
     * for screenshots, presentations, accessibility)
     * 
     * @param keyboardFeedbackValue
     *            indicate how the user hits keyboard when using application, used to make components larger or smaller
     *            accordingly; may be 0 if unspecified or user cancelled the dialog
     */
    public void setLookAndFeel(int keyboardFeedbackValue);

    /**
     * @param localIconsPath
     *            the path to local icons
     * @return the path to specific icons for this look and feel, or <code>null</code> to use the local ones
     */
    public File getIconsPath(File localIconsPath);

    /**
     * Customize a menu bar according to this look and feel conventions, including horizontal versus vertical menu
     * layout, background color, icons size and so on; note that not all objects of the menu bar may be visible at the
     * same the.<br>
     * Current look and feel was already selected by <code>setVisible()</code> method.
     * 
     * @param owner
     *            the frame containing the menu bar
     * @param menuBar
     *            a menu bar belonging to owner
     */
    public void customizeMenuBar(Frame owner, JMenuBar menuBar);

    /**
     * Customize a tool bar according to this look and feel conventions, including arrangement of its components,
     * background color, icons size and so on; note that not all objects of the tool bar may be visible at the same the.<br>
     * Current look and feel was already selected by <code>setVisible()</code> method.
     * 
     * @param owner
     *            the frame containing the menu bar
     * @param toolBar
     *            a tool bar belonging to owner
     */
    public void customizeToolBar(Frame owner, JToolBar toolBar);
}
