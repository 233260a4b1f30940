/*
 * Event carrying a named parameter and its value; the value is also handed to the base Event as
 * its payload. The TYPE_ constants hold the parameter names defined here, and both fields are read
 * back through plain getters.
 */
package lorratec.recorder.event;

import lorratec.util.event.Event;

public class RecordedItemEvent extends Event<String> {

	private static final long serialVersionUID = 1L;

	public static final String TYPE_FILMER = "Filmer";

	public static final String TYPE_TOOLS = "Tools";

	public static final String TYPE_VIEWER = "Viewer Type";

	public static final String TYPE_DOSE = "Dose";

	public static final String TYPE_START = "Start";

	public static final String TYPE_RESTART = "Restart";

	private String parameterValue;

	private String parameterName;

	public RecordedItemEvent(final String parameterName, final String parameterValue) {
		super(parameterValue);
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
	}
	
	public String getParameterValue() {
		return parameterValue;
	}

	public String getParameterName() {
		return parameterName;
	}
}
