/*
 * Extends the image import filter with slice buffer handling: each Java method forwards to a
 * private native counterpart, so buffer contents and slice storage live on the native side, and
 * most results come back as int codes.
 */
package vtk;

public class vtkImageImportLorratec extends vtkImageImport
{ 
  public vtkImageImportLorratec() {}
  /**
   * Forwards the long handle to the superclass constructor unchanged.
   */
  public vtkImageImportLorratec(long dmy) { super(dmy); }

  /**
   * Sizes the native buffer from the three dimensions and librarySize, returning the native int
   * result.
   */
  public int prepareImportBuffer(int nbX, int nbY, int nbZ, int librarySize){
    return prepareImportBuffer_1234(nbX,nbY, nbZ, librarySize);
  }
  private native int prepareImportBuffer_1234(int vx,int vy, int vz, int librarySize);
  
  public int addShortSlice(int sliceNumber,short[] pointer){
    return addShortSlice_1234(sliceNumber, pointer);
  }
  private native int addShortSlice_1234(int sliceNumber,short[] pointer);
  
  public int addByteSlice(int sliceNumber,byte[] pointer){
    return addByteSlice_1234(sliceNumber, pointer);
  }
  private native int addByteSlice_1234(int sliceNumber,byte[] pointer);
  
  public int addIntSlice(int sliceNumber,int[] pointer){
    return addIntSlice_1234(sliceNumber, pointer);
  }
  private native int addIntSlice_1234(int sliceNumber,int[] pointer);  
  
  /**
   * Unlike the other slice methods, this one is declared native directly and returns an untyped
   * Object.
   */
  public native Object getSlice(int sliceNumber);
    
  public void swapImages(int sliceNumber1,int sliceNumber2){
    swapImages_1234(sliceNumber1,sliceNumber2);
  }
  private native void swapImages_1234(int sliceNumber1,int sliceNumber2);
  
  public void copyImage(int sliceNumberSource,int sliceNumberDest){
    copyImage_1234(sliceNumberSource, sliceNumberDest);
  }
  private native void copyImage_1234(int sliceNumberSource,int sliceNumberDest);
  
  public int importAllSlices(boolean copyAndLinkMemory){
    // The native side takes an int, so true becomes 1 and false becomes 0.
    return importAllSlices_1234(copyAndLinkMemory?1:0);
  }
  private native int importAllSlices_1234(int copyAndLinkMemory);
  
  public int cleanMemory(){
    return cleanMemory_1234();
  }
  private native int cleanMemory_1234();
  
  public native long VTKInit();

  /**
   * GetClassName and IsA expose the native class name and type test through public wrappers.
   */
  private native String GetClassName_0();
  public String GetClassName() {return GetClassName_0(); }

  private native int IsA_1(String name);
  public int IsA(String name) {return IsA_1(name); }

};
