/*
 * Adds to poly data a native create method that takes a flat double array, plus native VTKInit,
 * class name and type queries.
 */
package vtk;

public class vtkPolyLineLorratec extends vtkPolyData
{ 
  public vtkPolyLineLorratec() {}
  public vtkPolyLineLorratec(long dmy) { super(dmy); }

  public native void create(double polyline[]);

  public native long VTKInit();

  private native String GetClassName_0();
  public String GetClassName() {return GetClassName_0(); }

  private native int IsA_1(String name);
  public int IsA(String name) {return IsA_1(name); }

};
