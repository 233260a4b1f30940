package lorratec.om.image.layer;

import lorratec.util.event.DefaultEventProducer;

import vtk.vtkImageData;
import vtk.vtkPolyData;

/** Object overlay with VTK representations (mesh and mask).
 */
public interface VrtObjectOverlay {
  
  /**
   * Gets the VTK mesh of the object.
   */
  public vtkPolyData getObjectMesh();
  
  /**
   * Gets the VTK image mask of the object.
   * 
   * @return
   */
  public vtkImageData getObjectMask();
  
  /**
   * Producer for events about this overlay.
   */
  public DefaultEventProducer getEventProducer();
  
  /**
   * The object overlay this VTK representation belongs to.
   */
  public ObjectOverlay getObjectOverlay();
  
}
