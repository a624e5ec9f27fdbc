/*
 * Runs SerialManager on a socat pseudo-terminal pair and checks both directions. Each line the
 * device writes should reach the processor without its newline. Each write should arrive at the
 * device as raw bytes.
 */
package pt.velrinia.graphlib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SerialManager on a socat pseudo-terminal pair: it opens A, and B is the device's side.
 */
class SerialManagerTest {

	@Test
	void linesReachTheProcessorAndWritesReachTheDevice(@TempDir Path dir) throws Exception {
		Path a = dir.resolve("A"), b = dir.resolve("B");
		// Both ends are raw with echo off, so bytes pass through unchanged and nothing written to
		// A is read back on A.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
		try {
			while(!Files.exists(a) || !Files.exists(b)) Thread.sleep(50);
			// Names the temporary link as a serial port for the RXTX library, which would
			// otherwise not list it.
			System.setProperty("gnu.io.rxtx.SerialPorts", a.toString());
			BlockingQueue<String> lines = new LinkedBlockingQueue<>();
			SerialManager serial = new SerialManager(a.toString(), 9600, lines::add);
			try (FileOutputStream deviceOut = new FileOutputStream(b.toFile());
					DataInputStream deviceIn = new DataInputStream(new FileInputStream(b.toFile()))) {
				deviceOut.write("one\ntwo\n".getBytes());
				// poll gives null after five seconds, so a lost line fails the check instead of
				// hanging the test.
				assertEquals("one", lines.poll(5, TimeUnit.SECONDS));
				assertEquals("two", lines.poll(5, TimeUnit.SECONDS));
				serial.writeSerial("text");
				// The int write is expected to send only its low byte: 300 - 256 = 44.
				serial.writeSerial(300);
				byte[] received = new byte[5];
				assertTimeoutPreemptively(Duration.ofSeconds(5), () -> deviceIn.readFully(received));
				assertArrayEquals(new byte[] { 't', 'e', 'x', 't', 44 }, received);
			}
		} finally {
			// This runs even when an assertion fails, so the pty pair always goes away.
			socat.destroy();
		}
	}

	@Test
	void aMissingPortFailsTheConstructor() {
		assertThrows(IllegalStateException.class, () -> new SerialManager("/dev/ttyACM99", 9600, line -> {}));
	}
}
