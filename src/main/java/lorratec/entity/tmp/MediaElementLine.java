/*
 * Carries one line of media element data: element ID, filter and layout names, referring doctor,
 * media index, queue and state codes, arrival and completion times, language, media name,
 * anonymization data and audit information. Each field has a plain getter and setter with no
 * checks, and toString renders most of them for logging.
 */
package lorratec.entity.tmp;

import java.util.Calendar;

import lorratec.db.Doctor;
import lorratec.generic.AnonymousInfo;

public class MediaElementLine {

    private String elementID;
    private String filterName;
    private String layoutName;
    private Doctor referring;
    /**
     * Starts at -1 and keeps that value until setMediaI is called, while queue and state start at
     * the int default of 0.
     */
    private int mediaI = -1;
    private int queue;
    private int state;
    private Calendar arrivalTime;
    private Calendar completionTime;
    private String language;
    private AnonymousInfo anonymizationInfo;
    private MediaAuditInfo auditInfo;
    /**
     * Stays null until setMediaName is called; toString does not print it.
     */
    private String mediaName = null;

    public void setElementID(String param) {
        elementID = param;
    }

    public String getElementID() {
        return elementID;
    }

    public void setFilterName(String param) {
        filterName = param;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setLayoutName(String param) {
        layoutName = param;
    }

    public String getLayoutName() {
        return layoutName;
    }

    public void setReferringPhysician(Doctor param) {
        referring = param;
    }

    public Doctor getReferringPhysician() {
        return referring;
    }

    public void setMediaI(int param) {
        mediaI = param;
    }

    public int getMediaI() {
        return mediaI;
    }

    public void setQueue(int param) {
        queue = param;
    }

    public int getQueue() {
        return queue;
    }

    public void setState(int param) {
        state = param;
    }

    public int getState() {
        return state;
    }

    /**
     * The Calendar reference is stored as given, so later changes the caller makes to that
     * Calendar show through getArrivalTime.
     */
    public void setArrivalTime(Calendar param) {
        arrivalTime = param;
    }

    public Calendar getArrivalTime() {
        return arrivalTime;
    }

    public void setCompletionTime(Calendar param) {
        completionTime = param;
    }

    public Calendar getCompletionTime() {
        return completionTime;
    }

    public void setMediaName(String param) {
        mediaName = param;
    }

    public String getMediaName() {
        return mediaName;
    }

    public MediaAuditInfo getAuditInfo() {
        return auditInfo;
    }

    public void setAuditInfo(MediaAuditInfo auditInfo) {
        this.auditInfo = auditInfo;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // The output leaves out arrivalTime, completionTime and mediaName. A null doctor, language
        // or anonymization prints as "null", while a null auditInfo adds nothing; a non-null one
        // is appended right after the closing bracket with no separator, e.g.
        // "...anonymization=[null]MediaAuditInfo{user='a', ...}".
        sb
                .append("MEDIA_ELEMENT_LINE: elID = [").append(elementID)
                .append("], filter = [").append(filterName)
                .append("], layout = [").append(layoutName)
                .append("], referring = ").append(referring)
                .append(", mediaI = ").append(mediaI)
                .append(", queue = ").append(queue)
                .append(", state = ").append(state)
                .append(", language = ").append(language)
                .append(", anonymization=[" + anonymizationInfo + "]")
                .append(auditInfo != null ? auditInfo.toString() : "");
        return sb.toString();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public AnonymousInfo getAnonymizationInfo() {
        return anonymizationInfo;
    }

    public void setAnonymizationInfo(AnonymousInfo anonymizationInfo) {
        this.anonymizationInfo = anonymizationInfo;
    }


}
