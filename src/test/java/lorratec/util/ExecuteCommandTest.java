package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The callers write their commands as Windows command lines: dcmodify's "-i "(0008,1030)=Photo D"" (tmaa's
 * conversions) must reach the program as one argument without its quotes.
 */
class ExecuteCommandTest {

	@Test
	void quotedValuesReachTheProgramAsOneBareArgument() throws Exception {
		assumeTrue(File.separatorChar == '/' && new File("/usr/bin/printf").canExecute());
		// The quotes group "(0008,1030)=Photo D" into one argument and are removed; \" inside
		// quotes gives a literal quote, hence a"b.
		ExecuteCommand command = new ExecuteCommand("/usr/bin/printf [%s] -i \"(0008,1030)=Photo D\" \"a\\\"b\"");
		command.run();
		assertEquals(0, command.getExitCode(), command.getErrorOutput());
		// printf repeats its format [%s] for each argument, so each pair of brackets is one
		// argument.
		assertEquals("[-i][(0008,1030)=Photo D][a\"b]", command.getOutput().trim());
	}
}
