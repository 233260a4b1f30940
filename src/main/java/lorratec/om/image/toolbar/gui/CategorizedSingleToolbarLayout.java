/*
 * Lays out toolbar components grouped by a String category constraint, each category drawn as rows
 * of numberOfColumn components at their preferred sizes, with categories stacked top to bottom.
 * Separators are kept apart from the categories: one is placed across the full width in each gap
 * between consecutive categories, and any left over are hidden. preferredLayoutSize walks the same
 * grid as layoutContainer to compute the size, and minimum and maximum sizes are derived from it.
 * With a column count of zero or less no row holds a component, so the preferred size collapses to
 * zero.
 */
package lorratec.om.image.toolbar.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JToolBar;

import lorratec.awt.actions.AbstractActionButton;
import lorratec.om.image.toolbar.MouseContainerForToolbar;

public class CategorizedSingleToolbarLayout implements LayoutManager2 {
  private int numberOfColumn = 0;
  /**
   * Maps each category to its components in insertion order; the LinkedHashMap keeps categories in
   * the order their first component arrived, which is the top-to-bottom order on screen.
   */
  private final Map<String, List<Component>> compMapping = new LinkedHashMap<String, List<Component>>();
  /**
   * Separators are never put in a category; they are handed out one per gap between categories.
   */
  private final List<Component> separators = new ArrayList<Component>();

  public CategorizedSingleToolbarLayout(int numberOfColumn) {
    this.numberOfColumn = numberOfColumn;
  }

  public void addLayoutComponent(Component comp, Object cons) {
    if (comp instanceof JToolBar.Separator) {
      separators.add(comp);
      return;
    }

    // Components that are neither action buttons nor mouse containers, or that come with a
    // non-String constraint, are not tracked and so never get bounds from this layout.
    if (cons instanceof String && (comp instanceof AbstractActionButton || comp instanceof MouseContainerForToolbar)) {
      String category = CheckAndManageCategory((String) cons);
      List<Component> comps = compMapping.get(category);
      comps.add(comp);
    }
  }

  /**
   * Creates an empty list the first time a category is seen so the get that follows never returns
   * null; the constraint is returned unchanged as the key.
   */
  private String CheckAndManageCategory(String cons) {
    String category = cons;
    if (!compMapping.containsKey(category)) {
      compMapping.put(category, new ArrayList<Component>());
    }
    return category;
  }

  /**
   * Category lists left empty stay in the map, so such a category still takes a separator slot in
   * layoutContainer.
   */
  public void removeLayoutComponent(Component comp) {
    for (List<Component> comps : compMapping.values()) {
      comps.remove(comp);
    }
    separators.remove(comp);
  }

  /**
   * Width is the widest row over all categories and height sums every row, plus the first
   * separator's height before each category that follows some height. Example: five buttons of
   * 30x20 in two columns form rows of 2, 2 and 1, giving 60x60.
   */
  public Dimension preferredLayoutSize(Container parent) {
    Dimension result = new Dimension(0, 0);
    for (String category : compMapping.keySet()) {
      if (result.height != 0 && !separators.isEmpty()) {
        result.height += separators.get(0).getPreferredSize().height;
      }

      Dimension categoryDimension = new Dimension(0, 0);
      List<Component> components = compMapping.get(category);
      int componentIndex = 0;
      for (int row = 0; row < components.size() && componentIndex < components.size(); row++) {
        Dimension rowDimension = new Dimension();
        for (int col = 0; col < numberOfColumn && componentIndex < components.size(); col++) {
          Component component = components.get(componentIndex);
          componentIndex++;
          Dimension componentPreferredSize = component.getPreferredSize();
          rowDimension.width += componentPreferredSize.width;
          rowDimension.height = Math.max(componentPreferredSize.height, rowDimension.height);
        }
        categoryDimension.width = Math.max(categoryDimension.width, rowDimension.width);
        categoryDimension.height += rowDimension.height;
      }
      result.width = Math.max(categoryDimension.width, result.width);
      result.height += categoryDimension.height;
    }
    return result;
  }

  public Dimension minimumLayoutSize(Container parent) {
    // Height is fixed at 60 while width follows the preferred width.
    return new Dimension(preferredLayoutSize(parent).width, 60);
  }

  public void layoutContainer(Container parent) {
    int y = 0;
    boolean firstCategory = true;
    // Works on a copy so that handing out separators does not remove them from the stored list
    // used by later layouts.
    List<Component> separatorsToPosition = new ArrayList<Component>(separators);
    for (String category : compMapping.keySet()) {
      List<Component> components = compMapping.get(category);
      int componentIndex = 0;

      if (!firstCategory && !separatorsToPosition.isEmpty()) {
        Component separator = separatorsToPosition.get(0);
        separatorsToPosition.remove(0);
        Rectangle separatorBounds = new Rectangle(0, y, parent.getBounds().width, separator.getPreferredSize().height);
        separator.setBounds(separatorBounds);
        separator.setVisible(true);
        y += separatorBounds.height;
      }

      // Loops once per component, more passes than rows needed; after every component is placed
      // the extra passes add a row height of 0 to y.
      for (int row = 0; row < components.size(); row++) {
        int x = 0;
        int rowHeight = 0;
        if (componentIndex < components.size()) {
          for (int col = 0; col < numberOfColumn && componentIndex < components.size(); col++) {
            Component component = components.get(componentIndex);
            componentIndex++;
            Dimension componentPreferredSize = component.getPreferredSize();
            Rectangle bounds = new Rectangle(x, y, componentPreferredSize.width, componentPreferredSize.height);
            component.setBounds(bounds);
            x += bounds.width;
            rowHeight = Math.max(bounds.height, rowHeight);
          }
        }
        y += rowHeight;
      }
      firstCategory = false;
    }

    // Separators beyond the number of gaps between categories are hidden.
    for (Component component : separatorsToPosition) {
      component.setVisible(false);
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
