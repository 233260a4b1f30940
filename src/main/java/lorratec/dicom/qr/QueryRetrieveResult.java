package lorratec.dicom.qr;

import java.util.List;

import lorratec.om.image.dicomHeader;

/**
 * 
 * QR result. this class has to contain query or retrieve processing result
 * 
 *
 */
public class QueryRetrieveResult {

    public enum QRReturnCode {

	/**
	 * getCode numbers 1 to 3 belong to this enum only and are unrelated to the DIMSE status kept
	 * in nativeReturnCode.
	 */
	SUCCESS(1), /* success */
	ERROR(2), /* general error*/
	CANCEL(3); /* canceled by user */

	private final int code;

	QRReturnCode(int code) {
	    this.code = code;
	}

	public int getCode() {
	    return code;
	}
    }

    /**
     * Defaults to SUCCESS, so a result whose code is never set counts as success.
     */
    private QRReturnCode returnCode = QRReturnCode.SUCCESS;
    private String nativeErrorMessage;
    /**
     * May hold DIMSE status text, "0x0000", "0x42" or a decimal process exit code, so it is not
     * always hex.
     */
    private String nativeReturnCode;

    /**
     * Null unless a query succeeded. Retrieves, failed queries and cancelled queries leave it
     * null.
     */
    private List<dicomHeader> resultList; // only used for query

    /**
     * @return the result
     */
    public QRReturnCode getReturnCode() {
	return returnCode;
    }

    /**
     * @param returnCode the result to set
     */
    public void setReturnCode(QRReturnCode returnCode) {
	this.returnCode = returnCode;
    }

    @Override
    public String toString() {
	return "QueryRetrieveResult{" +
		"returnCode=" + returnCode +
		", nativeErrorMessage='" + nativeErrorMessage + '\'' +
		", nativeReturnCode='" + nativeReturnCode + '\'' +
		'}';
    }

    /**
     * @return the resultList
     */
    public List<dicomHeader> getResultList() {
	return resultList;
    }

    /**
     * @param resultList the resultList to set
     */
    public void setResultList(List<dicomHeader> resultList) {
	this.resultList = resultList;
    }

    /**
     * @return the errorMessage
     */
    public String getNativeErrorMessage() {
	return nativeErrorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setNativeErrorMessage(String errorMessage) {
	this.nativeErrorMessage = errorMessage;
    }

    /**
     * @return the nativeReturnCode
     */
    public String getNativeReturnCode() {
	return nativeReturnCode;
    }

    /**
     * @param nativeReturnCode the nativeReturnCode to set
     */
    public void setNativeReturnCode(String nativeReturnCode) {
	this.nativeReturnCode = nativeReturnCode;
    }
}
