/*
 * Extends a column chooser property definition with flags saying whether the property is shown in
 * the patient, study and serie views of a browser, plus an advanced mode flag.
 */
package lorratec.generic;

import lorratec.awt.columnchooser.ColumnChooserPropertyDefinition;

public class BrowserConfigurablePropertyDefinition extends ColumnChooserPropertyDefinition {

	private boolean visibleInPatientView;
	private boolean visibleInStudyView;
	private boolean visibleInSerieView;
	/**
	 * advancedMode has no setter, so it keeps the value given at construction.
	 */
	private boolean advancedMode;

	public BrowserConfigurablePropertyDefinition(String defaultParameterName, String text, boolean visibleInPatientView, boolean visibleInStudyView, boolean visibleInSerieView, boolean advancedMode) {
		// The parameter name and display text go to the superclass; the four flags are stored as
		// given.
		super(defaultParameterName, text);
		this.visibleInPatientView = visibleInPatientView;
		this.visibleInStudyView = visibleInStudyView;
		this.visibleInSerieView = visibleInSerieView;
		this.advancedMode = advancedMode;
	}

	/**
	 * Lists the same three views as the visibility flags.
	 */
	public enum TypeBrowserConfigurableProperty {
		PATIENT, STUDY, SERIE
	}

	public boolean isVisibleInPatientView() {
		return visibleInPatientView;
	}

	public void setVisibleInPatientView(boolean visibleInPatientView) {
		this.visibleInPatientView = visibleInPatientView;
	}

	public boolean isVisibleInStudyView() {
		return visibleInStudyView;
	}

	public void setVisibleInStudyView(boolean visibleInStudyView) {
		this.visibleInStudyView = visibleInStudyView;
	}

	public boolean isVisibleInSerieView() {
		return visibleInSerieView;
	}

	public void setVisibleInSerieView(boolean visibleInSerieView) {
		this.visibleInSerieView = visibleInSerieView;
	}

	public boolean isAdvancedMode() {
		return advancedMode;
	}
}
