/*
 * Each test builds an entity folder in a temporary directory, writes a configuration file and runs
 * one configuration command of PerformUpgrade on it. Each command is given as a quoted-argument
 * line like those in an instruction file, and the result is read back with
 * ConfigurationFileCommon. The entity properties are removed after each test, so no test sees
 * another's settings.
 */
package lorratec.upgrade;

import static lorratec.upgrade.PerformUpgradeTest.property;
import static lorratec.upgrade.PerformUpgradeTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.util.ConfigurationFileCommon;
import lorratec.util.ConfigurationFileCommon.IConfigurationFileListener.Property;

/**
 * The rules of the configuration commands of an upgrade (CFG_MOV, CFG_CHG_VAL, CFG_ADD): what
 * they keep, what they leave alone, what they refuse.
 */
class PerformUpgradeConfigTest {

	@TempDir
	Path tmp;

	PerformUpgrade upgrade;
	String destDir;

	@AfterEach
	void removeEntity() {
		PerformUpgradeTest.removeEntityProperties();
	}

	@BeforeEach
	void entity() throws Exception {
		Path prg = Files.createDirectories(tmp.resolve("prg"));
		PerformUpgradeTest.setEntity(tmp, prg, Files.createDirectories(tmp.resolve("upgrade")));
		// Created after setEntity has put the entity properties in place.
		upgrade = new PerformUpgrade(null);
		// The program folder with a trailing separator; every command below receives it as its
		// second argument.
		destDir = prg + "/";
	}

	/** The properties of a file as the program reads them back. */
	static List<Property> read(Path cfg) throws Exception {
		List<Property> props = new java.util.ArrayList<>();
		// The listener returns what List.add returns, which is true, so every property read is
		// collected in file order.
		new ConfigurationFileCommon(cfg.toFile()).load(p -> props.add(p));
		return props;
	}

	@Test
	void movedPropertyKeepsValueAndCommentAndLeavesTheSource() throws Exception {
		// The trailing "# nine" has to move along with moved.key, while "other" stays in the
		// source.
		Path source = write(tmp.resolve("prg/cfg/a.cfg"), "other = 1\nmoved.key = 9  # nine\n");
		Path dest = tmp.resolve("prg/cfg/sub/b.cfg");

		upgrade.performConfigMoveCommand("CFG_MOV \"" + source + "\" \"" + dest + "\" \"moved.key\"", destDir);

		Property moved = read(dest).get(0);
		assertEquals("moved.key", moved.getName());
		assertEquals("9", moved.getValue());
		assertEquals("nine", moved.getComment());
		// After the move, the source holds only "other", still with value 1, so the moved key is
		// taken out rather than copied.
		assertEquals(List.of("other"), read(source).stream().map(Property::getName).collect(Collectors.toList()));
		assertEquals("1", property(source, "other"));
	}

	@Test
	void moveFromMissingSourceIsRefusedAndWritesNothing() {
		Path dest = tmp.resolve("prg/cfg/b.cfg");
		// A missing source raises IllegalArgumentException before anything is written, so the
		// destination file must not exist afterwards.
		assertThrows(IllegalArgumentException.class, () -> upgrade.performConfigMoveCommand(
				"CFG_MOV \"" + tmp.resolve("prg/cfg/missing.cfg") + "\" \"" + dest + "\" \"x\"", destDir));
		assertFalse(Files.exists(dest));
	}

	@Test
	void changedValueIsInsertedOnlyWhenAllowed() throws Exception {
		Path cfg = write(tmp.resolve("prg/cfg/a.cfg"), "kept = 1  # one\n");

		// With insert=no, an absent key stays absent. Without that option the same command adds
		// it, and on an existing key it changes only the value, keeping the comment "one".
		upgrade.cfgChgVal("CFG_CHG_VAL insert=no \"" + cfg + "\" \"absent\" \"2\"", destDir);
		assertNull(property(cfg, "absent"));

		upgrade.cfgChgVal("CFG_CHG_VAL \"" + cfg + "\" \"absent\" \"2\"", destDir);
		upgrade.cfgChgVal("CFG_CHG_VAL \"" + cfg + "\" \"kept\" \"3\"", destDir);
		assertEquals("2", property(cfg, "absent"));
		Property kept = read(cfg).stream().filter(p -> p.getName().equals("kept")).findFirst().get();
		assertEquals("3", kept.getValue());
		assertEquals("one", kept.getComment());
	}

	@Test
	void addedLineDoesNotDuplicateAPropertyUnlessMultipleIsAsked() throws Exception {
		Path cfg = write(tmp.resolve("prg/cfg/a.cfg"), "b = 1\n");

		// CFG_ADD of an existing name such as b leaves it at 1; a is added. The file then reads
		// a=0 before b=1, with no spaces around the equals sign.
		upgrade.performCfgAddCommand("CFG_ADD \"" + cfg + "\" \"b = 2\"", destDir);
		upgrade.performCfgAddCommand("CFG_ADD \"" + cfg + "\" \"a = 0\"", destDir);
		assertEquals(List.of("a=0", "b=1"), Files.readAllLines(cfg));

		// With multiple=yes a second b is allowed, so two properties named b are read back.
		upgrade.performCfgAddCommand("CFG_ADD multiple=yes \"" + cfg + "\" \"b = 2\"", destDir);
		assertEquals(2, read(cfg).stream().filter(p -> p.getName().equals("b")).count());
	}
}
