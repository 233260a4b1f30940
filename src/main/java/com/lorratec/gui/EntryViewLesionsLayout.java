/*
 * Places LesionView children in one column at x = 0, with each view's y computed from a row index,
 * its preferred height and the shared vertical gap; non-target lesions sit 100 pixels lower. Only
 * components that are LesionView instances are recorded by addLayoutComponent, so any other child
 * is never moved. Under the ALL lesion type identifier, each lesion's own position is its row.
 * Otherwise the lines are walked up to the entry's maximum position, and rows for unavailable
 * lines are closed up. preferredLayoutSize runs a full layout first and then measures the
 * resulting bounds, so asking for a size also moves the children.
 */
package com.lorratec.gui;

import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout for the {@link LesionView}
 * 
 */
public class EntryViewLesionsLayout implements LayoutManager2
{
  private MeasureTrackerEntry entry;

  /**
   * Views in the order they were added; this is the only set of components the layout positions.
   */
  private List<LesionView> lesions;

  private MeasureTrackerLesionTypeManager lesionTypeManager;

  public EntryViewLesionsLayout(MeasureTrackerEntry entry, MeasureTrackerLesionTypeManager lesionTypeManager)
  {
    this.entry = entry;
    this.lesionTypeManager = lesionTypeManager;
    this.lesions = new ArrayList<>();
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints)
  {
    if (comp instanceof LesionView)
    {
      lesions.add((LesionView) comp);
    }
  }

  @Override
  public void removeLayoutComponent(Component comp)
  {
    lesions.remove(comp);
  }

  @Override
  public Dimension preferredLayoutSize(Container parent)
  {
    Dimension result = new Dimension(0, 0);
    // The height below is read from the y values this pass assigns, so it must run first; a side
    // effect is that every size query repositions the children.
    layoutContainer(parent);
    LesionView lastLesion = null;
    for (LesionView view : lesions)
    {
      // Tracks the view placed lowest by the layoutContainer pass above. The height is that view's
      // y plus its preferred height.
      if (lastLesion == null || view.getBounds().y > lastLesion.getBounds().y)
      {
        lastLesion = view;
      }
      // The width is the widest preferred width; with no lesions the result stays 0 by 0.
      result.width = Math.max(result.width, view.getPreferredSize().width);
    }
    if (lastLesion != null)
    {
      result.height = lastLesion.getBounds().y + lastLesion.getPreferredSize().height;
    }
    return result;
  }

  @Override
  public void layoutContainer(Container parent)
  {
    
    if(lesionTypeManager.getCurrentIdentifier() == MeasureTrackerLesionTypeIdentifier.ALL)
    {
      for (LesionView lesion : lesions)
      {
        setBounds(lesion, lesion.getLesion().getPosition());
      }
    }
    else if (entry != null)
    {
      int decrementCounter = 0;
      // place lesions one under the other.
      for (int i = 0 ; i <= entry.getMaxPosition() ; i++)
      {
        if (!lesionTypeManager.isLineEmpty(i))
        {
          if(!lesionTypeManager.isLesionAvailable(i))
          {
            decrementCounter++;
          }
          else
          {
            // find the lesion to set the bounds
            LesionView view = getLesionViewByPosition(i);
            if (view != null)
            {
              // If no view has this position, the row is left unused and the counter does not
              // change.
              setBounds(view, i - decrementCounter);
            }
          }
        }
      }
    }
  }

  private void setBounds(LesionView view, int yPosition)
  {
    Dimension preferredSize = view.getPreferredSize();
    MeasureTrackerLesion mtLesion = view.getLesion();
    boolean isTarget = mtLesion.isTarget();
    int x = 0;
    int gapTarget = isTarget ? 0 : 100;
    // For yPosition 2 and a preferred height of 40, a target lesion lands at 80 + 2 ×
    // VERTICAL_GAP, and a non-target lesion 100 pixels lower.
    int y = yPosition * preferredSize.height + yPosition * ColumnMeasureTrackerComponent.VERTICAL_GAP + gapTarget;
    Rectangle bounds = new Rectangle(x, y, preferredSize.width, preferredSize.height);
    view.setBounds(bounds);
  }

  /**
   * Linear scan that returns the first view whose lesion position matches, or null if none does.
   */
  private LesionView getLesionViewByPosition(int position)
  {
    for (LesionView view : lesions)
    {
      if (view.getLesion().getPosition() == position)
      {
        return view;
      }
    }
    return null;
  }

  @Override
  public void addLayoutComponent(String name, Component comp)
  {
    // The name is passed on as the constraint, which the delegate ignores.
    addLayoutComponent(comp, name);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent)
  {
    // A fixed value that does not depend on the children.
    return new Dimension(50, 50);
  }

  @Override
  public Dimension maximumLayoutSize(Container target)
  {
    // Equals the preferred size, so this also triggers a layout pass.
    return preferredLayoutSize(target);
  }

  @Override
  public float getLayoutAlignmentX(Container target)
  {
    return 0;
  }

  @Override
  public float getLayoutAlignmentY(Container target)
  {
    return 0;
  }

  /**
   * Nothing is cached between passes, so there is nothing to discard.
   */
  @Override
  public void invalidateLayout(Container target)
  {

  }
}
