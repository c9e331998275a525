package MITI.bridges.bo.webintelligence.Import.Restful;

import biplatform.BiPlatformServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;

/**
 * Starts the stand-in BI platform in process, on a free loopback port.
 */
abstract class StandInServerTest {
	static final File SAMPLE_REPOSITORY = new File("stubs/repository");
	static final String USER = "analyst";
	static final String PASSWORD = "Secret123";
	static final String AUTH = "secEnterprise";

	BiPlatformServer server;

	// Starts the stand-in on the repository and returns its URL.
	String start(File repository, int pageSize) throws IOException {
		// Port 0 asks for any free port. The URL must therefore be built from getPort after the
		// server is made.
		server = new BiPlatformServer(repository, 0, pageSize);
		return "http://127.0.0.1:" + server.getPort();
	}

	@AfterEach
	void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	// A copy of the sample repository, for a test that changes it.
	static File copyOfSample(Path folder) throws IOException {
		// Files.walk lists a folder before its contents, so each folder is created before files
		// are copied into it. The try closes the stream.
		try (Stream<Path> paths = Files.walk(SAMPLE_REPOSITORY.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The root relativizes to an empty path, so it maps onto folder itself, which
				// createDirectories accepts as it already exists.
				Path copy = folder.resolve(SAMPLE_REPOSITORY.toPath().relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(path, copy);
				}
			}
		}
		return folder.toFile();
	}
}
