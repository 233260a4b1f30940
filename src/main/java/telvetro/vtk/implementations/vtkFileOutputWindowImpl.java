/*
 * Wraps a VTK file output window, which writes VTK's diagnostic messages to a file, and forwards
 * its file name, flush and append settings. The no-argument constructor creates a fresh
 * vtkFileOutputWindow, and getObject narrows the object held by the output window base class.
 * Flush and append are int flags, and each can also be set with its On and Off pair.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkFileOutputWindowInterface;

import vtk.vtkFileOutputWindow;
import vtk.vtkObjectBase;

public class vtkFileOutputWindowImpl extends vtkOutputWindowImpl implements vtkFileOutputWindowInterface {

	public vtkFileOutputWindowImpl() throws RemoteException {
		this(new vtkFileOutputWindow());
	}

	public vtkFileOutputWindowImpl(vtkObjectBase object) throws RemoteException {
		super(object);
	}

	@Override
	public vtkFileOutputWindow getObject() {
		return (vtkFileOutputWindow) super.getObject();
	}

	@Override
	public void SetFileName(String filename) throws RemoteException {
		getObject().SetFileName(filename);
	}

	@Override
	public String GetFileName() throws RemoteException {
		return getObject().GetFileName();
	}

	/**
	 * A non-zero value flushes the file after each message, so the text is on disk sooner at the
	 * cost of more writes.
	 */
	@Override
	public void SetFlush(int flush) throws RemoteException {
		getObject().SetFlush(flush);
	}

	@Override
	public int GetFlush() throws RemoteException {
		return getObject().GetFlush();
	}

	@Override
	public void FlushOn() throws RemoteException {
		getObject().FlushOn();
	}

	@Override
	public void FlushOff() throws RemoteException {
		getObject().FlushOff();
	}

	@Override
	public void SetAppend(int append) throws RemoteException {
		getObject().SetAppend(append);
	}

	@Override
	public int GetAppend() throws RemoteException {
		return getObject().GetAppend();
	}

	@Override
	public void AppendOn() throws RemoteException {
		getObject().AppendOn();
	}

	@Override
	public void AppendOff() throws RemoteException {
		getObject().AppendOff();
	}

}
