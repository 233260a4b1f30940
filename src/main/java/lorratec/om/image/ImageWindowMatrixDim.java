/*
 * Value holder pairing a matrix dimension with a slice index; both are set only by the
 * constructor.
 */
package lorratec.om.image;

import java.awt.Dimension;

public class ImageWindowMatrixDim{
  private Dimension matrixDim = null;
  private int sliceIndex = -1;

  public ImageWindowMatrixDim(Dimension matrixDim, int sliceIndex){
    this.matrixDim = matrixDim;
    this.sliceIndex = sliceIndex;
  }

  public Dimension getMatrixDim(){
    return matrixDim;
  }

  public int getSliceIndex(){
    return sliceIndex;
  }
}
