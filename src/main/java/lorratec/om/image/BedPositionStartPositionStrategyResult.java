/*
 * Carries the outcome of a start-position computation: a start point, optional patient axes, two
 * sets of viewers, and a confidence factor that encodes both validity and priority.
 */
package lorratec.om.image;

import java.util.HashSet;
import java.util.Set;

import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;

public class BedPositionStartPositionStrategyResult {
	/**
	 * Defaults to 0.5, which is valid but not mandatory; a factor of 1 or more makes mustBeUsed
	 * true, and a factor of 0 or below makes isValid false.
	 */
	private float confidenceFactor = 0.5f;
	private PatientPosition3D startPoint = null;
	private PatientAxes patientAxes = null;
	/**
	 * Both sets start empty; the setters replace the set reference instead of copying the given
	 * set.
	 */
	private Set<ImageSliceViewer> bedComparisonViewers = new HashSet<ImageSliceViewer>();
	private Set<ImageSliceViewer> freeComparisonViewers = new HashSet<ImageSliceViewer>();

	public float getConfidenceFactor() {
		return confidenceFactor;
	}

	public void setConfidenceFactor(float f) {
		this.confidenceFactor = f;
	}

	public PatientPosition3D getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(PatientPosition3D point) {
		this.startPoint = point;
	}

	public Set<ImageSliceViewer> getBedComparisonViewers() {
		return bedComparisonViewers;
	}

	public void setBedComparisonViewers(Set<ImageSliceViewer> comparisonViewers) {
		this.bedComparisonViewers = comparisonViewers;
	}

	public Set<ImageSliceViewer> getFreeComparisonViewers() {
		return freeComparisonViewers;
	}

	public void setFreeComparisonViewers(Set<ImageSliceViewer> freeComparisonViewers) {
		this.freeComparisonViewers = freeComparisonViewers;
	}

	public boolean mustBeUsed() {
		return (confidenceFactor >= 1);
	}

	public boolean isValid() {
		return (confidenceFactor > 0.0f);
	}

	public void setInvalid() {
		confidenceFactor = 0.0f;
	}

	public PatientAxes getPatientAxes() {
		return patientAxes;
	}
}
