/*
 * Holds the settings for a media creation request: layout, referring doctor, queue, media name,
 * language, copy count, anonymization data, a string-to-string container table and audit
 * information. Each field is read and written through a plain getter and setter with no checks,
 * and toString summarises most of them for logging.
 */
package lorratec.entity.tmp;

import java.io.Serializable;
import java.util.Hashtable;

import lorratec.db.Doctor;
import lorratec.generic.AnonymousInfo;

public class AbstractMediaCreationInfo implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized instances unreadable by
     * Java deserialization.
     */
    static final long serialVersionUID = 123456L;
    protected String layoutName;
    protected Doctor referring;
    protected String queueName;
    protected String mediaName;
    protected String language;
    /**
     * Starts at one copy, so a request that never calls setNbCopies still asks for a single copy;
     * the setter accepts any int, including zero or negatives.
     */
    protected int nbCopies = 1;
    protected AnonymousInfo anonymizationInfo;
    /**
     * Package-private, unlike the other fields; it is set through setContainerTmsForElements and
     * read through getContainerTms, and the setter stores the caller's table reference as is.
     */
    Hashtable<String, String> containerTMSs;
    protected MediaAuditInfo auditInfo;

    public AnonymousInfo getAnonymizationInfo() {
        return anonymizationInfo;
    }

    public void setAnonymizationInfo(AnonymousInfo anonymizationInfo) {
        this.anonymizationInfo = anonymizationInfo;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLayoutName() {
        return layoutName;
    }

    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public int getNbCopies() {
        return nbCopies;
    }

    public void setNbCopies(int nbCopies) {
        this.nbCopies = nbCopies;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Doctor getReferring() {
        return referring;
    }

    public void setReferring(Doctor referring) {
        this.referring = referring;
    }

    public void setContainerTmsForElements(Hashtable<String, String> containerTMSs) {
        this.containerTMSs = containerTMSs;
    }

    public Hashtable<String, String> getContainerTms() {
        return containerTMSs;
    }

    public MediaAuditInfo getAuditInfo() {
        return auditInfo;
    }

    public void setAuditInfo(MediaAuditInfo auditInfo) {
        this.auditInfo = auditInfo;
    }

    /**
     * Anonymization and audit information exclude each other in the output: when anonymizationInfo
     * is non-null the audit part is left out, otherwise auditInfo is appended and prints as null
     * if unset. mediaName and the container table are never included.
     */
    public String toString() {
        return "Layout = ["
                + layoutName
                + "], referring phys = ["
                + referring + "], queue = ["
                + queueName
                + "], language=["
                + language
                + "], nbCopies = " + nbCopies
                + (anonymizationInfo != null ?
                ", anonymized as [" + anonymizationInfo + "] " :
                " " + auditInfo);
    }
}
