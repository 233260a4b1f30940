/*
 * Shrinks the image window's display matrix by one step and then refreshes the window. A plain
 * decrement of one row and one column is computed first. In MAMMO mode it is replaced by the next
 * smaller preset from the window parameters' mammo matrix list, when one fits. The new size is
 * written to the window parameters, automatic matrix optimization is switched off, and then the
 * window applies the change.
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

public class SmallerMatrixAction extends ImageWindowAction
{
	public SmallerMatrixAction(ImageWindow imageWindow)
	{
		super(imageWindow, "SmallerMatrix", Language.translate("Smaller Matrix"));
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));
	}

	public void actionPerformed(ActionEvent e)
	{
		smallerMatrix();
		// Only actionPerformed sends the slice-moved notification; calling smallerMatrix directly
		// resizes the matrix without it.
		getImageWindow().notifySliceMoved();
	}
	
	public void smallerMatrix()
	{
		Dimension diw = getImageWindow().getImageWindowParam().getMatrixDimension();
		// Each side is clamped at 1, so 3x2 becomes 2x1 and 1x1 stays 1x1.
		Dimension newDim = new Dimension(Math.max(diw.width - 1, 1), Math.max(diw.height - 1, 1));
		if(getImageWindow().getImageWindowParam().getMode() == ViewerMode.MAMMO)
		{
			Dimension mammoDim = smallerMatrixMammo(diw);
			if(mammoDim != null)
				newDim = mammoDim;
		}
		getImageWindow().getImageWindowParam().setMatrixDimension(newDim);
		getImageWindow().getImageWindowParam().setOptimizeMatrixDim(false);
		getImageWindow().applyMatrixDimensionModification();
	}
	private Dimension smallerMatrixMammo(Dimension dim) 
	{
		List<Dimension> matrixesForMammo = getImageWindow().getImageWindowParam().getMatrixesForMammo();
		// Scanning starts at the second-to-last preset and moves downward. It returns the first
		// preset that is no larger than dim on either side and not equal to it. For presets [1x1,
		// 1x2, 2x2] and dim 2x2, it returns 1x2. The last preset is never returned, and a list
		// with fewer than two entries yields null.
		for(int i = matrixesForMammo.size() - 2; i >= 0; --i)
	      	if(dim.width >= matrixesForMammo.get(i).width && dim.height >= matrixesForMammo.get(i).height && (dim.width != matrixesForMammo.get(i).width || dim.height != matrixesForMammo.get(i).height)) 
	            return matrixesForMammo.get(i);
		return null;
	}
	
	public boolean isToolbarable() {
	      return false;
	}
	
	@Override
	public boolean isActionEnabled() 
	{
		return getImageWindow().isMatrixDimEnabled();
	}	   
}
