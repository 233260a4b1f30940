/*
 * Saves audit messages that could not be delivered as AES-encrypted XML files in a reject
 * directory. The static entry point builds a handler for the given directory and posts a watchdog
 * error event. It then has the handler serialize, encrypt and write the message under a name built
 * from the current time. Write failures surface from rejectAuditLog as AuditException, which the
 * static method catches and logs.
 */
package com.lorratec.audit.util;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.config.AuditConstants;
import com.lorratec.audit.model.atna.AuditMessage;
import com.lorratec.audit.model.atna.AuditMessageBuilder;
import com.lorratec.core.crypto.CryptoException;
import com.lorratec.core.crypto.CryptoUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.model.ContextId;
import com.lorratec.watchdog.model.EventCode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * The type Audit failure handler.
 */
public class AuditFailureHandler {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SIMPLE_AUDIT);
    /**
     * The constant FAILURE_FILENAME_PREFIX.
     */
    protected static final String FAILURE_FILENAME_PREFIX = "%1$tY%1$tm%1$td-%1$tH%1$tM%1$tS.%1$tL";
    /**
     * The constant FAILURE_FILENAME_EXTENSION.
     */
    protected static final String FAILURE_FILENAME_EXTENSION = ".audit";
    private String rejectDirectory;

    /**
     * Instantiates a new Audit failure handler.
     *
     * @param rejectDirectory the reject directory
     */
    public AuditFailureHandler(String rejectDirectory) {
        this.rejectDirectory = rejectDirectory;
        // A missing directory is created with any parents; a failure is only logged, so the
        // handler is still built and later writes may fail.
        if (Files.notExists(Paths.get(rejectDirectory))) {
            try {
                Files.createDirectories(Paths.get(rejectDirectory));
            } catch (IOException e) {
                LOGGER.error("Failed to create local audit failure directory", e);
            }
        }
    }

    /**
     * Reject audit log string.
     *
     * @param auditLog the audit log
     * @return the string
     * @throws AuditException the audit exception
     */
    public String rejectAuditLog(AuditMessage auditLog) throws AuditException {
        File rejectFile = getLocalAuditFilename();
        try {
            // Serializes the message to UTF-8 XML, then encrypts it with AES in CBC mode using the
            // shared IV constant and a key built from a fixed literal's bytes.
            byte[] encryptedLog = CryptoUtils.encryptAesCbc(AuditConstants.AES_IV,
                    CryptoUtils.createAesKeyFromBytes("PLACEHOLDERKEY16".getBytes()),
                    AuditMessageBuilder.toXml(auditLog, false, StandardCharsets.UTF_8.name()));

            FileUtils.writeByteArrayToFile(rejectFile, encryptedLog);
        } catch (CryptoException | IOException e) {
            // Crypto and I/O failures are both wrapped in AuditException for the caller.
            throw new AuditException("Failed to ecnrypt and save audit to local file", e);
        }
        return (rejectFile.getAbsolutePath());
    }

    /**
     * Gets local audit filename.
     *
     * @return the local audit filename
     */
    protected File getLocalAuditFilename() {
        // The prefix is the current time as year, month, day, a hyphen, then hour, minute, second,
        // a dot and milliseconds; the helper is given the directory, prefix and extension.
        String rejectFile = com.lorratec.core.files.FileUtils.getIncrementalFilename(rejectDirectory,
                String.format(FAILURE_FILENAME_PREFIX, new Date()), FAILURE_FILENAME_EXTENSION);

        return new File(rejectDirectory, rejectFile);
    }

    /**
     * Failed to log audit event.
     *
     * @param rejectDir   the reject dir
     * @param message     the message
     * @param destination the destination
     * @param cause       the cause
     */
    public static void failedToLogAuditEvent(String rejectDir, AuditMessage message, String destination, Throwable cause) {
        AuditFailureHandler failureHandler = new AuditFailureHandler(rejectDir);
        String localAuditFile = null;
        try {
            Map<String, String> context = new HashMap<>();
            context.put(ContextId.AUDIT_SERVER.getId(), rejectDir);
            context.put(ContextId.STATUS.getId(), "error");
            // The event is posted before saving, so it is sent even if the local save then fails.
            WatchdogManager.getInstance().postEvent(EventCode.AUDIT_LOG.getCodeString(), "Failed to send audit message to server.  It has been saved locally"
                    , context, true);

            localAuditFile = failureHandler.rejectAuditLog(message);
            // The trailing cause fills no placeholder, so SLF4J logs it as the exception with its
            // stack trace.
            LOGGER.error("Failed to send audit message to {}, saved in: {}", destination, localAuditFile, cause);
        } catch (AuditException e) {
            // Save failures are logged and swallowed, so the caller gets no signal.
            LOGGER.error("Failed to save audit in local file", e);
        }
    }

}
