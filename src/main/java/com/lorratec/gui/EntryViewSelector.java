/*
 * A clickable header panel for one displayed entry; the entry may be null, in which case it shows
 * a translated "Empty" in italic, in the disabled colour. A left click runs the entry's select
 * action. A right click or the gear button builds a new popup that lists the client's entries to
 * display in this selector's column, plus a set-baseline operation. buildGUI lays out a
 * three-column grid once. refreshGUI can be called again to re-read the current lesion type
 * identifier and update the tag and date text. setColumnNumber must be called before the menu is
 * opened, because the column otherwise stays 0.
 */
package com.lorratec.gui;

import com.lorratec.action.DisplayEntryAction;
import com.lorratec.action.SelectEntryAction;
import com.lorratec.action.SetBaselineEntryAction;
import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import lorratec.awt.CallOutBorder;
import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.DisabledIconEffectFilter;
import lorratec.awt.actions.LightActionButton;
import lorratec.util.LanguageCommon;

/**
 * The selector created for each {@link MeasureTrackerEntry} displayed on study.
 *
 */
public class EntryViewSelector extends JPanel
{
/**
 * Background used whenever the selector is not selected.
 */
private static final Color NORMAL_BACKGROUND_COLOR = Color.DARK_GRAY;

  private static final Font FONT = MeasureTrackerLookAndFeel.FONT.deriveFont(20f);

  /**
   * May be null; null selects the placeholder layout, with no tag row, an italic date and side
   * panes spanning one row.
   */
  private MeasureTrackerEntry entry;

  /**
   * Column passed to every DisplayEntryAction in the popup and compared with each entry's display
   * position; it is 0 until setColumnNumber is called.
   */
  private int column;

  private Action selectAction;

  private JLabel labelDate;

  /**
   * Only created when the entry is non-null, which is why refreshGUI checks it for null.
   */
  private JLabel labelTag;

  private Action displayMenuAction;

  private JButton displayMenuButton;

  public EntryViewSelector(MeasureTrackerEntry entry)
  {
    this.entry = entry;
    this.selectAction = new SelectEntryAction(entry);
    this.displayMenuAction = new DisplayMenuAction();
    addMouseListener(new SelectorMouseAdapter());
    // buildGUI already ends with refreshGUI, so the next call repeats the same refresh.
    buildGUI();
    refreshGUI();
  }

  private void buildGUI()
  {
    setBorder(new CallOutBorder(CallOutBorder.PinPosition.BOTTOM, 10, 10, 5, Color.WHITE, 1));

    setLayout(new GridBagLayout());
    setOpaque(true);

    JPanel displayMenuPane = new JPanel();
    displayMenuPane.setOpaque(false);
    displayMenuPane.setPreferredSize(new Dimension(40, 40));
    displayMenuButton = new LightActionButton(displayMenuAction, new Dimension(24, 24));
    displayMenuPane.add(displayMenuButton);

    // The gear pane spans two rows when a tag row sits under the date, so it stays vertically
    // centred against both labels.
    GBC gbc = new GBC(0, 0).setAnchor(GBC.CENTER).setWeight(0, 1).setSpan(1, entry != null ? 2 : 1);
    add(displayMenuPane, gbc);

    labelDate = new JLabel();
    labelDate.setFont(entry != null ? FONT : FONT.deriveFont(Font.ITALIC));
    labelDate.setForeground(entry != null ? MeasureTrackerLookAndFeel.FOREGROUND : MeasureTrackerLookAndFeel.DISABLED_FOREGROUND);
    gbc = new GBC(1, 0).setAnchor(GBC.CENTER).setWeight(1, 0).setInsets(0, 0, 0, 0);
    add(labelDate, gbc);

    JPanel logoPane = new JPanel();
    logoPane.setOpaque(false);
    logoPane.setPreferredSize(new Dimension(40, 40));
    // An empty pane matching the 40 by 40 gear pane, so the weighted date column sits between two
    // equal-width side columns.
    gbc = new GBC(2, 0).setAnchor(GBC.CENTER).setFill(GBC.VERTICAL).setWeight(0, 1).setSpan(1, entry != null ? 2 : 1);
    add(logoPane, gbc);

    if (entry != null)
    {
      labelTag = new JLabel();
      labelTag.setFont(FONT.deriveFont(16f));
      labelTag.setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
      gbc = new GBC(1, 1).setAnchor(GBC.CENTER).setWeight(1, 0).setInsets(0, 0, 0, 0);
      add(labelTag, gbc);
    }

    // Selection is read from the evolution manager only at build time; later changes must go
    // through setSelected.
    setSelected(entry != null && MeasureTrackerClient.getInstance().getEvolutionManager().isEntrySelected(entry));
    refreshGUI();
  }

