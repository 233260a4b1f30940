/*
 * Manages a single black background window that covers two screen widths starting at the first
 * screen, placed behind the application while a mammography layout loads. show places and raises
 * the window, and displaySlotTexts fills it with one panel per screen showing a loading or "no
 * image" message for each display slot. The slot states come from the shared DisplaySlotManager.
 * hide disposes the window and drops both panels, so displaySlotTexts must run again after the
 * next show to put text back.
 */
package lorratec.om.image.mammo.background;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import lorratec.awt.ScreenUtilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.enums.HistoryOrdering;
import lorratec.om.hangingprotocol.wrappedcomponent.Screen;
import lorratec.om.image.displaySlot.DisplaySlot;
import lorratec.om.image.displaySlot.DisplaySlotManager;
import lorratec.util.Language;

public final class MammoBackgroundManager
{

   private static final MammoBackgroundManager INSTANCE         = new MammoBackgroundManager();
   /**
    * Pixel height of the empty black strip kept at the top of the window above the slot texts.
    */
   private static final int                    PREVIEWER_HEIGHT = 173;
   /**
    * Created with no owner and no graphics configuration, so it has no title bar or decorations.
    */
   private final Window                        backgroundWindow = new Window(null, null);
   private final DisplaySlotManager            displaySlotManager = DisplaySlotManager.getInstance();
   private Container                           slotContainer;
   private JPanel                              previewerPanel;


   public static MammoBackgroundManager getInstance()
   {
      return INSTANCE;
   }

   private MammoBackgroundManager()
   {

   }

   public void show()
   {
      Point leftCorner = ScreenUtilities.getScreenLeftCorner(1);
      Dimension dim = ScreenUtilities.getOneScreenSize();
      Rectangle bounds = new Rectangle(leftCorner.x, leftCorner.y, dim.width * 2, dim.height);
      backgroundWindow.setBackground(Color.BLACK);
      backgroundWindow.toFront();
      backgroundWindow.setBounds(bounds);
      backgroundWindow.setVisible(true);
      // The reference frame is sent back only when it overlaps the background; otherwise the
      // background would cover it.
      if (referenceFrameIntersectsBackground(bounds))
      {
         thisLorratecApplication.getReferenceFrame().toBack();
      }
   }

   public void hide()
   {
      backgroundWindow.setVisible(false);
      backgroundWindow.removeAll();
      backgroundWindow.dispose();
      slotContainer = null;
      previewerPanel = null;
      thisLorratecApplication.getReferenceFrame().toFront();
   }

   public void displaySlotTexts()
   {
      // Previous panels are removed before the empty check, so with no screens the window is left
      // plain black.
      Collection<Screen> screens = displaySlotManager.getOptimizedScreens(true).values();
      if (slotContainer != null)
      {
         backgroundWindow.remove(slotContainer);
         slotContainer = null;
      }
      if (previewerPanel != null)
      {
         backgroundWindow.remove(previewerPanel);
         previewerPanel = null;
      }
      if (screens.isEmpty())
      {
         return;
      }

      previewerPanel = new JPanel();
      previewerPanel.setBackground(Color.BLACK);
      previewerPanel.setPreferredSize(new Dimension(backgroundWindow.getWidth(), PREVIEWER_HEIGHT));
      backgroundWindow.add(previewerPanel, BorderLayout.PAGE_START);

      slotContainer = new JPanel();
      slotContainer.setBackground(Color.BLACK);
      // The column count includes screens with id -1, which are skipped below, so their columns
      // stay empty.
      slotContainer.setLayout(new GridLayout(1, screens.size()));
      backgroundWindow.add(slotContainer, BorderLayout.CENTER);

      for (Screen screen : screens)
      {
         if (screen.getId() != -1)
         {
            addScreenPanel(screen);
         }
      }
      backgroundWindow.revalidate();

   }

   private JPanel addScreenPanel(Screen screen)
   {
      JPanel screenPanel = new JPanel();
      screenPanel.setBackground(Color.BLACK);
      screenPanel.setFocusable(false);
      // One label per viewer cell, filled row by row to match the grid.
      screenPanel.setLayout(new GridLayout(screen.getViewerVertically(), screen.getViewerHorizontally()));
      slotContainer.add(screenPanel);
      int fontSize = 12;
      // The 12 or 18 pixel size goes into the HTML style of each label's text.
      if (UIManager.getBoolean("Lorratec.HighResolution"))
      {
         fontSize = (int) (fontSize * 1.5);
      }
      for (int i = 0; i < screen.getViewerVertically(); ++i)
      {
         for (int j = 0; j < screen.getViewerHorizontally(); ++j)
         {
            boolean hasViewers = hasViewer(screen.getId(), i, j);
            boolean isHistorySlot = isHistorySlot(screen.getId(), i, j);
            JLabel label;
            // Slots with viewers show a loading message and slots without show a "not available"
            // message, each with a history variant.
            label = new JLabel(hasViewers ? isHistorySlot
                  ? String.format("<html><p style=\"font-size:%spx\">", String.valueOf(fontSize)) + Language.translate("Loading History Image(s)") + "<br/>"
                        + Language.translate("Please wait...") + "</p></html>"
                  : String.format("<html><p style=\"font-size:%spx\">", String.valueOf(fontSize)) + Language.translate("Loading Image(s)") + "<br/>"
                        + Language.translate("Please wait...") + "</p></html>"
                  : isHistorySlot ? "<html><p style=\"font-size:" + fontSize + "px\">" + Language.translate("No History Available") + "</p></html>"
                        : "<html><p style=\"font-size:" + fontSize + "px\">" + Language.translate("No Image Available") + "</p></html>",
                  JLabel.CENTER);
            label.setBackground(Color.BLACK);
            label.setFont(new Font("Arial", Font.PLAIN, 16));
            label.setFocusable(false);
            screenPanel.add(label);
         }
      }
      return screenPanel;
   }

   private boolean hasViewer(int screenId, int row, int column)
   {
      // A missing slot counts as having no viewers.
      DisplaySlot slot = displaySlotManager.getSlot(screenId, row, column);
      if (slot != null)
      {
         return slot.hasViewers();
      }
      return false;
   }

   private boolean isHistorySlot(int screenId, int row, int column)
   {
      boolean result = false;
      DisplaySlot slot = displaySlotManager.getSlot(screenId, row, column);
      if (slot != null && slot.getCheck() != null)
      {
         // A slot counts as history when its check expression selects non-current studies.
         result = slot.getCheck().toString().contains("study.isCurrentStudy=0");
      }
      // Descending history order reverses the meaning of the check, so the result is flipped.
      if (displaySlotManager.getHP() != null && displaySlotManager.getHP().getCompareWithHistoryOrder() == HistoryOrdering.DESCENDING)
      {
         result = !result;
      }
      return result;
   }

   private boolean referenceFrameIntersectsBackground(Rectangle backgroundBounds)
   {
      // An empty intersection means the two rectangles do not overlap.
      Rectangle intersection = backgroundBounds.intersection(thisLorratecApplication.getReferenceFrame().getBounds());
      return !intersection.isEmpty();
   }

   public Window getBackgroundWindow()
   {
      return backgroundWindow;
   }

}
