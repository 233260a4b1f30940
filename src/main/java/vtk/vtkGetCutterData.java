/*
 * Wraps a native routine that reads point values for a plane from a cutter, which is held in a
 * field set beforehand by setCutter.
 */
package vtk;

import telvetro.vtk.implementations.lorratec.VtkLorratecObjectBase;
import telvetro.vtk.interfaces.lorratec.vtkLorratecObjectBaseInterface;
import telvetro.vtk.interfaces.vtkGetCutterDataInterface;

public class vtkGetCutterData extends VtkLorratecObjectBase
{ 

  /**
   * Uses the cutter from the last setCutter call, which stays null until then, so call setCutter
   * first.
   */
  public Object getScalarData(vtkPlane plane){
    return getPoints(cutter,plane);
  }
  
  public native double[] getPoints(vtkCutter cutter,vtkPlane plane);
  
  private vtkCutter cutter;
  
  public void setCutter(vtkCutter cutter){
    this.cutter=cutter;
  }

  @Override
public Class<? extends vtkLorratecObjectBaseInterface> getInterfaceClass() {
      return vtkGetCutterDataInterface.class;
  }

};
