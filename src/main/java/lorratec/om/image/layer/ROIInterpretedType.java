/*
 * Lists the ROI interpretation categories, each with a descriptive text that getText returns.
 */
package lorratec.om.image.layer;

public enum ROIInterpretedType
{
	GTV("Gross Tumor Volume"), 
	CTV("Clinical Target Volume"), 
	PTV("Planning Target Volume"), 
	EXTERNAL("External patient contour"), 
	ORGAN("Patient organ");

	private String text;

	ROIInterpretedType(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
