/*
 * Grows the image window's display matrix by one step, bound to the keypad plus key. Outside mammo
 * mode it adds one row and one column. In mammo mode it jumps to the first predefined mammo matrix
 * that is larger, when one is found. The new size turns off automatic matrix optimisation, is
 * applied to the window, and the window is then told that the slice moved.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;

public class BiggerMatrixAction extends ImageWindowAction
{

  public BiggerMatrixAction(final ImageWindow _iw)
  {
    super(_iw, "BiggerMatrix", Language.translate("Bigger Matrix"));
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
  }

  @Override
  public void actionPerformed(final ActionEvent _e)
  {
    biggerMatrix();
    // Called after the new matrix is applied, so listeners see the resized layout.
    getImageWindow().notifySliceMoved();
  }

  public void biggerMatrix()
  {
    final Dimension diw = getImageWindow().getImageWindowParam().getMatrixDimension();
    // The default growth, for example 2x2 becoming 3x3. It is used as is outside mammo mode, or
    // when no larger mammo matrix is found.
    Dimension newDim = new Dimension(diw.width+1, diw.height+1);

    final Dimension mammoDim = getImageWindow().getImageWindowParam().getMode() == ViewerMode.MAMMO ?
        biggerMatrixMammo(diw):null;

    if(mammoDim != null){
      newDim = mammoDim;
    }

    getImageWindow().getImageWindowParam().setMatrixDimension(newDim);
    // Turned off so that the size picked by the user is kept rather than recomputed automatically.
    getImageWindow().getImageWindowParam().setOptimizeMatrixDim(false);
    getImageWindow().applyMatrixDimensionModification();
  }

  // First predefined mammo matrix that contains the given dimension and differs from it
  private Dimension biggerMatrixMammo(final Dimension p_dim){
    final List<Dimension> dims = getImageWindow().getImageWindowParam().getMatrixesForMammo();
    // Only list entries before the last one are checked. For example, with 2x2 and a list of 1x1,
    // 2x2, 2x3, 3x3, the 1x1 entry is too small, 2x2 is equal, and 2x3 is returned.
    for (int i = 0; i < dims.size() - 1; i++) {
      if(p_dim.width <= dims.get(i).width && p_dim.height <= dims.get(i).height &&
          !(p_dim.width == dims.get(i).width && p_dim.height == dims.get(i).height)){
        return dims.get(i);
      }
    }
    return null;
  }

  @Override
  public boolean isToolbarable()
  {
	  // Kept off the toolbar; it is meant to be reached through its shortcut or menu.
	  return false;
  }

  @Override
  public boolean isActionEnabled(){
    return getImageWindow().isMatrixDimEnabled();
  }
}
