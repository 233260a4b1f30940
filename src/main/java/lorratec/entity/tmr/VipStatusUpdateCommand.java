/*
 * A command that sends a VIP status change for one patient. Callers fill the patient fields
 * through the setters before createMessage() reads them; any field left unset is sent as null or
 * false. checkUserWantsToProceed() always returns true, so no confirmation is requested.
 * handleNoErrorAnswer() does nothing, so a successful reply has no local effect.
 */
package lorratec.entity.tmr;

import java.util.Calendar;

import lorratec.net.Message;
import lorratec.service.interfaces.VipStatusModificationMessage;
import lorratec.util.Language;

/*
 This command updates the VIP status of a patient.
 */
public class VipStatusUpdateCommand extends AbstractSimpleDMManagerCommand
{
	private String				patientName;
	private Calendar			patientBirthDate;
	private boolean				newVipStatus;
	private String				patientID;

	@Override
	protected boolean checkUserWantsToProceed()
	{
		return true;
	}

	@Override
	protected Message createMessage()
	{
		return new VipStatusModificationMessage( patientName, patientID, patientBirthDate, newVipStatus );
	}

	@Override
	protected String getLocalizedErrorText()
	{
		// The "!" is appended after translation, so it is not part of the translated key.
		return Language.translate( "An error occurred while updating VIP status" ) + "!";
	}

	@Override
	protected String getLocalizedErrorTitle()
	{
		return Language.translate( "Update VIP Status" ) + "!";
	}

	@Override
	protected void handleNoErrorAnswer( final Message original, final Message serverResponse )
	{
	}

	public void setPatientName( String name )
	{
		patientName = name;
	}

	public void setPatientBirthDate( Calendar b )
	{
		patientBirthDate = b;
	}

	public void setNewVipStatus( boolean b )
	{
		newVipStatus = b;
	}

	public void setPatientID(String id)
	{
		patientID=id;
	}
}
