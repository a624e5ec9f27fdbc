/*
 * Starts stubs/GraphServer.java as its own Java process on a free port, points ServerComm at it
 * through graphlib.url, and waits until the port accepts connections. One server holds the data
 * for every test, so each test uses its own series. Calls are spaced by pause() to stay outside
 * ServerComm's send and read intervals.
 */
package pt.velrinia.graphlib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pt.velrinia.graphlib.ServerComm.ServerInfo;

/**
 * Runs ServerComm against the graph server's stand-in in stubs/, started here on a free port.
 */
class ServerCommTest {

	private static Process server;

	@BeforeAll
	static void startServer() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port, which is closed again so the server
		// can take it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GraphServer.java", "" + port)
				.inheritIO().start();
		System.setProperty("graphlib.url", "http://localhost:" + port + "/api/projetos/");
		// The loop tries up to 101 times, 100 ms apart (about ten seconds), before the last
		// connection error is rethrown.
		for(int i = 0;; i++) {
			try (Socket up = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if(i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	/** Waits out both of ServerComm's intervals. */
	private static void pause() throws InterruptedException {
		Thread.sleep(1100);
	}

	@Test
	void sendInfoThenGetAllGivesValuesInOrder() throws Exception {
		pause();
		ServerComm.sendInfo("lab", "temp", "21.5");
		// This is sent within 500 ms of the previous send, so ServerComm is expected to drop it,
		// leaving only two stored values.
		ServerComm.sendInfo("lab", "temp", "dropped within 500 ms");
		pause();
		ServerComm.sendInfo("lab", "temp", "22.0");
		pause();
		assertArrayEquals(new String[] { "21.5", "22.0" }, ServerComm.getAll("lab", "temp"));
		assertNull(ServerComm.getAll("lab", "temp"), "a second read within 1000 ms");
	}

	@Test
	void getWithTimeGivesLaterPoints() throws Exception {
		pause();
		ServerComm.sendInfo("lab", "humidity", "40");
		pause();
		ServerComm.sendInfo("lab", "humidity", "41");
		pause();
		ServerInfo[] all = ServerComm.get("lab", "humidity", null);
		pause();
		// Only points strictly after the first one's time come back, leaving just "41".
		ServerInfo[] later = ServerComm.get("lab", "humidity", all[0].getTime());
		assertEquals(1, later.length);
		assertEquals("41", later[0].getData());
		assertEquals(all[1].getTime(), later[0].getTime());
	}

	@Test
	void getNewGivesWhatCameSinceItsLastCall() throws Exception {
		pause();
		ServerComm.sendInfo("farm", "rain", "1");
		pause();
		// This uses the same series name under another group, which must not appear in farm's
		// reads.
		ServerComm.sendInfo("shed", "rain", "x");
		pause();
		assertArrayEquals(new String[] { "1" }, ServerComm.getNew("farm", "rain"));
		pause();
		assertArrayEquals(new String[0], ServerComm.getNew("farm", "rain"));
		ServerComm.sendInfo("farm", "rain", "2");
		pause();
		// the empty read above left the last time as it was
		assertArrayEquals(new String[] { "2" }, ServerComm.getNew("farm", "rain"));
		pause();
		// another group's series of the same name keeps its own last time
		assertArrayEquals(new String[] { "x" }, ServerComm.getNew("shed", "rain"));
	}
}
