/*
 * Runs the external command set in the RISCommand property with the patient's primary identifier
 * added, for the patient of the window's study. showRISInfo builds the argument list, starts the
 * process, pauses two seconds, reads its standard output line by line to end of stream and waits
 * for it to exit. Exceptions are logged and not rethrown.
 */
package lorratec.om.image.action.window.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;

/**
 * Runs the configured RIS command for the patient of the study
 */
public class RisInfoAction extends ImageWindowAction {

	private static final Logger LOGGER = LoggerFactory.getInstance()
			.getDefaultLogger();

	public RisInfoAction(ImageWindow iw) {
		super(iw, "RisInfo", Language
				.translate("Display RIS Info"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		showRISInfo(getImageWindow().getDicomStudy());
	}

	@Override
	public boolean isValid() {
		// Offered only with tmr.isTmrHE() and a RISCommand other than the empty string.
		return tmr.isTmrHE()
				&& thisLorratecApplication.getProperties("RISCommand")
						.compareTo("") != 0;
	}

	public static void showRISInfo(dicomStudy study) {
		String cmd = thisLorratecApplication.getProperties("RISCommand");
		// Double quotes become spaces, so quoted parts are split on whitespace like any other
		// words.
		cmd = cmd.replace('"', ' ');
		// A null or empty identifier leaves the command with nothing appended.
		String id = study.getPatient().getPrimaryIdentifierValue();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.info("ShowRISInfo : command " + cmd + id);
		}
		InputStream ris = null;
		List<String> lines = new ArrayList<String>();

		try {
			Runtime runtime = Runtime.getRuntime();
			try {
				Process process = runtime.exec(buildCommand(cmd, id));
				try {
					// Fixed two-second pause before output is read; any exception from the sleep
					// is ignored.
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				ris = process.getInputStream();
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(ris));) {
					String line;
					do {
						// Reading stops only at end of stream, when the process closes its output.
						line = reader.readLine();
						if (line != null) {
							lines.add(line);
						}
					} while (line != null);
				}
				// Exit is awaited only after the output has been read.
				process.waitFor();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Splits cmd on whitespace and adds id as its own argument when cmd ends in whitespace or has
	 * no tokens, otherwise glues it onto the last token; "ris.exe /p=" with id 42 gives [ris.exe,
	 * /p=42], while "ris.exe " gives [ris.exe, 42].
	 */
	private static String[] buildCommand(String cmd, String id) {
		List<String> args = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(cmd);
		while (st.hasMoreTokens()) {
			args.add(st.nextToken());
		}
		if (id != null && !id.isEmpty()) {
			if (args.isEmpty()
					|| Character.isWhitespace(cmd.charAt(cmd.length() - 1))) {
				args.add(id);
			} else {
				int last = args.size() - 1;
				args.set(last, args.get(last) + id);
			}
		}
		return args.toArray(new String[args.size()]);
	}
}
