/*
 * Wraps a native routine that returns scalar data for an image; setImageData stores the image, and
 * the no-argument getScalarData reads it.
 */
package vtk;

import telvetro.vtk.implementations.lorratec.VtkLorratecObjectBase;
import telvetro.vtk.interfaces.lorratec.vtkLorratecObjectBaseInterface;
import telvetro.vtk.interfaces.vtkGetScalarPointerInterface;

public class vtkGetScalarPointer extends VtkLorratecObjectBase
{ 

  
  /**
   * Passes the stored image, which is null until setImageData runs.
   */
  public Object getScalarData(){
    return getScalarData(data);
  }
  
  public native Object getScalarData(vtkImageData data);
  
  private vtkImageData data;
  
  public void setImageData(vtkImageData data){
    this.data=data;
  }

  @Override
public Class<? extends vtkLorratecObjectBaseInterface> getInterfaceClass() {
      return vtkGetScalarPointerInterface.class;
  }
};
