/*
 * Drives a vtkImageImportLorratec native importer. The no-argument constructor creates one, the
 * inherited scalar-type setters and the extent and spacing setters here configure it, and the
 * buffer, slice and image methods hand data to it. Every call forwards through the narrowed
 * getObject. How prepareImportBuffer, the slice adders, copyImage, swapImages, importAllSlices and
 * cleanMemory interact is decided by the native class, so any call order must follow its rules.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkImageImportLorratecInterface;

import vtk.vtkImageImportLorratec;
import vtk.vtkObjectBase;

/**
 * Wraps vtkImageImportLorratec, adding slice-by-slice buffer filling on top of the standard import
 * settings.
 */
public class vtkImageImportLorratecImpl extends vtkImageImportImpl implements vtkImageImportLorratecInterface {
    
    public vtkImageImportLorratecImpl() throws RemoteException {
        this(new vtkImageImportLorratec());
    }

    public vtkImageImportLorratecImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }

    @Override
    public vtkImageImportLorratec getObject() {
        // Narrows the inherited getObject again so the slice methods below can reach
        // vtkImageImportLorratec calls.
        return (vtkImageImportLorratec) super.getObject();
    }
    
    @Override
    public int prepareImportBuffer(int size, int xd, int dir, int proxyFrame) {
        return getObject().prepareImportBuffer(size, xd, dir, proxyFrame);
    }

    @Override
    public void addShortSlice(int position, short[] slice) {
        getObject().addShortSlice(position, slice);
    }

    @Override
    public void addIntSlice(int position, int[] slice) {
        getObject().addIntSlice(position, slice);
    }

    @Override
    public void addByteSlice(int position, byte[] slice) {
        getObject().addByteSlice(position, slice);
    }

    @Override
    public void copyImage(int src, int dst) {
        getObject().copyImage(src, dst);
    }

    @Override
    public void SetDataScalarTypeToInt() {
        getObject().SetDataScalarTypeToInt();
    }

    @Override
    public void SetDataExtent(int x1, int x2, int y1, int y2, int z1, int z2) {
        // Extents are inclusive index ranges in VTK's xmin,xmax,ymin,ymax,zmin,zmax order, so
        // (0,511,0,511,0,99) describes 100 slices of 512 by 512.
        getObject().SetDataExtent(x1, x2, y1, y2, z1, z2);
    }
    
    @Override
    public void SetWholeExtent(int x1, int x2, int y1, int y2, int z1, int z2) {
        getObject().SetWholeExtent(x1, x2, y1, y2, z1, z2);
    }

    @Override
    public void cleanMemory() {
        getObject().cleanMemory();
    }

    @Override
    public void swapImages(int i, int i1){
        getObject().swapImages(i, i1);
    }
    
    @Override
    public void importAllSlices(boolean bln) {
        getObject().importAllSlices(bln);
    }

    @Override
    public void SetDataSpacing(double d, double d1, double d2) {
        // Spacing is the physical distance between neighbouring samples along x, y and z.
        getObject().SetDataSpacing(d, d1, d2);
    }

    @Override
    public Object getSlice(int i) {
        // The native result is returned untyped, so callers must cast it to the array type they
        // expect.
        return getObject().getSlice(i);
    }
}
