package lorratec.entity.tms.remoteService;

/**
 * Asks a remote TMS for its address (its lorratecName).
 */
public class GetRemoteTmsInformationMessage implements RemoteServiceMessage {

	/**
	 * Kept fixed so both ends of an RMI call deserialize the same class.
	 */
	private static final long serialVersionUID = 1L;
	private String tmAdress;

	public String getTmAdress() {
		return tmAdress;
	}

	public void setTmAdress(String tmAdress) {
		this.tmAdress = tmAdress;
	}
}
