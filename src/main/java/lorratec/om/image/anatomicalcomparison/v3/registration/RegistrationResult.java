/*
 * Holds what a registration run produces: a registration transformation and a base rotation
 * matrix, both fixed at construction, plus an execution ID and an initialize ID chain that are
 * filled in afterwards through their setters.
 */
package lorratec.om.image.anatomicalcomparison.v3.registration;

import lorratec.util.geometry.Matrix;

public class RegistrationResult {
	
	Matrix registrationTransformation;
	Matrix modelBaseRotationMatrix;
	String executionID;
	String initializeIDChain;
	
	/**
	 * Only the two matrices are taken here, so the execution ID and the initialize ID chain stay
	 * null until their setters run.
	 */
	public RegistrationResult(Matrix transform, Matrix modelBaseRotationMatrix) {
		this.registrationTransformation = transform;
		this.modelBaseRotationMatrix = modelBaseRotationMatrix;
	}

	/**
	 * @return the registrationTransformation
	 */
	public Matrix getRegistrationTransformation() {
		return registrationTransformation;
	}

	/**
	 * @return the modelBaseRotationMatrix
	 */
	public Matrix getModelBaseRotationMatrix() {
		return modelBaseRotationMatrix;
	}
	
	public void setExecutionID(String executionID) {
		this.executionID = executionID;
	}
	
	public String getExecutionID() {
		return executionID;
	}

	public void setInitializeIDChain(String initializeIDChain) {
		this.initializeIDChain = initializeIDChain;
	}

	public String getInitializeIDChain() {
		return initializeIDChain;
	}
}
