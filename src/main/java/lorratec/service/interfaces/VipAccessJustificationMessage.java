/*
 * Carries a justification for accessing a VIP element and can be cloned for hopping. The
 * constructor keeps the ident in its own field and puts six payload values into fixed slots, with
 * placeholder text replacing each null string. createClone rebuilds the message through the
 * getters and copies the stop flag.
 */
package lorratec.service.interfaces;

import lorratec.net.HopStoppableMessage;

/**
 * Message used to send possible justification to access VIP elements
 */
public class VipAccessJustificationMessage extends HopStoppableMessage
{
	static final long serialVersionUID = 123456L;
	
	/**
	 * Kept so createClone can give the new message the same ident.
	 */
	private String ident;
	
	public VipAccessJustificationMessage(String ident,
									     String comments,
									     Integer elI,
									     String patientName,
									     String elIDescription,
									     String tmUserAddress,
									     String owner)
	{
		super(ident);
		this.setIdent(ident);
		// Null strings become placeholder text, so the five string getters never return null. elI
		// is put as given and may still be null.
		put(comments != null ? comments : "blank");
		put(elI);
		put(patientName != null ? patientName : "unknown patient");
		put(elIDescription != null ? elIDescription : "no description");
		put(tmUserAddress != null ? tmUserAddress : "identified");
		put(owner != null ? owner : "unknown");
	}

	private String getIdent() {
		return ident;
	}

	private void setIdent(String ident) {
		this.ident = ident;
	}

	public String getComments() {
		return (String)get(0);
	}

	public Integer getElI() {
		return (Integer)get(1);
	}

	public String getPatientName() {
		return (String)get(2);
	}

	public String getElIDescription() {
		return (String)get(3);
	}

	public String getTmUserAddress() {
		return (String)get(4);
	}

	public String getOwnerName() {
		return (String)get(5);
	}

	@Override
	public HopStoppableMessage createClone() {
		// The clone is built from values that were already substituted, so a placeholder such as
		// "blank" carries over as is rather than turning back into null.
		VipAccessJustificationMessage vajm = new VipAccessJustificationMessage(
				this.getIdent(),
				this.getComments(),
				this.getElI(), 
				this.getPatientName(),
				this.getElIDescription(),
				this.getTmUserAddress(),
				this.getOwnerName()
		);
		// The stop flag is not a constructor argument, so it is copied explicitly; without this
		// line the clone would start with the default flag.
		vajm.setMustStop(this.mustStopHopping());
		return vajm;
	} //  createClone()
} //  VipAccessJustificationMessage
