/*
 * Base Swing dialog that can keep its size and position across runs in java.util.prefs user
 * preferences. Keys are "dialogWidth", "dialogHeight", "dialogX" and "dialogY" followed by
 * getDialogId(), under the node for the subclass's package. pack() restores the saved values when
 * the matching flags are set, caps the size to one screen, and calls positionRelativeToOwner only
 * when no position was restored. dispose() saves the values again, then closes the window on the
 * event dispatch thread. The static helpers work for any component and class.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.util.AbstractDialogCommon;

public abstract class AbstractDialog extends AbstractDialogCommon {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * False by default; set it before pack and dispose so both restore and save apply.
     */
    private boolean saveDialogSize;

    private boolean saveDialogPosition;

    /**
     * True when a non-null owner was passed to the constructor.
     */
    private final boolean hasParent;

    /** The panel of the buttons of the dialog (the one of {@link #getButtonPanel()}) */
    protected final JPanel buttonsPanel = getButtonPanel();

    public AbstractDialog(Frame owner, String title) {
        super(owner, title);
        hasParent = owner != null;
    }

    public AbstractDialog(Dialog owner, String title) {
        super(owner, title);
        hasParent = owner != null;
    }

    protected void setButtonPanelConstraints(Object constraints) {
        buttonPanelConstraints = constraints;

    }

    @Override
    public void pack() {
        Dimension maxSize = ScreenUtilities.getOneScreenSize();
        super.pack();

        if (saveDialogSize) {
            // Restoring changes the preferred size, which is read below, so a saved size replaces
            // the packed one but is still capped to the screen.
            restoreSizeFromPreferences(this, this.getClass(), getDialogId());
        }
        boolean positionRestored = false;
        if (saveDialogPosition){
            restorePositionFromPreferences(this,this.getClass(),getDialogId());
            // When no stored or visible position is found, the restore sets the location to
            // (-1,-1). Any other coordinate counts as restored.
            positionRestored = getX() != -1 || getY() != -1;
        }
        Dimension size = getPreferredSize();
        // Each side is capped on its own: a preferred 2400x900 on a 1920x1080 screen gives
        // 1920x900.
        Dimension actualSize =
            new Dimension(Math.min(size.width, maxSize.width), Math.min(size.height, maxSize.height));
        setSize(actualSize);

        // This runs only when no position was restored, so a restored position is kept.
        if (!positionRestored) {
            positionRelativeToOwner();
        }
    }

    /**
     * Get the dialog ID. The information is used, for example, to
     * store and restore the location and its size.
     * 
     * @return the dialog ID, empty by default
     */
    protected String getDialogId() {
        // With the empty default, every dialog class in one package shares the same keys, such as
        // "dialogWidth".
        return "";
    }

    /**
     * Centers the container on the first screen.
     */
    public static void positionRelativeToScreen(Container menu) {
        positionRelativeCenteredToBounds(menu, ScreenInformation.getInstance().getList().get(0).getBounds(true));
    }

    /**
     * Registers a callback action for the Esc key.
     */
    public static void addEscapeActionListener(final JFrame frame, final ActionListener listener) {
        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Esc triggers the listener
        // whichever child of the focused frame holds focus.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        frame.getRootPane().registerKeyboardAction(listener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Allow to save the dialog size.
     *
     * @param isSaveDialogSize
     */
    public void setSaveDialogSize(boolean isSaveDialogSize) {
        this.saveDialogSize = isSaveDialogSize;

    }

    public void setSaveDialogPosition(boolean isDialogPositionSaved){
        this.saveDialogPosition = isDialogPositionSaved;
    }

    @Override
    public void dispose() {
        // Saving runs before closing, so the bounds stored are the ones the dialog had while
        // shown.
        if (saveDialogSize) {
            saveSizeInpreferences(this, this.getClass(), getDialogId());
        }
        if (saveDialogPosition){
            savePositionInPreferences(this,this.getClass(),getDialogId());
        }
        // dispose on the event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            super.dispose();
        }
        else {
            // Off the event dispatch thread only the close is queued; preferences were already
            // written on the calling thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    AbstractDialog.super.dispose();
                }
            });
        }
    }

    public static void saveSizeInpreferences(Component comp, Class clazz, String id) {
        try {
            // The node depends only on the class's package, so classes in one package that use the
            // same id overwrite each other's values.
            Preferences preferences = Preferences.userNodeForPackage(clazz);
            preferences.putInt("dialogWidth" + id, comp.getWidth());
            preferences.putInt("dialogHeight" + id, comp.getHeight());
        }
        catch (RuntimeException e) {
            // Runtime failures are logged and not rethrown, so saving never interrupts dispose.
            LOGGER.error(e.getMessage(), e);
        }
    }

    public static void restoreSizeFromPreferences(Component comp, Class clazz, String id) {
        try {
            Preferences preferences = Preferences.userNodeForPackage(clazz);
            String dialogId = id;
            int width = preferences.getInt("dialogWidth" + dialogId, -1);
            int height = preferences.getInt("dialogHeight" + dialogId, -1);
            // Only positive values are applied. The default of -1, or a stored 0, leaves the
            // packed preferred size as it is.
            if (width > 0 && height > 0) {
                comp.setPreferredSize(new Dimension(width, height));
            }
        }
        catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public static void savePositionInPreferences(Component comp ,Class clazz,String dialogId){
        try{
            Preferences preferences = Preferences.userNodeForPackage(clazz);
            preferences.putInt("dialogX"+dialogId,comp.getX());
            preferences.putInt("dialogY"+dialogId, comp.getY());
        }
        catch (RuntimeException e){
            LOGGER.error(e.getMessage(),e);
        }
    }

    public static void restorePositionFromPreferences(Component comp ,Class clazz,String id){
        try{
            Preferences preferences = Preferences.userNodeForPackage(clazz);
            String dialogId = id;
            int x=  preferences.getInt("dialogX"+dialogId,-1);
            int y = preferences.getInt("dialogY"+dialogId,-1);
            // Visibility is judged at the window's center. A stored corner of (100,50) with a
            // 400x300 preferred size gives a center of (300,200).
            Point center = new Point(x+comp.getPreferredSize().width/2, y+comp.getPreferredSize().height/2);
            boolean isCenterVisible = false;
            GraphicsEnvironment localGE = GraphicsEnvironment.getLocalGraphicsEnvironment();
            for (GraphicsDevice gd : localGE.getScreenDevices()) {
                for (GraphicsConfiguration graphicsConfiguration : gd.getConfigurations()) {
                    // The center counts as visible if any configuration of any screen device
                    // contains it.
                    if(graphicsConfiguration.getBounds().contains(center))
                        isCenterVisible = true;
                }

            }
            // An off-screen saved position is replaced by (-1,-1), which pack then treats as not
            // restored.
            if(!isCenterVisible){
                x = -1;
                y = -1;
            }
            // Bounds are set in every case, using the preferred size for width and height.
            comp.setBounds(x,y,comp.getPreferredSize().width,comp.getPreferredSize().height);

        }catch (Throwable e){
            LOGGER.error(e.getMessage(),e);
        }
    }

    public boolean hasParent() {
        return hasParent;
    }
}
