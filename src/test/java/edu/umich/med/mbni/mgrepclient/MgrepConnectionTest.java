/*
 * Tests MgrepConnection against stub server processes started once for the class, and against
 * one-connection fake peers that send a scripted greeting and reply. Each stub prints its bound
 * port as its first output line, which becomes a "localhost:PORT" connection string. The process
 * list is shared static state, and stopServers destroys every process in it. Results become "id
 * start end" strings so that lists and sets can be compared directly.
 */
package edu.umich.med.mbni.mgrepclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MgrepConnectionTest
{
	/**
	 * Filled by startServer so that stopServers can destroy every process it started.
	 */
	static List<Process> mProcess = new ArrayList<Process>();
	static String mServerA;
	static String mServerB;
	static String mServerIgnoreCase;

	@BeforeClass
	public static void startServers() throws IOException {
		mServerA = startServer("1\tskin cancer\n2\tcancer\n", false);
		mServerB = startServer("3\tskin\n4\tcan\n", false);
		mServerIgnoreCase = startServer("7\tSkin\n", true);
	}

	@AfterClass
	public static void stopServers() {
		for(Process tprocess : mProcess) {
			tprocess.destroy();
		}
	}

	static String startServer(String pDictionary, boolean pbIgnoreCase) throws IOException {
		File tdictionary = File.createTempFile("dictionary", ".tsv");
		tdictionary.deleteOnExit();
		Files.writeString(tdictionary.toPath(), pDictionary);
		// Port 0 lets the system pick a free port; the relative stub path means tests must run
		// from the project root.
		List<String> tcommand = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"stubs/MgrepServer.java", "0", tdictionary.getPath()));
		if (pbIgnoreCase) {
			tcommand.add("--ignore-case");
		}
		Process tprocess = new ProcessBuilder(tcommand).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		mProcess.add(tprocess);
		// Blocks until the stub prints its port, which it does only after binding, so the server
		// is accepting before any test connects.
		return "localhost:" + new BufferedReader(new InputStreamReader(tprocess.getInputStream())).readLine();
	}

	// A peer that sends pGreeting; given pAnswer, it then reads one request and sends pAnswer.
	static String fakePeer(String pGreeting, String pAnswer) throws IOException {
		ServerSocket tserver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Closing both sockets here means the peer serves exactly one connection; with a null
			// pAnswer it hangs up right after the greeting.
			try (tserver; Socket tsocket = tserver.accept()) {
				tsocket.getOutputStream().write(pGreeting.getBytes());
				if (pAnswer != null) {
					new BufferedReader(new InputStreamReader(tsocket.getInputStream())).readLine();
					tsocket.getOutputStream().write(pAnswer.getBytes());
				}
			}
			catch(IOException e) {
			}
		}).start();
		return "localhost:" + tserver.getLocalPort();
	}

	static List<String> text(Vector<int[]> pResult) {
		List<String> trtn = new ArrayList<String>();
		for(int[] tresult : pResult) {
			trtn.add(tresult[0] + " " + tresult[1] + " " + tresult[2]);
		}
		return trtn;
	}

	static String connectError(String pConnection) throws IOException {
		try {
			new MgrepConnection(pConnection);
		}
		catch(MgrepException e) {
			return e.getMessage();
		}
		fail("no MgrepException for " + pConnection);
		return null;
	}

	static String annotateError(MgrepConnection pCnn) throws InterruptedException {
		try {
			pCnn.annotate(false, false, false, "skin");
		}
		catch(MgrepException e) {
			return e.getMessage();
		}
		fail("no MgrepException");
		return null;
	}

	@Test
	public void annotatesThroughOneGroupOfTwoServers() throws Exception {
		MgrepConnection tcnn = new MgrepConnection(" " + mServerA + " , " + mServerB + " ");
		String ttext = "skin cancer\nand cancers";
		// With the last flag true the output is sorted by start, then end, then id; for example,
		// "cancers" begins at 17 after the 12-character first line, so "can" is 17 to 19 and
		// "cancer" is 17 to 22.
		assertEquals(List.of("3 1 4", "1 1 11", "4 6 8", "2 6 11", "4 17 19", "2 17 22"),
				text(tcnn.annotate(false, false, true, ttext)));
		// With the last flag false the order is not fixed, so only the set is compared.
		assertEquals(new HashSet<String>(List.of("1 1 11", "2 6 11", "2 17 22", "3 1 4", "4 6 8", "4 17 19")),
				new HashSet<String>(text(tcnn.annotate(false, false, false, ttext))));
		// Exact matching drops "can" at 6, followed by "c", and both matches inside "cancers",
		// which are followed by letters.
		assertEquals(List.of("3 1 4", "1 1 11", "2 6 11"), text(tcnn.annotate(true, false, true, ttext)));
		// Overlap removal is per server: server A keeps "skin cancer" over "cancer" at 6 to 11,
		// yet "skin" from server B still overlaps it in the result.
		assertEquals(List.of("3 1 4", "1 1 11", "4 6 8", "4 17 19", "2 17 22"),
				text(tcnn.annotate(false, true, true, ttext)));
	}

	@Test
	public void ignoreCase() throws Exception {
		// The stub uppercases its terms in ignore-case mode, so "Skin" matches at 3 to 6 in "a
		// skin".
		assertEquals(List.of("7 3 6"), text(new MgrepConnection(mServerIgnoreCase).annotate(true, false, true, "a skin")));
		assertTrue(connectError(mServerIgnoreCase + "|" + mServerA).contains("different --ignore-case"));
	}

	@Test(timeout = 60000)
	public void serveSeveralThreadsFromThePool() throws Exception {
		MgrepConnection tcnn = new MgrepConnection(mServerB + "|" + mServerB);
		ExecutorService texecutor = Executors.newFixedThreadPool(6);
		List<Future<List<String>>> tfutures = new ArrayList<Future<List<String>>>();
		for(int i = 0; i < 30; i++) {
			// Each leading space shifts the match by one, so every result can come only from its
			// own request.
			String ttext = " ".repeat(i) + "skin";
			tfutures.add(texecutor.submit(() -> text(tcnn.annotate(true, false, true, ttext))));
		}
		for(int i = 0; i < 30; i++) {
			assertEquals(List.of("3 " + (i + 1) + " " + (i + 4)), tfutures.get(i).get());
		}
		texecutor.shutdown();
	}

	@Test
	public void connectErrors() throws Exception {
		assertTrue(connectError("localhost").contains("wrong connection string"));
		assertTrue(connectError("").contains("wrong connection string"));
		// The greeting must start with "mgrep", and its second line carries the major version, 3.
		assertTrue(connectError(fakePeer("other\n3\nN\n", null)).contains("cannot find mgrep daemon"));
		assertTrue(connectError(fakePeer("mgrep\n2\nN\n", null)).contains("is 2, but client major version is 3"));
	}

	@Test(timeout = 60000)
	public void errorsDuringACall() throws Exception {
		// The empty answer makes the peer close without replying, so the call fails.
		MgrepConnection tcnn = new MgrepConnection(fakePeer("mgrep\n3\nN\n", ""));
		assertTrue(annotateError(tcnn).contains(") failed"));
		// The failed call gave the only group back to the pool, so this call fails too instead of waiting.
		annotateError(tcnn);
		// A result line with two fields instead of three is rejected as a protocol error.
		assertTrue(annotateError(new MgrepConnection(fakePeer("mgrep\n3\nN\n", "1\t2\n\n"))).contains("Wrong protocol"));
	}

	@Test
	public void sorterOrdersByStartThenEndThenId() {
		List<int[]> tlist = new ArrayList<int[]>(List.of(new int[] { 1, 5, 9 }, new int[] { 2, 4, 9 },
				new int[] { 3, 4, 6 }, new int[] { 0, 4, 6 }));
		tlist.sort(new Sorter());
		// Start 4 comes before 5, then end 6 before 9, and ids 0 and 3 break the tie between equal
		// ranges.
		assertEquals(List.of("0 4 6", "3 4 6", "2 4 9", "1 5 9"), text(new Vector<int[]>(tlist)));
	}
}
