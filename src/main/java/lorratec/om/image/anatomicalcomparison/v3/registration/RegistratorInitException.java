/*
 * A checked exception that carries a message and, optionally, the cause.
 */
package lorratec.om.image.anatomicalcomparison.v3.registration;

public class RegistratorInitException extends Exception {
	
	public RegistratorInitException(String message) {
		super(message);
	}

	public RegistratorInitException(String message, Throwable cause) {
		super(message,cause);
	}

}
