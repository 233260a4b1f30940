/*
 * Button labelled with the preview frame's time-limit filter label; a right click opens a one-item
 * menu that saves the filter's properties, while any other button opens a popup listing the
 * filter's month limits plus an all-times entry. Choosing an entry changes the filter held by the
 * PreviewFrame and calls applyHistoryLimitationInTimeFilter, so the frame owns the filter state
 * and this button only edits it.
 */
package lorratec.om.image.previewer;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import lorratec.awt.GBC;
import lorratec.util.Language;

public class HistoryFilterButton extends JButton implements MouseListener  {

  /**
   * Captured once at construction, but the click handlers re-fetch the filter from previewFrame,
   * so a filter replaced later is still the one that gets changed.
   */
  private final PreviewerHistoryFilter filter;
  
  private final PreviewFrame previewFrame;
  

  public HistoryFilterButton(PreviewFrame previewFrame) {
    super(previewFrame.getHistoryLimitationInTimeFilter().getLabel());
    this.filter = previewFrame.getHistoryLimitationInTimeFilter();
    this.previewFrame = previewFrame;
    // Bold at 1.2 times the current size, truncated: a 12-point font becomes (int) 14.4 = 14.
    setFont(new Font(this.getFont().getName(), Font.BOLD, (int) (this.getFont().getSize() * 1.2)));
    setToolTipText(Language.translate("History filtering"));
    addMouseListener(this);
  }

  public void mouseClicked(MouseEvent e) {
    onPopUp(e);
  }

  public void mousePressed(MouseEvent e) {
    onPopUp(e);
  }

  private void onPopUp(MouseEvent e) {
    // The right button goes to the save menu; left, middle and any other button go to the month
    // chooser.
    if (SwingUtilities.isRightMouseButton(e)) {
      savePopUp(e);
    } else {
      configurationPopUp(e);
    }
  }

  private void savePopUp(MouseEvent e) {
    JPopupMenu saveMenu = new JPopupMenu();
    JMenuItem saveItem = new JMenuItem(Language.translate("Save history filtering"));
    saveItem.addActionListener(e2 -> previewFrame.getHistoryLimitationInTimeFilter().saveProperties());
    saveMenu.add(saveItem);
    Component mainWindow = this;
    saveMenu.show(mainWindow, e.getX(), e.getY());
  }

  private void configurationPopUp(MouseEvent e) {
    JPopupMenu selectAsCurrentFilterPopUp = new JPopupMenu();
    selectAsCurrentFilterPopUp.setLayout(new GridBagLayout());
    ButtonGroup radioButtonGroup = new ButtonGroup();
    Font font = new Font(selectAsCurrentFilterPopUp.getFont().getName(), Font.BOLD, selectAsCurrentFilterPopUp.getFont().getSize());
    Border emptyBorder = BorderFactory.createEmptyBorder();
    Insets insets = new Insets(0, 0, 0, 10);
    int index = 0;
    for (int i : filter.getMONTH()) {
      JMenuItem jRadioButton = new JMenuItem(i + Language.translate(" months"));
      jRadioButton.setBorder(emptyBorder);
      radioButtonGroup.add(jRadioButton);
      // The entry matching the active limit is disabled, so the current choice cannot be picked
      // again.
      if (filter.isEnabled() && filter.getLimitMonth() == i) {
        jRadioButton.setEnabled(false);
      }
      jRadioButton.addActionListener(e1 -> {
        PreviewerHistoryFilter filter = previewFrame.getHistoryLimitationInTimeFilter();
        // Re-checks the live filter at click time and applies only when the filter is off or set
        // to another month.
        if (!filter.isEnabled() || filter.getLimitMonth() != i) {
          filter.setEnabled(true);
          filter.setLimitMonth(i);
          previewFrame.applyHistoryLimitationInTimeFilter();
        }
      });
      GBC gbc = new GBC(index, 1);
      gbc.insets = insets;
      selectAsCurrentFilterPopUp.add(jRadioButton, gbc);
      index++;
    }
    // All times turns the filter off instead of setting a month; it is disabled when filtering is
    // already off.
    JMenuItem jRadioButton = new JMenuItem(Language.translate("All times"));
    jRadioButton.setBorder(emptyBorder);
    jRadioButton.addActionListener(e12 -> {
      previewFrame.getHistoryLimitationInTimeFilter().setEnabled(false);
      previewFrame.applyHistoryLimitationInTimeFilter();
    });
    if (!filter.isEnabled()) {
      jRadioButton.setEnabled(false);
    }

    radioButtonGroup.add(jRadioButton);
    GBC gbc = new GBC(index, 1);
    gbc.insets = insets;
    selectAsCurrentFilterPopUp.add(jRadioButton, gbc);
    GBC gbc1 = new GBC(0, 0);
    JLabel jLabel = new JLabel(Language.translate("Change history filtering: "));
    // The label sits in row 0 and spans as many columns as there are month entries; with limits 3,
    // 6 and 12 it spans three, while All times takes the fourth column.
    gbc1.gridwidth = index;
    gbc1.anchor = GridBagConstraints.LINE_START;
    gbc1.ipady = 10;
    selectAsCurrentFilterPopUp.add(jLabel, gbc1);
    selectAsCurrentFilterPopUp.setFont(font);
    Component mainWindow = this;
    selectAsCurrentFilterPopUp.show(mainWindow, e.getX(), e.getY());
  }

  @Override
  public void mouseReleased(MouseEvent e) {

  }

  @Override
  public void mouseEntered(MouseEvent e) {

  }

  @Override
  public void mouseExited(MouseEvent e) {

  }
}
