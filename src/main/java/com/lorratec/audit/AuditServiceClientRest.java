/*
 * Sends audit messages to a REST audit service, retrying failed sends and passing messages that
 * still fail, with the reject directory and service URL, to AuditFailureHandler. Constructing a
 * client also schedules a resend task, built with this client, to run at once and then every five
 * minutes.
 */
package com.lorratec.audit;

import com.lorratec.audit.model.atna.AuditMessage;
import com.lorratec.audit.task.ResendAuditLogTask;
import com.lorratec.audit.util.AuditFailureHandler;
import com.lorratec.rest.BasicRestClient;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.model.ContextId;
import com.lorratec.watchdog.model.EventCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;
import net.jodah.failsafe.function.CheckedRunnable;

public class AuditServiceClientRest extends BasicRestClient<AuditServiceRestApi> {

    private String rejectDirectory;

    private static final int PERIODIC_TIME_RESEND_LOGS  = 5;

    public AuditServiceClientRest(String url, String rejectDirectory) {
        super(url, AuditServiceRestApi.class);
        this.rejectDirectory = rejectDirectory;
        // Called after rejectDirectory is assigned, so it is already set when the task first runs
        // with zero delay and receives this client.
        runResendLogs();
    }

    public void audit(final AuditMessage auditMessage) throws AuditException {
        // Any exception triggers a retry one second later, up to three retries, so one call makes
        // at most four attempts. Only after the last attempt fails is the message handed to the
        // failure handler.
        RetryPolicy retryPolicy = new RetryPolicy().retryOn(Exception.class).withDelay(1, TimeUnit.SECONDS)
                .withMaxRetries(3);
        ((SyncFailsafe) Failsafe.with(retryPolicy).onFailure(
            (exception) -> AuditFailureHandler.failedToLogAuditEvent(rejectDirectory, auditMessage, url,
                exception))).run(new CheckedRunnable() {
            @Override
            public void run() {
                getRestApi().audit(auditMessage);

                // The watchdog event is posted inside the retried block, so an exception here
                // retries the whole block, POST included.
                Map<String, String> context = new HashMap<>();
                context.put(ContextId.STATUS.getId(), "success");
                WatchdogManager.getInstance().postEvent(EventCode.AUDIT_LOG.getCodeString(), "Audit event correctly logged", context, true);

            }
        });
    }

    private void runResendLogs() {
        LOGGER.info("initialize scheduled task to resend failed audit message");
        Timer timer = new Timer();
        TimerTask timerTask = new ResendAuditLogTask(this);
        // The period is minutes converted to milliseconds: 5 minutes gives 300000 ms.
        timer.schedule(timerTask, 0, TimeUnit.MINUTES.toMillis(getPeriodicTimeResendLogs()));
    }

    public String getRejectDirectory() {
        return rejectDirectory;
    }

    public static int getPeriodicTimeResendLogs() {
        return PERIODIC_TIME_RESEND_LOGS;
    }
}
