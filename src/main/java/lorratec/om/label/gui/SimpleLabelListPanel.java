/*
 * Shows the panel's consolidated label list as a wrapping row of plain LabelViews and answers
 * selection queries from them. refreshGUI rebuilds every view from scratch and must run on the
 * Swing event thread, reposting itself otherwise. The labelViews list mirrors the children so
 * selection reads and writes go through each view's own state.
 */
package lorratec.om.label.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import lorratec.awt.LimitedWidthFlowLayout;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;

public class SimpleLabelListPanel extends LabelListPanel
{

  private List<LabelView> labelViews = new ArrayList<>();

  public SimpleLabelListPanel()
  {
    super();
    this.labelSortComparator = new LabelNameComparator();
    setLayout(new LimitedWidthFlowLayout(this, getParent()));
  }

  @Override
  public void refreshGUI()
  {
    if (!SwingUtilities.isEventDispatchThread())
    {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          refreshGUI();
        }
      });
      return;
    }

    // The list and the children are cleared together so labelViews never refers to removed views.
    labelViews.clear();
    removeAll();
    LabelList labels = getConsolidateLabelList();
    for (Label label : labels)
    {
      // Views get no parent window and are never manageable here, only optionally selectable.
      LabelView view = new LabelView(null, label, isSelectable);
      view.setLabelSelector(labelSelector);
      view.setLabelManager(labelManager);
      labelViews.add(view);
      add(view);
    }

    revalidate();
    repaint();
    if (getParent() != null)
    {
      getParent().invalidate();
    }
  }

  @Override
  public void addNotify()
  {
    super.addNotify();
    ((LimitedWidthFlowLayout) getLayout()).setMaxWidth(getWidth());
  }

  public void setMaxWidth(int maxWidth)
  {
    ((LimitedWidthFlowLayout) getLayout()).setMaxWidth(maxWidth);
  }

  @Override
  public LabelList getSelectedLabels()
  {
    LabelList selection = new LabelList();
    for (LabelView view : labelViews)
    {
      if (view.isSelected())
      {
        selection.add(view.getLabel());
      }
    }
    return selection;
  }

  @Override
  public void selectLabels(LabelList labels)
  {
    selectLabels(labels, false);
  }

  @Override
  public void selectLabels(LabelList labels, boolean isForcedSelection)
  {
    // A null or empty list leaves the current selection unchanged rather than clearing it.
    if (labels == null || labels.isEmpty())
      return;
    for (LabelView view : labelViews)
    {
      if (labels.contains(view.getLabel()))
      {
        // Must come before setForceSelected, which turns selectability off and would make
        // setSelected ignore the call; it also fires labelAdded on the manager.
        view.setSelected(true);
        if (isForcedSelection)
        {
          view.setForceSelected();
        }
      }
    }
  }

  @Override
  public void preselectLabels(LabelList labels)
  {
    super.preselectLabels(labels);
    selectLabels(labels, true);
  }

  @Override
  public void clearSelection()
  {
    // Force-selected views stay selected because their setSelected is ignored.
    for (LabelView view : labelViews)
    {
      view.setSelected(false);
    }

  }
}
