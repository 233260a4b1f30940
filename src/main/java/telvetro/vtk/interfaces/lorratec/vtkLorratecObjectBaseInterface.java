package telvetro.vtk.interfaces.lorratec;

import java.rmi.Remote;

/**
 * Base interface for vtk client side with rmi server side object creation.
 * Defines the minimal interface for a remote vtk object.
 * vtk object can be either a Filter or a VoxelDataSource.
 * 
 */
public interface vtkLorratecObjectBaseInterface extends Remote
{

}
