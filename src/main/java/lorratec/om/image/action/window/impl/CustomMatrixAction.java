/*
 * Shows a matrixSize dialog and applies the chosen dimensions to the window. It also turns off
 * matrix optimisation so the explicit size is stored. The action is hidden in ortho windows and
 * enabled only when matrix dimensions are enabled.
 */
package lorratec.om.image.action.window.impl;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.matrixSize;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class CustomMatrixAction extends ImageWindowAction
{
  public CustomMatrixAction(ImageWindow imageWindow)
  {
    super(imageWindow, "ChangeMatrix", Language.translate("Display Matrix"), "matrix_custom.png");
  }
  
  public void actionPerformed(ActionEvent e)
  {
  	ImageWindow iwOfAction = getImageWindow();
    matrixSize pd=new matrixSize(iwOfAction);
    pd.setVisible(true);
  	// Cancelling leaves the matrix unchanged; for example, OK with 3 and 2 stores Dimension(3, 2).
  	if(pd.isOkResult())
    {
  		Dimension dim = new Dimension(pd.getDimX(), pd.getDimY());
  		iwOfAction.getImageWindowParam().setMatrixDimension(dim);
  		iwOfAction.getImageWindowParam().setOptimizeMatrixDim(false);
  		iwOfAction.applyMatrixDimensionModification();
    }	
  }
  
  public boolean isValid()
  {
    return !getImageWindow().isOrthoWindow();
  }
  
  public boolean isActionEnabled() {
    return getImageWindow().isMatrixDimEnabled();
  }
}
