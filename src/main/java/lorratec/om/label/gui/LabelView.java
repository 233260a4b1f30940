/*
 * Draws one label as a rounded, colored chip with its uppercased name, optional favorite,
 * private/group icons, a selection checkbox and a hover-only delete button. The constructor
 * options decide which parts exist: selectable views toggle a checkbox on click and notify a
 * LabelSelector and LabelManager, and manageable views offer edit on double-click and delete on
 * hover. Colors are derived on every paint from the label's own color and the current selection
 * state. Child components forward their mouse events to the panel, so its listeners fire wherever
 * the pointer is.
 */
package lorratec.om.label.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.LightActionButton;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.om.label.Label;
import lorratec.om.label.LabelManagementCommand;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class LabelView extends JPanel
{

  /**
   * Icons are scaled to 16x16 once when the class loads and are shared by every view.
   */
  private static final Icon PRIVATE_ICON = new ImageIcon(ImageIconManager.getInstance()
      .retrieveDefaultIcon("label_private_16.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
  private static final Icon GROUP_ICON = new ImageIcon(ImageIconManager.getInstance()
      .retrieveDefaultIcon("label_group_16.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
  private static final Icon FAVORITE_ICON = new ImageIcon(ImageIconManager.getInstance()
      .retrieveDefaultIcon("star.png").getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
  /**
   * Theme colors come from UIManager keys; the static block below replaces any missing key with a
   * fixed fallback, so the color getters never return null.
   */
  private static Color BORDER_COLOR = UIManager.getColor("Lorratec.labels.border.color");
  private static Color SHADOW_BORDER_COLOR = UIManager.getColor("Lorratec.labels.shadow.border.color");
  private static Color BACKGROUND_COLOR = UIManager.getColor("Lorratec.labels.background");
  private static Color SHADOW_BACKGROUND_COLOR = UIManager.getColor("Lorratec.labels.shadow.background");
  private static Color FOREGROUND_COLOR = UIManager.getColor("Lorratec.labels.foreground");
  private static Color SHADOW_FOREGROUND_COLOR = UIManager.getColor("Lorratec.labels.shadow.foreground");
  static
  {
    if (BORDER_COLOR == null)
      BORDER_COLOR = Color.GRAY;
    if (SHADOW_BORDER_COLOR == null)
      SHADOW_BORDER_COLOR = Color.DARK_GRAY;
    if (BACKGROUND_COLOR == null)
      BACKGROUND_COLOR = Color.DARK_GRAY;
    if (SHADOW_BACKGROUND_COLOR == null)
      SHADOW_BACKGROUND_COLOR = new Color(0, 0, 0, 0);
    if (FOREGROUND_COLOR == null)
      FOREGROUND_COLOR = Color.LIGHT_GRAY;
    if (SHADOW_FOREGROUND_COLOR == null)
      SHADOW_FOREGROUND_COLOR = Color.DARK_GRAY;
  }

  private Label label;
  private boolean isSelectable = false;
  protected boolean isManageable = false;
  private boolean isInitialized = false;
  /**
   * Once set, the view reports itself selected regardless of the checkbox.
   */
  private boolean isForceSelected = false;
  private LabelManager labelManager;
  private LabelSelector labelSelector;
  private Action editAction = new EditLabelAction();
  private Window parent;
  private JCheckBox selectCheckbox;
  private JButton deleteButton;
  private JLabel text;
  private JLabel type;

  public LabelView(Window parent, Label label)
  {
    this(parent, label, null, false, false);
  }

  public LabelView(Window parent, Label label, boolean isSelectable)
  {
    this(parent, label, null, isSelectable, false);
  }

  public LabelView(Window parent, Label label, LabelManager labelManager, boolean isSelectable, boolean isManageable)
  {
    this.parent = parent;
    this.label = label;
    this.labelManager = labelManager;
    this.isSelectable = isSelectable;
    this.isManageable = isManageable;
    buildGUI();
  }

  /**
   * Builds the children on a GridBagLayout in columns 0 favorite, 1 name (the only column with
   * horizontal weight), 2 type icon, 3 checkbox, 4 delete button. A null label leaves an empty
   * panel with isInitialized still false.
   */
  private void buildGUI()
  {
    if (label == null)
    {
      return;
    }
    setLayout(new GridBagLayout());
    // Not opaque, so the default painting does not cover the rounded shape drawn in
    // paintComponent.
    setOpaque(false);
    setBorder(new EmptyBorder(2, 5, 2, 5));

    if (isSelectable || isManageable)
    {
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e)
        {
          // Events forwarded from the checkbox keep the checkbox as source and are skipped here
          // because the checkbox already toggled itself; clicks elsewhere toggle it
          // programmatically, which fires no action event, so the selector is notified directly.
          if (isSelectable && selectCheckbox != null && e.getSource() != selectCheckbox)
          {
            selectCheckbox.setSelected(!selectCheckbox.isSelected());
            if (labelSelector != null && isInitialized)
            {
              labelSelector.labelSelectionChanged(label, selectCheckbox.isSelected());
            }
            repaint();
          }
          else if (isManageable && editAction != null && e.getClickCount() == 2)
          {
            editAction.actionPerformed(null);
          }
        }
      });
    }
    if (isManageable)
    {
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e)
        {
          manageDisplayControls(true);
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
          manageDisplayControls(false);
        }
      });
    }

    // One shared adapter re-dispatches child mouse events to this panel, keeping hover and click
    // handling consistent over the whole chip.
    MouseAdapter forwardAdapter = new ForwardMousAdapter();

    if (isManageable && label != null && label.isFavorite())
    {
      GBC gbc = new GBC(0, 0).setWeight(0.0, 1.0).setAnchor(GBC.CENTER).setInsets(0, 0, 0, 3);
      JLabel favorite = new JLabel(FAVORITE_ICON);
      favorite.addMouseListener(forwardAdapter);
      add(favorite, gbc);
    }

    text = new JLabel();
    text.setForeground(getForeground());
    // The name is shown uppercased while both tooltips use the display name.
    text.setText(label.getName().toUpperCase());
    text.setToolTipText(label.getDisplayName());
    text.setFont(text.getFont().deriveFont(Font.BOLD).deriveFont(12f));
    text.addMouseListener(forwardAdapter);
    setToolTipText(label.getDisplayName());

    GBC gbc = new GBC(1, 0).setWeight(1.0, 1.0).setFill(GBC.HORIZONTAL).setAnchor(GBC.LINE_START);
    add(text, gbc);
    if (isSelectable)
    {
      JPanel panel = new JPanel();
      panel.setPreferredSize(new Dimension(16, 16));
      panel.setLayout(new GridBagLayout());
      panel.setOpaque(false);
      panel.addMouseListener(forwardAdapter);
      selectCheckbox = new JCheckBox();
      selectCheckbox.setSelected(false);
      selectCheckbox.setOpaque(false);
      selectCheckbox.addMouseListener(forwardAdapter);
      // Item events fire on programmatic changes too, so setSelected also reaches the
      // LabelManager.
      selectCheckbox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
          notifyLabelManager();
          repaint();
        }
      });
      // Action events come only from a user click on the checkbox itself, so this path and the
      // panel click handler together cover both ways the user can toggle.
      selectCheckbox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if (labelSelector != null && isInitialized)
          {
            labelSelector.labelSelectionChanged(label, isSelected());
          }
        }
      });
      gbc = new GBC(0, 0).setWeight(1.0, 1.0).setFill(GBC.BOTH).setAnchor(GBC.PAGE_START).setInsets(0, 0, 3, 0);
      panel.add(selectCheckbox, gbc);

      gbc = new GBC(3, 0).setWeight(0.0, 0.0).setAnchor(GBC.CENTER).setInsets(0, 5, 0, 0).setFill(GBC.VERTICAL);
      add(panel, gbc);
    }

    if (label.isPrivate() || label.isRole())
    {
      type = new JLabel(getIconType());
      type.setToolTipText(label.isRole() ? Language.translate("Group") : Language.translate("Private"));
      type.addMouseListener(forwardAdapter);
      gbc = new GBC(2, 0).setWeight(0.0, 1.0).setAnchor(GBC.CENTER).setInsets(0, 5, 0, 0);
      add(type, gbc);
    }

    if (isManageable)
    {
      JPanel buttonPanel = new JPanel();
      buttonPanel.setPreferredSize(new Dimension(16, 16));
      buttonPanel.setOpaque(false);
      buttonPanel.setLayout(new BorderLayout());
      buttonPanel.addMouseListener(forwardAdapter);
      deleteButton = new LightActionButton(new DeleteLabelAction(), new Dimension(16, 16));
      // Made visible here but hidden by manageDisplayControls(false) below until the mouse enters.
      deleteButton.setVisible(true);
      deleteButton.addMouseListener(forwardAdapter);
      gbc = new GBC(4, 0).setWeight(0.0, 1.0).setAnchor(GBC.CENTER).setInsets(0, 5, 0, 0);
      buttonPanel.add(deleteButton);
      add(buttonPanel, gbc);
    }

    manageDisplayControls(false);
    if (!isSelectable && selectCheckbox != null)
      selectCheckbox.setVisible(false);

    // Set last so that selector notifications are suppressed while the view is being built.
    isInitialized = true;
  }

  public Label getLabel()
  {
    return label;
  }

  public void setLabelManager(LabelManager labelManager)
  {
    this.labelManager = labelManager;
  }

  public void setLabelSelector(LabelSelector selector)
  {
    this.labelSelector = selector;
  }

  public boolean isSelected()
  {
    // Forced selection wins even after setForceSelected has turned selectability off.
    return isForceSelected || (isSelectable && selectCheckbox != null && selectCheckbox.isSelected());
  }

  /**
   * Ignored for non-selectable views, including force-selected ones, so clearing a selection
   * cannot unselect them.
   */
  public void setSelected(boolean isSelected)
  {
    if (isSelectable)
    {
      if (selectCheckbox != null)
      {
        selectCheckbox.setSelected(isSelected);
      }
      repaint();
    }
  }

  public boolean isForceSelected()
  {
    return isForceSelected;
  }

  /**
   * Turning selectability off hides the checkbox and stops further manager notifications, while
   * isSelected stays true through the forced flag.
   */
  public void setForceSelected()
  {
    this.isForceSelected = true;
    setSelectable(false);
    repaint();
  }

  public void setSelectable(boolean isSelectable)
  {
    this.isSelectable = isSelectable;
    if (!isSelectable && selectCheckbox != null)
      selectCheckbox.setVisible(false);
  }

  private void manageDisplayControls(boolean isHighlighted)
  {
    if (isManageable && deleteButton != null)
    {
      deleteButton.setVisible(isHighlighted);
    }
  }

  /**
   * Maps the checkbox state to labelAdded or labelRemoved; does nothing for non-selectable views
   * or without a manager.
   */
  private void notifyLabelManager()
  {
    if (labelManager != null && isSelectable && selectCheckbox != null)
    {
      if (selectCheckbox.isSelected())
      {
        labelManager.labelAdded(label);
      }
      else
      {
        labelManager.labelRemoved(label);
      }
    }
  }

  /**
   * A label color of -1 falls back to the theme colors. Example: a selectable, unchecked view
   * returns the shadow background, and once checked, new Color(label.getColor()).
   */
  @Override
  public Color getBackground()
  {
    Color labelBackground = (label != null && label.getColor() != -1) ? new Color(label.getColor())
        : BACKGROUND_COLOR;
    return isSelectable && !isSelected() ? SHADOW_BACKGROUND_COLOR : labelBackground;
  }

  /**
   * Unselected selectable views draw the text in the label color on a shadow fill; selected or
   * non-selectable views use the label's foreground color on the label-colored fill.
   */
  @Override
  public Color getForeground()
  {
    if (isSelectable && !isSelected())
    {
      return (label != null && label.getColor() != -1) ? new Color(label.getColor())
          : SHADOW_FOREGROUND_COLOR;
    }
    else
    {
      return (label != null && label.getColor() != -1) ? label.getForegroundColor() : FOREGROUND_COLOR;
    }
  }

  /**
   * Only unselected selectable views use the label color or shadow border; every other state uses
   * BORDER_COLOR.
   */
  public Color getBorderColor()
  {
    return (isSelectable && !isSelected())
        ? (label.getColor() != -1 ? new Color(label.getColor()) : SHADOW_BORDER_COLOR) : BORDER_COLOR;
  }

  /**
   * Returns null for public labels; otherwise the private icon, or the group icon for any
   * non-private label.
   */
  public Icon getIconType()
  {
    if (label.isPublic())
    {
      return null;
    }
    else
    {
      return label.isPrivate() ? PRIVATE_ICON : GROUP_ICON;
    }
  }

  @Override
  public void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(getBackground());
    // Width and height are reduced by one so the outline stays inside the component bounds; 10 is
    // the corner arc size.
    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
    g2.setColor(getBorderColor());
    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
    // Called after the custom fill so the default painting cannot erase it.
    super.paintComponent(g);
  }

  /**
   * The text color depends on selection, so it is refreshed on each repaint; text is null until
   * buildGUI creates it.
   */
  @Override
  public void repaint()
  {
    if (text != null)
      text.setForeground(getForeground());
    super.repaint();
  }

  /**
   * Paints this view into a region of another graphics context, using a translated and clipped
   * copy that is disposed even if painting throws.
   */
  public void paint(Graphics g, Rectangle bounds)
  {
    Graphics cg = g.create(bounds.x, bounds.y, bounds.width, bounds.height);
    try
    {
      paint(cg);
    }
    finally
    {
      cg.dispose();
    }
  }

  /**
   * Asks for confirmation, then sends a delete command when a browser DM manager exists and
   * informs the LabelManager.
   */
  private class DeleteLabelAction extends Action
  {
    public DeleteLabelAction()
    {
      super("DeleteLabelAction", Language.translate("Delete label"), "delete.png");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      String text = MessageFormat.format(Language.translate("Delete label {0} and remove it from all series?"),
          label.getDisplayName());
      if (LorratecDialog.okCancelDialog(Language.translate("Delete label"), text, parent, LorratecDialog.ICON_QUESTION))
      {
        // Send the delete command through the browser DM manager
        DMManager manager = DMManager.getBrowserDMManager();
        if (manager != null)
          manager.setCommand(new LabelManagementCommand(LabelManagementCommand.LabelManagementCommandType.LABEL_DELETE,
              label, null), CommandPriority.PRIORITY_NORMAL);
        if (labelManager != null)
        {
          labelManager.labelRemoved(label);
        }
      }
    }
  }

  private class EditLabelAction extends Action
  {
    public EditLabelAction()
    {
      super("EditLabelAction", Language.translate("Edit Label"), "edit.png");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // setVisible is expected to block until the dialog closes, because the result code is read
      // right after; the cast requires the parent window to be a Dialog.
      if (isManageable)
      {
        CreateLabelDialog dialog = new CreateLabelDialog(label, (Dialog) parent);
        dialog.setVisible(true);
        if (dialog.getResultCode() == AbstractOkCancelDialog.RESULT_OK)
        {
          // Send the modify command through the browser DM manager
          DMManager manager = DMManager.getBrowserDMManager();
          if (manager != null)
            manager.setCommand(
                new LabelManagementCommand(LabelManagementCommand.LabelManagementCommandType.LABEL_MODIFY,
                    dialog.getLabel(), null),
                CommandPriority.PRIORITY_NORMAL);
        }

        // Reached after the dialog closes whether or not it was confirmed.
        if (labelManager != null)
        {
          labelManager.labelEdited(label);
        }
      }
    }
  }

  /**
   * Re-dispatches each received event to the enclosing LabelView without changing its source.
   */
  private class ForwardMousAdapter extends MouseAdapter
  {
    @Override
    public void mouseEntered(MouseEvent e)
    {
      dispatchEvent(e);
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
      dispatchEvent(e);
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
      dispatchEvent(e);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
      dispatchEvent(e);
    }
  }

}
