package lorratec.service.interfaces;

import java.util.Calendar;

import lorratec.net.HopStoppableMessage;

/**
 * Message used to notify a modification of the VIP status of a patient
 */
public class VipStatusModificationMessage extends HopStoppableMessage
{
	private static final long serialVersionUID = 3693303163321980087L;

	/**
	 * These fields hold the data directly, not in the Message payload, so createClone passes them
	 * to the constructor one by one.
	 */
	private String  patientName;
	private String  patientID;
	private Calendar patientBirthDate;
	private boolean newPatientVipStatus   = false;

	public VipStatusModificationMessage(String patientName, String patientId, Calendar patientBirthDate, boolean newVipStatus)
	{
		this.patientName     = patientName;
		this.patientID       = patientId;
		this.patientBirthDate = patientBirthDate;
		this.newPatientVipStatus   = newVipStatus;
	}

	/**
	 * @return the patientName
	 */
	public String getPatientName()
	{
		return this.patientName;
	}

	/**
	 * @param patientName the patientName to set
	 */
	public void setPatientName(String patientName)
	{
		this.patientName = patientName;
	}

	/**
	 * @return the patientID
	 */
	public String getPatientID()
	{
		return this.patientID;
	}

	/**
	 * @param patientID the patientID to set
	 */
	public void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	/**
	 * @return the patientBirthDate
	 */
	public Calendar getPatientBirthDate()
	{
		return this.patientBirthDate;
	}

	/**
	 * @param patientBirthDate the patientBirthDate to set
	 */
	public void setPatientBirthDate(Calendar patientBirthDate)
	{
		this.patientBirthDate = patientBirthDate;
	}

	/**
	 * @param newPatientVipStatus the newPatientVipStatus to set
	 */
	public void setNewPatientVipStatus(boolean newPatientVipStatus)
	{
		this.newPatientVipStatus = newPatientVipStatus;
	}

	/**
	 * @return the newPatientVipStatus
	 */
	public boolean isNewPatientVipStatus()
	{
		return this.newPatientVipStatus;
	}

	/**
	 * The clone shares the same Calendar instance rather than a copy, so changing the birth date
	 * on one also changes the other. Only the stop flag is carried over from the hop state.
	 */
	@Override
	public HopStoppableMessage createClone() {
		VipStatusModificationMessage ssmm = new VipStatusModificationMessage(this.getPatientName(), this.getPatientID(),
				this.getPatientBirthDate(), this.isNewPatientVipStatus());
		ssmm.setMustStop(this.mustStopHopping());
		return ssmm;
	}

} //  VipStatusModificationMessage