  public void refreshGUI()
  {
    if (labelTag != null)
    {
      MeasureTrackerLesionTypeIdentifier identifier = MeasureTrackerClient.getInstance().getLesionTypeManager().getCurrentIdentifier();
      // getDisplayTag may return null, and the visibility line below then hides the label.
      labelTag.setText(entry != null ? entry.getDisplayTag(identifier) : " ");
      // The tag switches to the nadir marker colour when the entry is the nadir for the current
      // identifier.
      labelTag.setForeground(entry != null && entry.isNadir(identifier) ? MeasureTrackerLookAndFeel.CHART_MARKER_NADIR: MeasureTrackerLookAndFeel.FOREGROUND);
      labelTag.setVisible(entry != null && entry.getDisplayTag(identifier) != null);
    }

    if (labelDate != null)
    {
      labelDate.setText(entry != null ? entry.getEntryDateString() : LanguageCommon.translate("Empty"));
    }
  }

  public void setSelected(boolean isSelected)
  {
    Color bgColor = null;
    if (isSelected)
    {
      bgColor = MeasureTrackerLookAndFeel.HIGHLIGHT_BACKGROUND_COLOR;
    }
    else
    {
      bgColor = NORMAL_BACKGROUND_COLOR;
    }
    setBackground(bgColor);
    // Repaint is needed because the panel is opaque and its background has just changed.
    repaint();
  }

  public void setColumnNumber(int column)
  {
    this.column = column;
  }

  private class SelectorMouseAdapter extends MouseAdapter
  {
    @Override
    public void mouseClicked(MouseEvent e)
    {
      // The actions are called with a null event; buttons other than the left and right ones do
      // nothing.
      if (e.getButton() == MouseEvent.BUTTON1)
      {
        selectAction.actionPerformed(null);
      }
      else if (e.getButton() == MouseEvent.BUTTON3)
      {
        displayMenuAction.actionPerformed(null);
      }
    }
  }

  private class EntrySelectorPopupMenu extends JPopupMenu
  {
    private final Dimension TOOL_BUTTON_SIZE = new Dimension(20, 20);

    private List<Action> toolActions;

    public EntrySelectorPopupMenu()
    {
      toolActions = new ArrayList<>();
      // The only operation offered, and it applies to this selector's own entry.
      toolActions.add(new SetBaselineEntryAction(entry));
      buildGUI();
    }

    private void buildGUI()
    {
      Color backgroundColor = Color.DARK_GRAY;
      setBackground(backgroundColor);
      setBorder(BorderFactory.createLineBorder(Color.WHITE));
      setLayout(new GridBagLayout());

      JLabel titleSelection = new JLabel();
      titleSelection.setText(LanguageCommon.translate("Available studies") + " :");
      titleSelection.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(Font.BOLD));
      titleSelection.setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
      titleSelection.setHorizontalAlignment(SwingConstants.LEFT);
      GBC gbc = new GBC(0, 0).setWeight(1, 0).setFill(GBC.HORIZONTAL).setInsets(5, 5, 5, 0);
      add(titleSelection, gbc);

