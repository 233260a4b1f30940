/*
 * Lists the two outcomes a scheduled task run can record, each paired with a readable label for
 * display.
 */
package lorratec.entity.tms.scheduledtasks;

public enum ScheduledTaskStatus{

    SUCCESS("Succeeded"),
    FAIL("Failed");

    private String displayedMessage;

    ScheduledTaskStatus(String displayedMessage){
        this.displayedMessage = displayedMessage;
    }

    public String getDisplayedMessage() {
        return displayedMessage;
    }
}
