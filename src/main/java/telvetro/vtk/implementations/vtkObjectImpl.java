/*
 * Adds the vtkObject level of the wrapper chain: debug, modification time, global warning and
 * observer calls all forward to the narrowed native object. A few methods convert between the
 * interface's int or char flags and the boolean values the native calls use. AddObserver connects
 * a remote observer to native events.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.ObserverRemoteInterface;
import telvetro.vtk.interfaces.vtkObjectInterface;

import vtk.vtkObject;
import vtk.vtkObjectBase;

public class vtkObjectImpl extends vtkObjectBaseImpl implements vtkObjectInterface {
    
    public vtkObjectImpl(vtkObjectBase obj) throws RemoteException {
        super(obj);
    }
    
    @Override
    public vtkObject getObject() {
        return (vtkObject) super.getObject();
    }
    
    @Override
    public void DebugOn() {
        getObject().DebugOn();
    }

    @Override
    public void DebugOff() {
        getObject().DebugOff();
    }

    @Override
    public int GetDebug() {
        boolean debug = getObject().GetDebug();
        // Maps the native boolean to 1 or 0 for the int-based interface.
        return debug ? 1 : 0;
    }

    @Override
    public void SetDebug(char i) {
        // The test is on the char's numeric value, so only the null character turns debug off,
        // while the digit '0', value 48, turns it on.
        if(i != 0) {
            getObject().SetDebug(true);
        } else {
            getObject().SetDebug(false);
        }
    }

    @Override
    public void BreakOnError() {
        getObject().BreakOnError();
    }

    @Override
    public void Modified() {
        getObject().Modified();
    }

    @Override
    public int GetMTime() {
        // The long time stamp is narrowed to int, keeping its low 32 bits, so a value of 2^31
        // comes back as -2^31.
        return (int) getObject().GetMTime();
    }

    @Override
    public void SetGlobalWarningDisplay(int i) {
        getObject().SetGlobalWarningDisplay(i);
    }

    @Override
    public void GlobalWarningDisplayOn() {
        getObject().GlobalWarningDisplayOn();
    }

    @Override
    public void GlobalWarningDisplayOff() {
        getObject().GlobalWarningDisplayOff();
    }

    @Override
    public int GetGlobalWarningDisplay() {
        return getObject().GetGlobalWarningDisplay();
    }

    @Override
    public void RemoveObserver(int i) {
        getObject().RemoveObserver(i);
    }

    @Override
    public void RemoveObservers(int i) {
        getObject().RemoveObservers(i);
    }

    @Override
    public void RemoveObservers(String string) {
        getObject().RemoveObservers(string);
    }

    @Override
    public void RemoveAllObservers() {
        getObject().RemoveAllObservers();
    }

    @Override
    public int HasObserver(int i) {
        return getObject().HasObserver(i);
    }

    @Override
    public int HasObserver(String string) {
        return getObject().HasObserver(string);
    }

    @Override
    public int InvokeEvent(int i) {
        return getObject().InvokeEvent(i);
    }

    @Override
    public int InvokeEvent(String string) {
        return getObject().InvokeEvent(string);
    }

    @Override
    public long VTKInit() {
        return getObject().VTKInit();
    }

    @Override
    public String Print() {
        return getObject().Print();
    }

    @Override
    public int AddObserver(String evt, ObserverRemoteInterface obs) {
        // VTK calls the named method eventReceived on obs whenever evt fires, and the returned tag
        // can later be given to RemoveObserver(int).
        return getObject().AddObserver(evt, obs, "eventReceived");
    }
}
