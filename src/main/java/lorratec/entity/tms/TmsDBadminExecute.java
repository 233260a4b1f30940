/*
 * Provides the executor for TmsDBadmin: it sets managesTMP when the reference entity is a tmp and
 * points its SQL and maintenance fields at the DBmaintenance obtained from tms.
 */
package lorratec.entity.tms;

import lorratec.entity.admin.DBadminExecute;
import lorratec.entity.tmp.tmp;
import lorratec.generic.thisLorratecApplication;

public class TmsDBadminExecute extends DBadminExecute {

	public TmsDBadminExecute(TmsDBadmin tmsDBadmin) {
		super(tmsDBadmin);
		if (thisLorratecApplication.getReferenceEntity() instanceof tmp) {
			managesTMP = true;
		}
		mLorratecSQL = tms.getDBmaintenance().getLorratecSQL();
		mDBmaintenance = tms.getDBmaintenance();
	}
	

}