      // This loop variable hides the outer entry field, so inside the loop entry means the listed
      // entry, not this selector's.
      for (MeasureTrackerEntry entry : MeasureTrackerClient.getInstance().getEntries())
      {
        // Where the listed entry is currently displayed, compared below with this selector's
        // column.
        int position = MeasureTrackerClient.getInstance().getDisplayerManager().getEntryPosition(entry);
        MeasureTrackerLesionTypeIdentifier identifier = MeasureTrackerClient.getInstance().getLesionTypeManager().getCurrentIdentifier();
        Action action = new DisplayEntryAction(entry, column);
        JMenuItem item = new JMenuItem();
        item.setAction(action);
        String tag = entry.getDisplayTag(identifier);
        // Produces "date - tag" when the tag is non-empty, or just the date otherwise.
        item.setText(entry.getEntryDateString() + (tag != null && !tag.isEmpty() ? " - " + tag : ""));
        // The cast requires the action icon to be an ImageIcon; it is rescaled to 16 by 16 for the
        // menu row.
        ImageIcon icon = new ImageIcon(((ImageIcon) action.getIcon()).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        item.setIcon(icon);
        item.setDisabledIcon(DisabledIconEffectFilter.getDisabledIcon(icon));
        // Equivalent to (not baseline or column 0) and column differs from position. For example,
        // in column 0 a baseline entry shown at position 1 is enabled; in column 2 any baseline
        // entry is disabled; and a non-baseline entry already at position 2 is disabled in column
        // 2.
        item.setEnabled((!entry.isBaseline() || entry.isBaseline() && column == 0) && column != position);
        item.setPreferredSize(new Dimension(238, 25));
        item.setBackground(backgroundColor);
        item.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(Font.BOLD));
        // The colour follows the action's own enabled state, not the enabled flag computed just
        // above.
        item.setForeground(action.isActionEnabled() ? MeasureTrackerLookAndFeel.FOREGROUND : MeasureTrackerLookAndFeel.DISABLED_FOREGROUND.darker());
        // Each row takes the previous gbc's row plus one, so items stack in the order they are
        // listed.
        gbc = new GBC(0, gbc.gridy + 1).setWeight(1, 0).setFill(GBC.HORIZONTAL).setInsets(0, 15, 0, 0);
        add(item, gbc);
      }

      JLabel titleOperation = new JLabel();
      titleOperation.setText(LanguageCommon.translate("Operations") + " :");
      titleOperation.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(Font.BOLD));
      titleOperation.setForeground(MeasureTrackerLookAndFeel.FOREGROUND);
      titleOperation.setHorizontalAlignment(SwingConstants.LEFT);
      gbc = new GBC(0, gbc.gridy + 1).setWeight(1, 0).setFill(GBC.HORIZONTAL).setInsets(5, 5, 5, 0);
      add(titleOperation, gbc);

      for (Action action: toolActions)
      {
        JMenuItem item = new JMenuItem();
        item.setAction(action);
        item.setText(action.getName());
        // The same cast and scaling as the entry rows; the operation's enabled state decides both
        // the enabled flag and the colour.
        ImageIcon icon = new ImageIcon(((ImageIcon) action.getIcon()).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        item.setIcon(icon);
        item.setDisabledIcon(DisabledIconEffectFilter.getDisabledIcon(icon));
        item.setEnabled(action.isActionEnabled());
        item.setBackground(backgroundColor);
        item.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(Font.BOLD));
        item.setForeground(action.isActionEnabled() ? MeasureTrackerLookAndFeel.FOREGROUND : MeasureTrackerLookAndFeel.DISABLED_FOREGROUND.darker());
        gbc = new GBC(0, gbc.gridy + 1).setWeight(1, 0).setFill(GBC.HORIZONTAL).setInsets(0, 15, 0, 0);
        add(item, gbc);
      }
    }

    public void display()
    {
      int x = EntryViewSelector.this.getX();
      // The selector's location plus its height is passed to show, which reads x and y in the
      // invoker's own coordinate space.
      int y = EntryViewSelector.this.getY() + EntryViewSelector.this.getSize().height;
      super.show(EntryViewSelector.this, x, y);
    }
  }

  private class DisplayMenuAction extends Action
  {
    public DisplayMenuAction()
    {
      super("DisplayMenuAction", LanguageCommon.translate("Display the menu"), "mt_gear.png");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // A new menu on each call, so the entry list and enabled states reflect the client at that
      // moment.
      EntrySelectorPopupMenu menu = new EntrySelectorPopupMenu();
      menu.display();
    }
  }
}
