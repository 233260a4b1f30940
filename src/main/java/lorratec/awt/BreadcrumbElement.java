/*
 * Holds the display text of one breadcrumb entry, fixed at construction, plus an optional tooltip
 * and icon that stay null until set.
 */
package lorratec.awt;

import javax.swing.ImageIcon;

public class BreadcrumbElement {
  String displayText;
  String toolTip = null;
  ImageIcon icon = null;
  
  public BreadcrumbElement(String displayText) {
    this.displayText = displayText;
  }
  
  public String getDisplayText() {
    return displayText;
  }
  
  public String getToolTip() {
    return toolTip;
  }
  
  public void setToolTip(String toolTip) {
    this.toolTip = toolTip;
  }

  public ImageIcon getIcon() {
    return icon;
  }

  public void setIcon(ImageIcon icon) {
    this.icon = icon;
  }
  
}
