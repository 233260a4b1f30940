/*
 * Exposes a VTK pipeline algorithm through vtkAlgorithmInterface by forwarding each call to the
 * object held by the vtkObjectImpl base. getObject narrows that object to vtkAlgorithm, and every
 * other method goes through it. A wrapped object of another type is therefore accepted by the
 * constructor but fails with ClassCastException on the first forwarded call. Most methods take and
 * return raw VTK types. The overloads taking vtkAlgorithmOutputInterface first resolve the
 * interface to its VTK object, so remote callers can wire pipelines without handling VTK objects.
 * Subclasses narrow getObject further for their concrete algorithm types.
 */
package telvetro.vtk.implementations;

import java.rmi.RemoteException;

import telvetro.vtk.interfaces.vtkAlgorithmInterface;
import telvetro.vtk.interfaces.vtkAlgorithmOutputInterface;

import vtk.vtkAlgorithm;
import vtk.vtkAlgorithmOutput;
import vtk.vtkDataObject;
import vtk.vtkExecutive;
import vtk.vtkInformation;
import vtk.vtkInformationInformationVectorKey;
import vtk.vtkInformationIntegerKey;
import vtk.vtkInformationStringVectorKey;
import vtk.vtkObjectBase;

public class vtkAlgorithmImpl extends vtkObjectImpl implements vtkAlgorithmInterface {

	/**
	 * The object must be a vtkAlgorithm or a subclass of it; its type is only checked when
	 * getObject casts it.
	 */
	public vtkAlgorithmImpl(vtkObjectBase object) throws RemoteException {
		super(object);
	}

	/**
	 * Covariant override. Subclasses such as the image algorithm wrapper override it again with a
	 * narrower cast, and every forwarding call here then uses that narrower object.
	 */
	@Override
	public vtkAlgorithm getObject(){
		return (vtkAlgorithm)super.getObject();
	}
	
	public int HasExecutive() {
		return getObject().HasExecutive();
	}

	public vtkExecutive GetExecutive() {
		return getObject().GetExecutive();
	}

	public void SetExecutive(vtkExecutive executive) {
		getObject().SetExecutive(executive);
	}

	public int ModifyRequest(vtkInformation info1, int int1) {
		return getObject().ModifyRequest(info1, int1);
	}

	public vtkInformation GetInputPortInformation(int int1) {
		return getObject().GetInputPortInformation(int1);
	}

	public vtkInformation GetOutputPortInformation(int int1) {
		return getObject().GetOutputPortInformation(int1);
	}

	public int AddObserver(String name, Object object, String name1) {
		return getObject().AddObserver(name, object, name1);
	}

	public vtkInformation GetInformation() {
		return getObject().GetInformation();
	}

	public void SetInformation(vtkInformation info1) {
		getObject().SetInformation(info1);
	}

	public int GetNumberOfInputPorts() {
		return getObject().GetNumberOfInputPorts();
	}

	public int GetNumberOfOutputPorts() {
		return getObject().GetNumberOfOutputPorts();
	}

	public void SetAbortExecute(int int1) {
		getObject().SetAbortExecute(int1);
	}

	public int GetAbortExecute() {
		return getObject().GetAbortExecute();
	}

	public void AbortExecuteOn() {
		getObject().AbortExecuteOn();
	}

	public void AbortExecuteOff() {
		getObject().AbortExecuteOff();
	}

	public void SetProgress(double double1) {
		getObject().SetProgress(double1);
	}

	/**
	 * Progress reported by the algorithm is mapped into a sub-range, and the lower end of that
	 * range is the progress shift alone.
	 */
	public double GetProgressMinValue() {
		return getObject().GetProgressShift();
	}

	/**
	 * The upper end is shift plus scale; for example, a shift of 0.25 and a scale of 0.5 give the
	 * range 0.25 to 0.75.
	 */
	public double GetProgressMaxValue() {
		return getObject().GetProgressShift() + getObject().GetProgressScale();
	}

	public double GetProgress() {
		return getObject().GetProgress();
	}

	public void UpdateProgress(double double1) {
		getObject().UpdateProgress(double1);
	}

	public void SetProgressText(String text) {
		getObject().SetProgressText(text);
	}

	public String GetProgressText() {
		return getObject().GetProgressText();
	}

	/**
	 * The value from the VTK object is narrowed with an int cast to match the interface's return
	 * type.
	 */
	public int GetErrorCode() {
		return (int) getObject().GetErrorCode();
	}

	/**
	 * The key accessors return the algorithm's VTK information keys, for callers building or
	 * reading vtkInformation entries about its ports.
	 */
	public vtkInformationIntegerKey INPUT_IS_OPTIONAL() {
		return getObject().INPUT_IS_OPTIONAL();
	}

	public vtkInformationIntegerKey INPUT_IS_REPEATABLE() {
		return getObject().INPUT_IS_REPEATABLE();
	}

	public vtkInformationInformationVectorKey INPUT_REQUIRED_FIELDS() {
		return getObject().INPUT_REQUIRED_FIELDS();
	}

	public vtkInformationStringVectorKey INPUT_REQUIRED_DATA_TYPE() {
		return getObject().INPUT_REQUIRED_DATA_TYPE();
	}

