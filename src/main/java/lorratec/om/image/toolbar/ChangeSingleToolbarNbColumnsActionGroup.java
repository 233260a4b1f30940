/*
 * Offers a menu group of four mutually exclusive toggle actions, for one to four columns of the
 * single toolbar. The overridden addAction puts every toggle in a shared ToggleActionsGroup as
 * well as in the menu group. Each toggle reads and writes its count through the
 * SingleToolbarManager singleton. Choosing a new count stores it and shows an information dialog
 * saying the change takes effect when the viewers are reopened.
 */
package lorratec.om.image.toolbar;

import java.awt.Component;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ToggleAction;
import lorratec.awt.actions.ToggleActionsGroup;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Group of exclusive toggle actions choosing the number of columns of the single toolbar.
 */
public class ChangeSingleToolbarNbColumnsActionGroup extends ActionGroup {

	/**
	 * Shared by the four toggles so that only one can be selected at a time; it is created before
	 * any addAction call runs.
	 */
	private ToggleActionsGroup toggleActionsGroup;		//NOCHK


	public ChangeSingleToolbarNbColumnsActionGroup(Component parentFrame) {
		super("NbColSingleToolbar",null, Language.translate("Change the number of columns"),"custom.gif",parentFrame);	//NOCHK
		this.toggleActionsGroup = new ToggleActionsGroup();
		super.setTooltip(Language.translate("Change the number of columns"));							//NOCHK
		this.addAction(new ChangeSingleToolbarNbColumnSpecificToggleAction(1));
		this.addAction(new ChangeSingleToolbarNbColumnSpecificToggleAction(2));
		this.addAction(new ChangeSingleToolbarNbColumnSpecificToggleAction(3));
		this.addAction(new ChangeSingleToolbarNbColumnSpecificToggleAction(4));
	}
	@Override
	public void addAction(Action a) {
		super.addAction(a);
    // Plain actions go only into the menu group; toggles also join the exclusive group.
    if(a instanceof ToggleAction){
      this.toggleActionsGroup.addAction((ToggleAction)a);
    }
	}

	public static class ChangeSingleToolbarNbColumnSpecificToggleAction extends ToggleAction {

		int nbColumn = 1;

		public ChangeSingleToolbarNbColumnSpecificToggleAction(	int nbCol) {
			// The identity has no space and is not translated ("2columns"), while the label adds
			// the translated " column" or " columns" (1 gives the singular, any other count the
			// plural).
			super(nbCol + (nbCol == 1 ? 	"column" : 				"columns"),
					nbCol + (nbCol == 1 ? 	Language.translate(" column") 	: Language.translate(" columns")));			//NOCHK
			this.nbColumn = nbCol;
		}

		@Override
		public boolean getValue() {
			// Compares with the next applicable count rather than the active one, so a pending
			// choice already shows as selected.
			return SingleToolbarManager.getInstance().getSingleToolbarNextApplicableNbColumns() == this.nbColumn;
		}

		@Override
		public void setValue(boolean yes) {
      
			// Deselection is ignored, and choosing the count already pending does nothing, so no
			// second dialog appears.
			if(yes  
          && SingleToolbarManager.getInstance().getSingleToolbarNextApplicableNbColumns() != this.nbColumn){
				SingleToolbarManager.getInstance().setSingleToolbarNbColumns(this.nbColumn);
				String title		= Language.translate("Information");				//NOCHK
				String text			= Language.translate("Your change will be take into account at the reopening of the viewers");			//NOCHK
				String button   = Language.translate("Close");									//NOCHK
				LorratecDialog.dialog(title, text, button, null, null, LorratecDialog.ICON_INFORMATION);
			}
		}
	}
	

}
