/*
 * Checked exception for a dicom header that is null where one is required.
 */
package lorratec.db.dose;

public class NullDicomHeaderException extends Exception {

	public NullDicomHeaderException() {
		super();
	}
	public NullDicomHeaderException(String msg){
		super(msg);
	}

}
