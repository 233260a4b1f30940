/*
 * Serializable holder for one element's community send: element id, sender, recipient, send time,
 * status and status time. Only setStatus stamps statusDate with the current local time; the
 * constructor and setStatusDate take the time as given. equals and hashCode cover all six fields,
 * statusDate included. Calling setStatus on an object held in a hash-based collection changes its
 * hash, and it can then no longer be found there.
 */
package lorratec.community.db.entity;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import lorratec.community.enums.CommunityStatus;

public class CommunitySendStatus implements Serializable {

    private String elID;
    private String sender;
    private String recipient;
    private LocalDateTime sendDate;
    private CommunityStatus status;
    private LocalDateTime statusDate;

    public CommunitySendStatus(final String elID, final String sender, final String recipient, final LocalDateTime sendDate, final CommunityStatus status, final LocalDateTime statusDate) {
        this.elID = elID;
        this.sender = sender;
        this.recipient = recipient;
        this.sendDate = sendDate;
        this.status = status;
        this.statusDate = statusDate;
    }

    public String getElID() {
        return elID;
    }

    public void setElID(final String elID) {
        this.elID = elID;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(final String sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(final String recipient) {
        this.recipient = recipient;
    }

    public LocalDateTime getSendDate() {
        return sendDate;
    }

    public void setSendDate(final LocalDateTime sendDate) {
        this.sendDate = sendDate;
    }

    public CommunityStatus getStatus() {
        return status;
    }

    public void setStatus(final CommunityStatus status) {
        this.status = status;
        // Stamping the time here keeps statusDate in step with the latest status change; a caller
        // that needs a different time must call setStatusDate afterwards.
        setStatusDate(LocalDateTime.now());
    }

    public LocalDateTime getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(final LocalDateTime statusDate) {
        this.statusDate = statusDate;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommunitySendStatus that = (CommunitySendStatus) o;
        // status is compared with == because enum constants are singletons.
        return Objects.equals(elID, that.elID) && Objects.equals(sender, that.sender) && Objects.equals(recipient, that.recipient) && Objects.equals(sendDate, that.sendDate) && status == that.status && Objects.equals(statusDate, that.statusDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(elID, sender, recipient, sendDate, status, statusDate);
    }

    @Override
    public String toString() {
        return "CommunitySendStatus{" +
            "elID='" + elID + '\'' +
            ", sender='" + sender + '\'' +
            ", recipient='" + recipient + '\'' +
            ", sendDate=" + sendDate +
            ", status=" + status +
            ", statusDate=" + statusDate +
            '}';
    }
}
