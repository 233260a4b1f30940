package lorratec.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

/**
 * Runs an external command, collects its standard and error outputs and its exit code. The command
 * may be given a maximum duration and a cancel condition: the process is destroyed when either is
 * reached.
 */
public class ExecuteCommand {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Period of the checks of the timeout and of the cancel condition, in ms */
	private static final long CHECK_PERIOD_MS = 100;

	/**
	 * A condition tested while the command runs; the process is destroyed when it becomes true.
	 */
	public interface Condition {
		boolean test();
	}

	private final File workingDirectory;
	private final String command;
	/** The command as written to the logs (without secrets), the command itself by default */
	private final String loggedCommand;
	/** Maximum duration in seconds, 0 or less for none */
	private final int maxDuration;
	private final Condition cancelCondition;

	private String[] commands = null;
	private String[] envp = null;
	private boolean mustWaitUntilEndOfProcess = true;

	private final StringBuffer output = new StringBuffer();
	private final StringBuffer errorOutput = new StringBuffer();
	private int exitCode = -1;
	private boolean timeout = false;

	public ExecuteCommand(String command) {
		this(null, command, command, -1, null);
	}

	/**
	 * @param timeout maximum duration in seconds, 0 or less for none
	 */
	public ExecuteCommand(String command, int timeout) {
		this(null, command, command, timeout, null);
	}

	public ExecuteCommand(String command, Condition cancelCondition) {
		this(null, command, command, -1, cancelCondition);
	}

	/**
	 * @param loggedCommand the command as written to the logs
	 * @param timeout maximum duration in seconds, 0 or less for none
	 */
	public ExecuteCommand(String command, String loggedCommand, int timeout) {
		this(null, command, loggedCommand, timeout, null);
	}

	public ExecuteCommand(File workingDirectory, String command) {
		this(workingDirectory, command, command, -1, null);
	}

	/**
	 * @param timeout maximum duration in seconds, 0 or less for none
	 */
	public ExecuteCommand(File workingDirectory, String command, int timeout, Condition cancelCondition) {
		this(workingDirectory, command, command, timeout, cancelCondition);
	}

	private ExecuteCommand(File workingDirectory, String command, String loggedCommand, int timeout, Condition cancelCondition) {
		this.workingDirectory = workingDirectory;
		this.command = command;
		this.loggedCommand = (loggedCommand == null) ? command : loggedCommand;
		this.maxDuration = timeout;
		this.cancelCondition = cancelCondition;
	}

	/**
	 * Runs the command as these arguments (no splitting at the blanks) instead of the command
	 * string.
	 */
	public void setCommands(String[] commands) {
		this.commands = commands;
	}

	/**
	 * @param envp the environment of the process ("NAME=value" each), null to inherit this one
	 */
	public void setEnvp(String[] envp) {
		this.envp = envp;
	}

	/**
	 * @param mustWait false to return as soon as the process is started (true by default)
	 */
	public void setMustWaitUntilEndOfProcess(boolean mustWait) {
		this.mustWaitUntilEndOfProcess = mustWait;
	}

	/**
	 * Splits a command line as a Windows program reads its own: blanks separate the arguments
	 * except between double quotes, which are dropped; backslashes are literal, except that
	 * 2n (2n+1) of them before a double quote give n backslashes (and a literal quote).
	 */
	public static String[] splitCommandLine(String commandLine) {
		List<String> arguments = new ArrayList<>();
		StringBuilder argument = new StringBuilder();
		boolean quoted = false;
		boolean inArgument = false;
		for (int i = 0; i < commandLine.length(); i++) {
			char c = commandLine.charAt(i);
			if (c == '\\') {
				int backslashes = 0;
				while (i < commandLine.length() && commandLine.charAt(i) == '\\') {
					backslashes++;
					i++;
				}
				boolean beforeQuote = i < commandLine.length() && commandLine.charAt(i) == '"';
				argument.append("\\".repeat(beforeQuote ? backslashes / 2 : backslashes));
				if (beforeQuote && backslashes % 2 == 1) {
					argument.append('"');
				} else {
					i--;
				}
				inArgument = true;
			} else if (c == '"') {
				quoted = !quoted;
				inArgument = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inArgument) {
					arguments.add(argument.toString());
					argument.setLength(0);
					inArgument = false;
				}
			} else {
				argument.append(c);
				inArgument = true;
			}
		}
		if (inArgument) {
			arguments.add(argument.toString());
		}
		return arguments.toArray(new String[0]);
	}

	/**
	 * Runs the command.
	 *
	 * @return true when the process ended by itself (or was started, when not waiting for its
	 *         end); false when it was destroyed on timeout or cancel, or interrupted
	 * @throws IOException when the process cannot be started
	 */
	public boolean run() throws IOException {
		output.setLength(0);
		errorOutput.setLength(0);
		exitCode = -1;
		timeout = false;
		LOGGER.debug("ExecuteCommand: [" + loggedCommand + "]");
		Runtime runtime = Runtime.getRuntime();
		// The command strings are written as Windows command lines (values between double quotes);
		// elsewhere Runtime.exec(String) would keep the quotes and split the quoted values.
		final Process process = (commands != null) ? runtime.exec(commands, envp, workingDirectory)
				: (File.separatorChar == '\\') ? runtime.exec(command, envp, workingDirectory) : runtime.exec(splitCommandLine(command), envp, workingDirectory);

		ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader(loggedCommand, process, false);
		outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
			@Override
			public void onNewLine(ProcessOutputStreamReader reader, String line) {
				output.append(line).append('\n');
			}
		});
		ProcessOutputStreamReader errorReader = new ProcessOutputStreamReader(loggedCommand, process, false);
		errorReader.setReadErrorOutputStream(true);
		errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
			@Override
			public void onNewLine(ProcessOutputStreamReader reader, String line) {
				errorOutput.append(line).append('\n');
			}
		});
		outputReader.start();
		errorReader.start();

		if (!mustWaitUntilEndOfProcess) {
			return true;
		}

		long deadline = (maxDuration > 0) ? System.currentTimeMillis() + maxDuration * 1000L : Long.MAX_VALUE;
		try {
			while (process.isAlive()) {
				if (cancelCondition != null && cancelCondition.test()) {
					LOGGER.info("ExecuteCommand: [" + loggedCommand + "] canceled");
					process.destroy();
					return false;
				}
				if (System.currentTimeMillis() > deadline) {
					LOGGER.warn("ExecuteCommand: [" + loggedCommand + "] still running after " + maxDuration + " s, destroyed");
					timeout = true;
					process.destroy();
					return false;
				}
				process.waitFor(CHECK_PERIOD_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
			exitCode = process.exitValue();
			outputReader.join();
			errorReader.join();
		} catch (InterruptedException e) {
			LOGGER.warn("ExecuteCommand: interrupted while waiting for [" + loggedCommand + "]");
			process.destroy();
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}

	/**
	 * @return true when the last run was stopped because it lasted longer than its maximum
	 *         duration
	 */
	public boolean isTimeout() {
		return timeout;
	}

	/**
	 * @return the command as written to the logs
	 */
	public String getCommand() {
		return loggedCommand;
	}

	/**
	 * @return the exit code of the process, -1 when it did not end by itself
	 */
	public int getExitCode() {
		return exitCode;
	}

	/**
	 * @return the standard output of the process, one line per line
	 */
	public String getOutput() {
		return output.toString();
	}

	/**
	 * @return the error output of the process, one line per line
	 */
	public String getErrorOutput() {
		return errorOutput.toString();
	}
}
