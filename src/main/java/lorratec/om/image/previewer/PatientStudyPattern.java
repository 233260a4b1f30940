/*
 * Value holder describing how one patient study is drawn in the previewer: a colour, a shape
 * pattern, short and extended button texts, a study descriptor, an optional acquisition date and a
 * number string. All fields except number are set only by the constructors.
 */
package lorratec.om.image.previewer;

import java.awt.Color;
import java.util.Date;

import lorratec.om.image.previewer.enums.ShapePattern;

public class PatientStudyPattern {

	private Color color = null;
	private ShapePattern pattern = null;
	private String buttonDescription = null;
	private String buttonExtendedDescription = null;
	private String studyDescriptor = null;
	/**
	 * Starts as an empty string, not null, so getNumber returns non-null until setNumber is passed
	 * null.
	 */
	private String number = "";
	private Date acquisitionDate = null;
	
	/**
	 * Leaves acquisitionDate null; callers reading the date must handle that.
	 */
	public PatientStudyPattern(Color colorToUse, ShapePattern patternToDraw, String buttonDescription,
			String buttonExtendedDescription, String studyDescriptor) {
		this.color = colorToUse;
		this.pattern = patternToDraw;
		this.buttonDescription = buttonDescription;
		this.buttonExtendedDescription = buttonExtendedDescription;
		this.studyDescriptor = studyDescriptor;
	}
	
	public PatientStudyPattern(Color colorToUse, ShapePattern patternToDraw, String buttonDescription,
		String buttonExtendedDescription, String studyDescriptor, Date acquisitionDate) {
		
		this.color = colorToUse;
		this.pattern = patternToDraw;
		this.buttonDescription = buttonDescription;
		this.buttonExtendedDescription = buttonExtendedDescription;
		this.studyDescriptor = studyDescriptor;
		this.acquisitionDate = acquisitionDate;
	}
	
	/**
	 * Defaults to yellow with ShapePattern.EMPTY when no colour or pattern is chosen.
	 */
	public PatientStudyPattern(String buttonDescription, String buttonExtendedDescription, 
		String studyDescriptor, Date acquisitionDate) {
		
		this.color = Color.yellow;
		this.pattern = ShapePattern.EMPTY;
		this.buttonDescription = buttonDescription;
		this.buttonExtendedDescription = buttonExtendedDescription;
		this.studyDescriptor = studyDescriptor;
		this.acquisitionDate = acquisitionDate;
	}

	public Color getColor() {
		return color;
	}

	public ShapePattern getPattern() {
		return pattern;
	}

	public String getButtonDescription() {
		return buttonDescription;
	}

	public String getExtendedButtonDescription() {
		return buttonExtendedDescription;
	}

	public String getStudyDescriptor() {
		return studyDescriptor;
	}
	
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Date getAcquisitionDate() {
		return acquisitionDate;
	}
	
	@Override
	public String toString() {
		return "PatientStudyPattern [" + color + ", pattern = " + pattern 
			+ ", description = \"" + buttonDescription + "\", studyDescriptor = " + studyDescriptor;
	}
	
}
