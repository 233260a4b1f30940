/*
 * Base node of the browse tree. Each node keeps a parent link and an ordered child vector, and
 * subclasses supply the number used for ordering, the series below them and the full info text.
 * Child access is by index, and a bad index returns null instead of throwing. Tree paths are
 * rebuilt by following parent links upward.
 */
package telvetro.entity.tmr;

import java.awt.Window;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.tree.TreePath;

 abstract class DicomDirObject {
  protected DicomDirObject parent = null;
  protected Vector children = new Vector();


  protected Object getChild(int index) {
    return (index >= 0 && index < children.size()) ? children.elementAt(index) : null;
  }


  protected int getChildCount() {
    return children.size();
  }


  protected void addChild(Object child) {
    if (child == null) {
      return;
    }
    children.addElement(child);
  }


  /**
   * Matches by identity rather than equals, so an equal but distinct node gives -1.
   */
  protected int getIndexOfChild(Object child) {
    for (int i = 0; i < children.size(); i++) {
      if (child == children.elementAt(i)) {
        return i;
      }
    }
    return -1;
  }


  protected boolean isLeaf() {
    return false;
  }


  protected abstract String getCompleteInfo();


  protected TreePath getTreePath() {
    if (parent == null) {
      return new TreePath(this);
    }
    return parent.getTreePath().pathByAddingChild(this);
  }


  /**
   * Stable insertion by getNumber: each child goes before the first placed child with a larger
   * number, while a child numbered -1 is appended to what is placed so far. For example, 3, -1, 1
   * becomes 1, 3, -1.
   */
  public void orderChildren() {
    Vector ordered = new Vector();
    for (int i = 0; i < getChildCount(); i++) {
      DicomDirObject ddi = (DicomDirObject) getChild(i);
      long number = ddi.getNumber();
      boolean inserted = false;
      if (number != -1) {
        for (int j = 0; j < ordered.size(); j++) {
          DicomDirObject tempddi = (DicomDirObject) ordered.elementAt(j);
          if (tempddi.getNumber() > number) {
            ordered.insertElementAt(ddi, j);
            inserted = true;
            break;
          }
        }
      }
      if (!inserted) {
        ordered.addElement(ddi);
      }
    }
    children = ordered;
  }


  protected abstract long getNumber();


  protected abstract List getSeries();



  /**
   * Treats every child as a DicomDirStructure.DicomDirImage. Each child adds to result, and the
   * method returns true if any child reports missing files.
   */
  public boolean getFiles(Vector<String> result) {
    boolean filesMissing = false;
    for (int i = 0; i < getChildCount(); i++) {
      DicomDirStructure.DicomDirImage image = (DicomDirStructure.DicomDirImage) getChild(i);
      if (image.getFiles(result)) {
        filesMissing = true;
      }
    }
    return filesMissing;
  }


  public int getIconsCount() {
    return 0;
  }


  public ImageIcon getIcon(Window displayer, int index) {
    return null;
  }
}
