package lorratec.entity.tmr;

import java.util.List;
import java.util.Vector;

import lorratec.db.ReportDoctor;

/**
 * Callbacks between the report side and the image side; each method only names a request, and what
 * is done with it is up to the implementation.
 */
public interface ReportLinkInterface
{
    public void requestToOpenFromTM(Vector imageKeys, int purpose,String user,ReportDoctor referringDoctor);
    public void requestToCloseFromTM(Vector imageKeys, int purpose,String user,ReportDoctor referringDoctor);
    public void requestToCancelFromTM(Vector imageKeys, int purpose,String user,ReportDoctor referringDoctor);
    public void requestToAssignFromTM(Vector imageKeys, int purpose,String user,ReportDoctor referringDoctor);
    
    public void requestToOpenFromTP(String key);   
    public void requestToCloseFromTP(String key, String user);     
    public void requestToCancelFromTP(String key);
    /**
     * The overloads taking fakeNotification let a caller mark the request as not coming from a
     * real user action.
     */
    public void requestToCancelFromTP(String key, boolean fakeNotification);
    public void requestToSaveFromTP(String key);
    public void requestToSaveFromTP(String key, boolean fakeNotification);
    public void requestToSignFromTP(String key);
    public void requestToSignFromTP(String key, boolean fakeNotification);
    public void requestToSentToTypistFromTP(String key);
    public void requestToSentToTypistFromTP(String key , boolean fakeNotification);
    
    /**
     * Keys added here stay in a temporary do-not-notify set until clearTemporaryDoNotNotify is
     * called.
     */
    public void addToOpenAndNotNotifyFromTM(List keys);
    public void clearTemporaryDoNotNotify();
}
