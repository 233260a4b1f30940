package lorratec.entity.tmr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorratec.generic.thisLorratecApplication;

/**
 * Splits the launch arguments of the viewer (EPR mode) into several commands: an argument equal to
 * the separator (property <code>EPRCommandSeparator</code>, "&amp;&amp;" by default) ends a command.
 */
public final class LaunchArgumentsParsingTool {

	/** Separator used when the property is not set. */
	public static final String DEFAULT_COMMAND_SEPARATOR = "&&";

	private LaunchArgumentsParsingTool() {
	}

	/**
	 * @return the commands, in order; the empty ones (two separators in a row) are kept as empty
	 *         arrays, an empty list for no argument
	 */
	public static List<String[]> prepareArgsWithCommandSeparator(String[] args) {
		List<String[]> commands = new ArrayList<String[]>();
		if (args == null || args.length == 0) {
			return commands;
		}
		String separator = thisLorratecApplication.getProperties("EPRCommandSeparator", DEFAULT_COMMAND_SEPARATOR);
		int start = 0;
		for (int i = 0; i < args.length; i++) {
			if (separator.equals(args[i])) {
				// The range ends before i, so the separator itself is never part of a command.
				commands.add(Arrays.copyOfRange(args, start, i));
				start = i + 1;
			}
		}
		// The last command is added after the loop, so a trailing separator gives a final empty
		// array: ["a","&&","b","&&"] gives [a], [b], []. Arguments with no separator come back as
		// one command.
		commands.add(Arrays.copyOfRange(args, start, args.length));
		return commands;
	}

	/**
	 * @return the arguments of a command joined by spaces
	 */
	public static String argsCommandToString(String[] command) {
		return command == null ? "" : String.join(" ", command);
	}
}
