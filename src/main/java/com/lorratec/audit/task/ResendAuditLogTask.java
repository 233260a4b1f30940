/*
 * Periodically resends audit messages that were saved to the REST client's reject directory. Each
 * run resets the counters, lists the directory and hands each name to resendAuditFile, which reads
 * a ".audit" file, decrypts it with AES-CBC, parses the XML into an AuditMessage and sends it
 * through the REST client. A connection failure stops the pass and leaves the file for the next
 * timer run, while any other failure saves the encrypted bytes to a ".error" copy. The finally
 * block deletes the processed file unless the connection failed or the name ends in
 * ".audit.error".
 */
package com.lorratec.audit.task;

import com.lorratec.audit.AuditServiceClientRest;
import com.lorratec.audit.config.AuditConstants;
import com.lorratec.audit.model.atna.AuditMessage;
import com.lorratec.audit.model.atna.AuditMessageBuilder;
import com.lorratec.core.crypto.CryptoUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimerTask;

import javax.ws.rs.ProcessingException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public class ResendAuditLogTask extends TimerTask {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SIMPLE_AUDIT);

	private static final String AUDIT_EXTENSION = ".audit";

	private AuditServiceClientRest serviceClientRest;

	private int numberFilesResend;

	private int numberFilesError;

	public ResendAuditLogTask(AuditServiceClientRest serviceClientRest) {
		this.serviceClientRest = serviceClientRest;
	}

	@Override
	public void run() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Check if there are local audit messages to resend");
		}
		// Reset at the start of every run so the summary log below counts only this pass.
		numberFilesResend = 0;
		numberFilesError = 0;

		File rejectDir = new File(serviceClientRest.getRejectDirectory());
		if (rejectDir.exists()) {
			// list() returns null when the path is not a readable directory; isNotEmpty treats
			// null and an empty array alike, so nothing is processed or logged in either case.
			String[] filesInDir = rejectDir.list();
			if (ArrayUtils.isNotEmpty(filesInDir)) {

				boolean continueReading = true;
				// Stops at the first false from resendAuditFile: with five files where the third
				// cannot reach the server, the fourth and fifth are left untouched until the next
				// run.
				for (int i = 0; i < filesInDir.length && continueReading; ++i) {
					continueReading = resendAuditFile(filesInDir[i]);
				}
				if (numberFilesError > 0 || numberFilesResend > 0) {
					LOGGER.info("On {} files in the directory: # resent to audit: {}.\t# failed to resend: {}.", filesInDir.length,
						numberFilesResend, numberFilesError);
				}
			}
		}
	}

	/**
	 * Returns false only when the server could not be reached; every other outcome, success or
	 * failure, returns true so the scan goes on.
	 */
	private boolean resendAuditFile(String file) {
		boolean toDelete = true;
		boolean processFinished = true;
		Path path = Paths.get(serviceClientRest.getRejectDirectory(), file);

		byte[] encryptedData = null;
		try {
			// Names without the extension skip sending but still reach the finally block, where
			// they are deleted unless they end in ".audit.error".
			if (file.endsWith(AUDIT_EXTENSION)) {
				encryptedData = Files.readAllBytes(path);
				byte[] decryptedData = CryptoUtils.decryptAesCbc(AuditConstants.AES_IV,
					CryptoUtils.createAesKeyFromBytes("AUDIT_AES_KEY_PLACEHOLDER".getBytes()), encryptedData);
				AuditMessage auditMessage = AuditMessageBuilder.fromXml(new String(decryptedData, StandardCharsets.UTF_8), true);

				// aqui temos que contemplar que o Audit Repository está em baixo
				// vamos tentar 1 vez e se não correr bem partimos
				serviceClientRest.audit(auditMessage);
				++numberFilesResend;
			}

		} catch (ProcessingException ex) {
			LOGGER.warn("Not possible to establish connection with audit server --> retry in {} minutes",
				AuditServiceClientRest.getPeriodicTimeResendLogs());
			toDelete = false;
			// A false return makes run() stop its loop, and because toDelete is false the file
			// stays on disk for the next run.
			processFinished = false;
		} catch (Exception ex) {
			try {
				if (encryptedData != null) {
					// Keeps "x.audit" as "x.audit.error", which the finally block and later runs
					// leave in place; if the read itself failed the bytes are null and no copy is
					// written.
					Files.write(Paths.get(path + ".error"), encryptedData);
				}
			} catch (IOException e) {
				LOGGER.error("not possible to copy in error file ({}): ", file, e);
			}
			LOGGER.error("error when trying to resend audit message ({}): ", file, ex);
			++numberFilesError;
		} finally {
			if (toDelete && !file.endsWith(AUDIT_EXTENSION + ".error")) {
				try {
					Files.delete(path);
				} catch (IOException e) {
					LOGGER.error("Not possible to delete file ({}): ", file, e);
				}
			}
		}
		return processFinished;
	}

}