	public vtkInformationInformationVectorKey INPUT_ARRAYS_TO_PROCESS() {
		return getObject().INPUT_ARRAYS_TO_PROCESS();
	}

	public vtkInformationIntegerKey INPUT_PORT() {
		return getObject().INPUT_PORT();
	}

	public vtkInformationIntegerKey INPUT_CONNECTION() {
		return getObject().INPUT_CONNECTION();
	}

	/**
	 * The four SetInputArrayToProcess overloads pass every argument through in order; the meaning
	 * of the integer arguments is left to VTK.
	 */
	public void SetInputArrayToProcess(int int1, int int2, int int3, int int4, String name) {
		getObject().SetInputArrayToProcess(int1, int2, int3, int4, name);
	}

	public void SetInputArrayToProcess(int int1, int int2, int int3, int int4, int int5) {
		getObject().SetInputArrayToProcess(int1, int2, int3, int4, int5);
	}

	public void SetInputArrayToProcess(int int1, vtkInformation info1) {
		getObject().SetInputArrayToProcess(int1, info1);
	}

	public void SetInputArrayToProcess(int int1, int int2, int int3, String name, String name1) {
		getObject().SetInputArrayToProcess(int1, int2, int3, name, name1);
	}

	public vtkInformation GetInputArrayInformation(int int1) {
		return getObject().GetInputArrayInformation(int1);
	}

	public void RemoveAllInputs() {
		getObject().RemoveAllInputs();
	}

	public vtkDataObject GetOutputDataObject(int int1) {
		return getObject().GetOutputDataObject(int1);
	}

	public vtkDataObject GetInputDataObject(int int1, int int2) {
		return getObject().GetInputDataObject(int1, int2);
	}

	/**
	 * The overload without a port leaves the choice to VTK, which uses input port 0.
	 */
	public void SetInputConnection(int int1, vtkAlgorithmOutput output1) {
		getObject().SetInputConnection(int1, output1);
	}

	public void SetInputConnection(vtkAlgorithmOutput output1) {
		getObject().SetInputConnection(output1);
	}

    /**
     * The interface argument is resolved to its VTK object through getObject and cast to
     * vtkAlgorithmOutput; an argument wrapping another type throws ClassCastException here.
     */
    @Override
    public void SetInputConnection(vtkAlgorithmOutputInterface algorithmOutput) throws RemoteException {
        getObject().SetInputConnection((vtkAlgorithmOutput) getObject(algorithmOutput));
    }

    public void AddInputConnection(int int1, vtkAlgorithmOutput output1) {
		getObject().AddInputConnection(int1, output1);
	}

	public void AddInputConnection(vtkAlgorithmOutput output1) {
		getObject().AddInputConnection(output1);
	}

    /**
     * Resolves the argument the same way as SetInputConnection, but adds the connection next to
     * the existing ones instead of replacing them.
     */
    @Override
    public void AddInputConnection(vtkAlgorithmOutputInterface algorithmOutput) throws RemoteException {
        getObject().AddInputConnection((vtkAlgorithmOutput) getObject(algorithmOutput));
    }

	public void RemoveInputConnection(int int1, vtkAlgorithmOutput output1) {
		getObject().RemoveInputConnection(int1, output1);
	}

	public vtkAlgorithmOutput GetOutputPort(int int1) {
		return getObject().GetOutputPort(int1);
	}

	public vtkAlgorithmOutput GetOutputPort() {
		return getObject().GetOutputPort();
	}

	public int GetNumberOfInputConnections(int int1) {
		return getObject().GetNumberOfInputConnections(int1);
	}

	public int GetTotalNumberOfInputConnections() {
		return getObject().GetTotalNumberOfInputConnections();
	}

	public vtkAlgorithmOutput GetInputConnection(int int1, int int2) {
		return getObject().GetInputConnection(int1, int2);
	}

	/**
	 * Update runs the pipeline up to this algorithm. UpdateInformation only propagates metadata
	 * and does not produce output data.
	 */
	@Override
	public void Update() {
		getObject().Update();
	}

	@Override
	public void UpdateInformation() {
		getObject().UpdateInformation();
	}

	public void UpdateWholeExtent() {
		getObject().UpdateWholeExtent();
	}

	/**
	 * The release-data flag is an int, with 0 meaning off; ReleaseDataFlagOn and
	 * ReleaseDataFlagOff set the same flag.
	 */
	public void SetReleaseDataFlag(int int1) {
		getObject().SetReleaseDataFlag(int1);
	}

	public int GetReleaseDataFlag() {
		return getObject().GetReleaseDataFlag();
	}

	@Override
	public void ReleaseDataFlagOn() {
		getObject().ReleaseDataFlagOn();
	}

	public void ReleaseDataFlagOff() {
		getObject().ReleaseDataFlagOff();
	}

	public int UpdateExtentIsEmpty(vtkInformation info1, vtkDataObject object1) {
		return getObject().UpdateExtentIsEmpty(info1, object1);
	}

	public int UpdateExtentIsEmpty(vtkInformation info1, int int1) {
		return getObject().UpdateExtentIsEmpty(info1, int1);
	}

	public void SetDefaultExecutivePrototype(vtkExecutive executive) {
		getObject().SetDefaultExecutivePrototype(executive);
	}

}
