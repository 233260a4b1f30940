/*
 * Declares the calls a report link implementation must accept: batch requests from TM that carry
 * the documents, a new status code, a comment and a ReportDoctor, and per-key requests from TP
 * that open, close, cancel, save, sign or send to the typist. The interface fixes no call order,
 * and implementations decide how statuses and keys are used.
 */
package lorratec.entity.tmr;

import java.util.List;
import java.util.Vector;

import lorratec.db.ReportDoctor;

public interface ReportLinkInterface
{
    public void requestToOpenFromTM(Vector mmdocs, int newStatus,String comment,ReportDoctor doctor);
    public void requestToCloseFromTM(Vector mmdocs, int newStatus,String comment,ReportDoctor doctor);
    public void requestToCancelFromTM(Vector mmdocs, int newStatus,String comment,ReportDoctor doctor);
    public void requestToAssignFromTM(Vector mmdocs, int newStatus,String comment,ReportDoctor doctor);
    
    /**
     * Per-key requests name their target by a String key alone; of these, only close also carries
     * a comment.
     */
    public void requestToOpenFromTP(String key);   
    public void requestToCloseFromTP(String key, String comment);     
    public void requestToCancelFromTP(String key);
    /**
     * The overloads taking closeViewers tell whether the viewers of the patient are closed; the
     * others close them.
     */
    public void requestToCancelFromTP(String key, boolean closeViewers);
    public void requestToSaveFromTP(String key);
    public void requestToSaveFromTP(String key, boolean closeViewers);
    public void requestToSignFromTP(String key);
    public void requestToSignFromTP(String key, boolean closeViewers);
    public void requestToSentToTypistFromTP(String key);
    public void requestToSentToTypistFromTP(String key , boolean closeViewers);
    
    public void addToOpenAndNotNotifyFromTM(List keys);
    public void clearTemporaryDoNotNotify();
}
