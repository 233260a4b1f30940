/*
 * Mutable holder for one parsed report message, filled field by field through setters. It holds
 * the worklist entry, report text, result status, message and report dates, manufacturer and site.
 * Every field starts as null until set. The result status has no getter and is only read through
 * isReportFinal.
 */
package lorratec.worklist;

import java.util.Calendar;

public class ReportMessage {

  private WkObject worklist = null;
  private String report = null;
  private String resultStatus = null;
  private Calendar messageDate = null;
  private Calendar reportDateTime = null;
  private String manufacturer = null;
  private String site = null;

  public void setWorklist(WkObject worklist) {
    this.worklist = worklist;
  }

  public void setReport(String report) {
    this.report = report;
  }

  public WkObject getWorklist() {
    return worklist;
  }

  public String getReport() {
    return report;
  }

  /**
   * Only the worklist and report text appear; dates, status, manufacturer and site are left out.
   */
  public String toString() {
    return "ReportMessage: worklist = " + worklist + ", report = [" + report + "]"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void setMessageDate(Calendar messageDate) {
    this.messageDate = messageDate;
  }

  public Calendar getMessageDate() {
    return messageDate;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public void setManufacturer(String manufacturer) {
    this.manufacturer = manufacturer;
  }

  public void setSite(String site) {
    this.site = site;
  }

  public String getSite() {
    return site;
  }

  public Calendar getReportDateTime() {
    return reportDateTime;
  }

  public void setReportDateTime(Calendar reportDateTime) {
    this.reportDateTime = reportDateTime;
  }

  /**
   * Compares with "F" in any case; a null or other status gives false.
   */
  public boolean isReportFinal() {
    return "F".equalsIgnoreCase(resultStatus); //$NON-NLS-1$
  }

  public void setResultStatus(String resultStatus) {
    this.resultStatus = resultStatus;
  }
}
