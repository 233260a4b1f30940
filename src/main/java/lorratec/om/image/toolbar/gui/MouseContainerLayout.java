/*
 * Arranges a container's action buttons in rows of numberOfColumn at their preferred sizes, with a
 * single show/hide toggle button kept after them. Components are tracked in one list whose order
 * is the grid order, filled row by row from the top left. Hidden components still use up a grid
 * slot but add no size and get no new bounds. preferredLayoutSize walks the same grid as
 * layoutContainer, and the minimum and maximum sizes come from it.
 */
package lorratec.om.image.toolbar.gui;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;

import org.slf4j.Logger;

import lorratec.awt.actions.ActionButton;

public class MouseContainerLayout implements LayoutManager2 {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  List<Component> components = new ArrayList<Component>();
  private JToggleButton showNHideButton;
  private int numberOfColumn = 0;

  public MouseContainerLayout(int numberOfColumn) {
    this.numberOfColumn = numberOfColumn;
  }

  public void addLayoutComponent(Component comp, Object cons) {
    // Each toggle button becomes the show/hide button and is appended; a later toggle replaces the
    // reference while the earlier one stays in the list.
    if (comp instanceof JToggleButton) {
      showNHideButton = (JToggleButton) comp;
      components.add(showNHideButton);
    }

    if (comp instanceof ActionButton) {
      // Action buttons go just before the toggle so it stays last; when no toggle has been added,
      // indexOf gives -1 and the button is appended.
      int indexOfShowNHideAsComponenets = components.indexOf(showNHideButton);
      if (indexOfShowNHideAsComponenets >= 0) {
        components.add(indexOfShowNHideAsComponenets, comp);
      } else {
        components.add(comp);
      }
    }
  }

  public void removeLayoutComponent(Component comp) {
    components.remove(comp);
  }

  public Dimension preferredLayoutSize(Container parent) {
    Dimension result = new Dimension(0, 0);

    int componentIndex = 0;

    Dimension categoryDimension = new Dimension(0, 0);

    for (int row = 0; row < components.size() && componentIndex < components.size(); row++) {
      Dimension rowDimension = new Dimension();
      for (int col = 0; col < numberOfColumn && componentIndex < components.size(); col++) {
        Component component = components.get(componentIndex);
        componentIndex++;
        // The index advances before the skip, so a hidden component counts toward the row's
        // numberOfColumn. With three columns and A hidden, B, C, D visible, the first row holds
        // only B and C, and D starts the second row.
        if (!component.isVisible()) {
          continue;
        }
        Dimension componentPreferredSize = component.getPreferredSize();
        rowDimension.width += componentPreferredSize.width;
        rowDimension.height = Math.max(componentPreferredSize.height, rowDimension.height);
      }
      categoryDimension.width = Math.max(categoryDimension.width, rowDimension.width);
      categoryDimension.height += rowDimension.height;
    }
    result.width = categoryDimension.width;
    result.height = categoryDimension.height;
    return result;
  }

  /**
   * Height is fixed at 60 while width follows the preferred width.
   */
  public Dimension minimumLayoutSize(Container parent) {
    return new Dimension(preferredLayoutSize(parent).width, 60);
  }

  public void layoutContainer(Container parent) {
    int y = 0;

    List<Component> components = this.components;

    int componentIndex = 0;

    for (int row = 0; row < components.size(); row++) {
      int x = 0;
      int rowHeight = 0;
      if (componentIndex < components.size()) {
        for (int col = 0; col < numberOfColumn && componentIndex < components.size(); col++) {
          Component component = components.get(componentIndex);
          componentIndex++;
          // A skipped component keeps its old bounds and x does not advance, so the next visible
          // component takes its place within the row.
          if (!component.isVisible()) {
            continue;
          }
          Dimension componentPreferredSize = component.getPreferredSize();
          Rectangle bounds = new Rectangle(x, y, componentPreferredSize.width, componentPreferredSize.height);
          component.setBounds(bounds);
          x += bounds.width;
          rowHeight = Math.max(bounds.height, rowHeight);
        }
      }
      y += rowHeight;
    }
  }

  public void addLayoutComponent(String name, Component comp) {
    addLayoutComponent(comp, name);
  }

  public Dimension maximumLayoutSize(Container target) {
    return preferredLayoutSize(target);
  }

  public float getLayoutAlignmentX(Container target) {
    return 0;
  }

  public float getLayoutAlignmentY(Container target) {
    return 0;
  }

  public void invalidateLayout(Container target) {

  }

}
