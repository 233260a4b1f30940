/*
 * Menu action that opens the full report template manager dialog, either on its own or tied to a
 * report dialog so that the manager's Use button appears. The action counts as valid only when
 * tmr.isTmrHE() holds and the reportPermission property is true, using true as the fallback
 * argument.
 */
package lorratec.fullReport.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.ReportDialog;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class ManageFullReportTemplatesAction extends Action
{
	private Window owner = null;
	private ReportDialog reportDialog = null;	
	
	
	public ManageFullReportTemplatesAction(Window owner) 
	{
		super("ManageFullReportTemplates", Language.translate("Manage full report templates") + "...", "ManageFullReportTemplates.png");
		this.owner = owner;
	}
	
	public ManageFullReportTemplatesAction(Window owner, ReportDialog reportDialog) 
	{
		super("ManageFullReportTemplates", Language.translate("Manage full report templates") + "...", "ManageFullReportTemplates.png");
		this.owner = owner;
		this.reportDialog = reportDialog;
	}


	@Override
	public void actionPerformed(ActionEvent arg0) {
		// With the one-argument constructor, reportDialog stays null, so the manager is built
		// without a Use button.
		FullReportTemplateManagerDialog edm = new FullReportTemplateManagerDialog(owner, this.reportDialog);
		// Packed before showing, so the manager is positioned from its packed size.
		edm.pack();		
		edm.setVisible(true);
	}

	@Override
	public boolean isValid() 
	{
		return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("reportPermission", true);

	}
}
