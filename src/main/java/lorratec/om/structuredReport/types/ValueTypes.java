package lorratec.om.structuredReport.types;

/**
 * Model of value types (Value Type).
 */
public class ValueTypes extends TypeMap {

	private static final int invalid = 0;

	/**
	 * unknown value type
	 */
	public static final int unknown = 0;

	/**
	 * Value type: Text
	 */
	public static final int Text = 1;

	/**
	 * Value type: Code
	 */
	public static final int Code = 2;

	/**
	 * Value type: Number
	 */
	public static final int Num = 3;

	/**
	 * Value type: Date Time
	 */
	public static final int DateTime = 4;

	/**
	 * Value type: Date
	 */
	public static final int Date = 5;

	/**
	 * Value type: Time
	 */
	public static final int Time = 6;

	/**
	 * Value type: UID Ref
	 */
	public static final int UIDRef = 7;

	/**
	 * Value type: Person Name
	 */
	public static final int PName = 8;

	/**
	 * Value type: Spatial Coordinates
	 */
	public static final int SCoord = 9;

	/**
	 * Value type: Temporal Coordinates
	 */
	public static final int TCoord = 10;

	/**
	 * Value type: Composite
	 */
	public static final int Composite = 11;

	/**
	 * Value type: Image
	 */
	public static final int Image = 12;

	/**
	 * Value type: Waveform
	 */
	public static final int Waveform = 13;

	/**
	 * Value type: Container
	 */
	public static final int Container = 14;

	/**
	 * Value type: (by-reference)
	 */
	public static final int byReference = 15;

	protected ValueTypes() {
		// The defined terms are the DICOM value type strings; "(by-reference)" is the label for
		// by-reference items. An unknown term maps to invalid.
		super(new MapElement[] {
				new MapElement(invalid, "", "invalid/unknown value type")
				, new MapElement(Text, "TEXT", "Text")
				, new MapElement(Code, "CODE", "Code")
				, new MapElement(Num, "NUM", "Number")
				, new MapElement(DateTime, "DATETIME", "Date/Time")
				, new MapElement(Date, "DATE", "Date")
				, new MapElement(Time, "TIME", "Time")
				, new MapElement(UIDRef, "UIDREF", "UID Reference")
				, new MapElement(PName, "PNAME", "Person Name")
				, new MapElement(SCoord, "SCOORD", "Spatial Coordinates")
				, new MapElement(TCoord, "TCOORD", "Temporal Coordinates")
				, new MapElement(Composite, "COMPOSITE", "Composite Object")
				, new MapElement(Image, "IMAGE", "Image")
				, new MapElement(Waveform, "WAVEFORM", "Waveform")
				, new MapElement(Container, "CONTAINER", "Container")
				, new MapElement(byReference, "(by-reference)", "(by-reference)")
		}, invalid);
	}
}
