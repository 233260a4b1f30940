package lorratec.entity.tmao;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AO-1, tmao started as its README starts it, from a copy of entity/tmao with the netsh stand-in on the PATH: it takes
 * over the virtual IP when the primary server stops answering pings and gives it back when the server answers again.
 * Its active support finds the shipped profile of the entity.
 */
class TmaoTest {

	@Test
	void takesOverTheVirtualIpWhileThePrimaryIsDown(@TempDir Path dir) throws Exception {
		Path shipped = Path.of("entity/tmao").toAbsolutePath();
		for (String part : new String[] { "static.lorratec.cfg", "cfg", "profiles" }) {
			try (Stream<Path> files = Files.walk(shipped.resolve(part))) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Path copy = dir.resolve(shipped.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(copy);
					} else {
						Files.copy(file, copy);
					}
				}
			}
		}
		Files.createDirectories(dir.resolve("logs"));
		Path cfg = dir.resolve("cfg/tmao.lorratec.cfg");
		Files.writeString(cfg, Files.readString(cfg).replace("instancePort = 4039", "instancePort = 0"));
		// the primary server answers the ping while this file exists
		Path primaryUp = Files.createFile(dir.resolve("primary.up"));
		Path bin = Files.createDirectories(dir.resolve("bin"));
		Files.writeString(bin.resolve("ping"), "#!/bin/sh\n[ -e '" + primaryUp + "' ] || exit 1\necho 'Reply from primary: bytes=32 time=1ms TTL=64'\n");
		bin.resolve("ping").toFile().setExecutable(true);
		Path addresses = dir.resolve("netsh.addresses");

		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "lorratec.entity.EntityLauncher").directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.log").toFile());
		builder.environment().put("PATH", bin + File.pathSeparator + Path.of("stubs/windows").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process tmao = builder.start();
		try {
			waitFor(() -> lines(dir.resolve("logs/activeSupport.txt")).contains("entityType = tms"));
			Thread.sleep(3000);
			assertTrue(lines(addresses).isEmpty());

			Files.delete(primaryUp);
			waitFor(() -> lines(addresses).contains("lo 127.0.0.10 255.255.255.255"));

			Files.createFile(primaryUp);
			waitFor(() -> lines(addresses).isEmpty());
		} finally {
			tmao.destroyForcibly();
		}
	}

	private static List<String> lines(Path file) {
		try {
			return Files.exists(file) ? Files.readAllLines(file) : List.of();
		} catch (Exception e) {
			return List.of();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
