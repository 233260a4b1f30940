/*
 * Receives a chosen full report template, possibly null, and exposes the parent container.
 */
package lorratec.fullReport.gui;

import java.awt.Container;

import lorratec.fullReport.templates.FullReportTemplate;

public interface ISetReportTextInterface {
	// template can be null
	public void setFullReportText(FullReportTemplate template);
	public Container getParent();
}
