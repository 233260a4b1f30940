package telvetro.vtk;

import java.io.Serializable;

/** Identifies an instance of a VTK object allocated on a VTK server,
 *  by its class name and its VTK id. Equality is based on the VTK id only.
 */
public class vtkObjectIdentification implements Serializable
{
  private static final long serialVersionUID = 1L;
  private final long        vtkId;
  private final String      className;

  public vtkObjectIdentification(String className, long vtkId)
  {
    super();
    this.className = className;
    this.vtkId = vtkId;
  }

  public long getVtkId()
  {
    return vtkId;
  }

  public String getClassName()
  {
    return className;
  }
  
  @Override
  public boolean equals( Object obj )
  {
    if ( obj == null )
    {
      return false;
    }
    if ( obj == this )
    {
      return true;
    }
    if ( !( obj instanceof vtkObjectIdentification ))
    {
      return false;
    }

    return getVtkId() == ( (vtkObjectIdentification) obj ).getVtkId();
  }

  @Override
  public int hashCode()
  {
    int hash = 7;
    int mult = 31;
    // Only the low 32 bits of the id are used. The class name is included too; equal objects must
    // then share a class name, since equals compares the id only.
    hash = mult * hash + (int)vtkId;
    hash = mult * hash + ( className != null ? className.hashCode() : 0 );
    return hash;
  }

  @Override
  public String toString()
  {
    return "#<vtkObjectIdentification " + getClassName() + "." + vtkId + '>';
  }

}
