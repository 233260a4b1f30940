package lorratec.entity.tmao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.runtime.ExitCode;

/**
 * AO-1, tmao started as its README starts it, from a copy of entity/tmao with the netsh stand-in on the PATH: it takes
 * over the virtual IP when the primary server stops answering pings and gives it back when the server answers again.
 * Its active support finds the shipped profile of the entity.
 */
class TmaoTest {

	@Test
	void takesOverTheVirtualIpWhileThePrimaryIsDown(@TempDir Path dir) throws Exception {
		copyTheEntity(dir, 0);
		// the primary server answers the ping while this file exists
		Path primaryUp = Files.createFile(dir.resolve("primary.up"));
		Path bin = Files.createDirectories(dir.resolve("bin"));
		// The ping fails with exit 1 while primary.up is absent and prints a reply line otherwise.
		Files.writeString(bin.resolve("ping"), "#!/bin/sh\n[ -e '" + primaryUp + "' ] || exit 1\necho 'Reply from primary: bytes=32 time=1ms TTL=64'\n");
		// It must be executable to be found and run through PATH.
		bin.resolve("ping").toFile().setExecutable(true);
		Path addresses = dir.resolve("netsh.addresses");

		Process tmao = start(dir, bin, "out.log");
		try {
			// The activeSupport log entry marks a completed start.
			waitFor(() -> lines(dir.resolve("logs/activeSupport.txt")).contains("entityType = tms"));
			// Three seconds with the primary answering must add no address.
			Thread.sleep(3000);
			assertTrue(lines(addresses).isEmpty());

			Files.delete(primaryUp);
			// After the primary stops answering, the virtual IP appears on lo.
			waitFor(() -> lines(addresses).contains("lo 127.0.0.10 255.255.255.255"));

			Files.createFile(primaryUp);
			waitFor(() -> lines(addresses).isEmpty());
		} finally {
			// Killed in finally so a failed assertion leaves no tmao running.
			tmao.destroyForcibly();
		}
	}

	@Test
	void aSecondInstanceStopsWithItsOwnExitCode(@TempDir Path dir) throws Exception {
		int port;
		// The port is closed again and written into the copied cfg that both instances read.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		copyTheEntity(dir, port);
		Path primaryUp = Files.createFile(dir.resolve("primary.up"));
		Path bin = Files.createDirectories(dir.resolve("bin"));
		Files.writeString(bin.resolve("ping"), "#!/bin/sh\n[ -e '" + primaryUp + "' ] || exit 1\necho 'Reply from primary: bytes=32 time=1ms TTL=64'\n");
		bin.resolve("ping").toFile().setExecutable(true);
		Process first = start(dir, bin, "first.log");
		try {
			waitFor(() -> lines(dir.resolve("logs/activeSupport.txt")).contains("entityType = tms"));
			Process second = start(dir, bin, "second.log");
			try {
				// Bounded to 30 s, so a second instance that keeps running fails the test instead
				// of hanging it.
				assertTrue(second.waitFor(30, TimeUnit.SECONDS));
				assertEquals(ExitCode.TM_ALWAYSON_ALREADY_RUNNING.getExitCode(), second.exitValue());
			} finally {
				second.destroyForcibly();
			}
		} finally {
			first.destroyForcibly();
		}
	}

	/** Copies the shipped entity/tmao into dir, with the given instance port */
	private static void copyTheEntity(Path dir, int instancePort) throws Exception {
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
		// A literal replace: if the cfg lacks exactly "instancePort = 4039", it is left unchanged.
		Files.writeString(cfg, Files.readString(cfg).replace("instancePort = 4039", "instancePort = " + instancePort));
	}

	/** Starts tmao from dir, headless, with the ping of bin and the netsh stand-in on the PATH */
	private static Process start(Path dir, Path bin, String log) throws Exception {
		// The same java and class path as the test, run in dir as working directory.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "lorratec.entity.EntityLauncher").directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(log).toFile());
		// bin comes first so its ping wins over the system one; stubs/windows comes next.
		builder.environment().put("PATH", bin + File.pathSeparator + Path.of("stubs/windows").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		return builder.start();
	}

	private static List<String> lines(Path file) {
		try {
			// A missing or unreadable file reads as empty, so waitFor keeps polling.
			return Files.exists(file) ? Files.readAllLines(file) : List.of();
		} catch (Exception e) {
			return List.of();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 tries of 100 ms, about 30 s; the assert below checks the condition once
		// more.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
