/*
 * Provides a DBadmin window with rights 1002, the application name as its title and a
 * TmsDBadminExecute as executor; both exit paths only dispose this window.
 */
package lorratec.entity.tms;

import lorratec.entity.admin.DBadmin;
import lorratec.generic.thisLorratecApplication;

public class TmsDBadmin extends DBadmin {

	public TmsDBadmin() {
		setRights(1002);
		setTitle(thisLorratecApplication.getApplicationName());
		mDBadminExecute = new TmsDBadminExecute(this);
		
	}


	
	@Override
	protected void ExitDBAdmin() {
		dispose();
			
	}

	@Override
	protected void Exit_ActionPerformed() {
		dispose();
	}
	
	
	

}
