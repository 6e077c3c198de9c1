// Stand-in for the real mgrep server, for tests and trying the library on this machine.
// Run: java stubs/MgrepServer.java PORT DICTIONARY [--ignore-case]
// DICTIONARY holds one term a line: an integer id, a tab, the term.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MgrepServer
{
	static List<String[]> mTerms = new ArrayList<String[]>();
	static boolean mbIgnoreCase;

	public static void main(String[] pArgs) throws IOException {
		mbIgnoreCase = pArgs.length > 2 && "--ignore-case".equals(pArgs[2]);
		for(String tline : Files.readAllLines(Paths.get(pArgs[1]))) {
			String[] tarr = tline.split("\t", 2);
			if (tarr.length == 2) {
				mTerms.add(new String[] { tarr[0], mbIgnoreCase ? tarr[1].toUpperCase() : tarr[1] });
			}
		}
		ServerSocket tserver = new ServerSocket(Integer.parseInt(pArgs[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println(tserver.getLocalPort());
		while(true) {
			Socket tsocket = tserver.accept();
			new Thread(() -> serve(tsocket)).start();
		}
	}

	// Greets, then answers each request line "A" + exact flag + overlap flag + text with one
	// "ID\tSTART\tEND" line per match and an empty line.
	static void serve(Socket pSocket) {
		try (Socket tsocket = pSocket) {
			BufferedReader tin = new BufferedReader(new InputStreamReader(tsocket.getInputStream()));
			PrintStream tout = new PrintStream(tsocket.getOutputStream());
			tout.print("mgrep\n3\n" + (mbIgnoreCase ? "Y" : "N") + "\n");
			tout.flush();
			String tline;
			while((tline = tin.readLine()) != null) {
				StringBuffer tsbuf = new StringBuffer();
				for(int[] tmatch : match(tline.charAt(1) == 'Y', tline.charAt(2) == 'Y', tline.substring(3))) {
					tsbuf.append(tmatch[0] + "\t" + tmatch[1] + "\t" + tmatch[2] + "\n");
				}
				tout.print(tsbuf.append('\n'));
				tout.flush();
			}
		}
		catch(IOException e) {
		}
	}

	static List<int[]> match(boolean pbExactMatch, boolean pbRemoveOverlap, String pText) {
		List<int[]> tmatches = new ArrayList<int[]>();
		for(String[] tterm : mTerms) {
			for(int tstart = pText.indexOf(tterm[1]); tstart >= 0; tstart = pText.indexOf(tterm[1], tstart + 1)) {
				int tend = tstart + tterm[1].length();
				if (!pbExactMatch || (!isWordChar(pText, tstart - 1) && !isWordChar(pText, tend))) {
					tmatches.add(new int[] { Integer.parseInt(tterm[0]), tstart + 1, tend });
				}
			}
		}
		if (!pbRemoveOverlap) {
			return tmatches;
		}
		// Longest first, on equal length the first to start; each stays unless it overlaps
		// one already kept.
		tmatches.sort((pLeft, pRight) -> pLeft[2] - pLeft[1] != pRight[2] - pRight[1]
				? (pRight[2] - pRight[1]) - (pLeft[2] - pLeft[1]) : pLeft[1] - pRight[1]);
		List<int[]> tkept = new ArrayList<int[]>();
		for(int[] tmatch : tmatches) {
			if (tkept.stream().noneMatch(tother -> tmatch[1] <= tother[2] && tother[1] <= tmatch[2])) {
				tkept.add(tmatch);
			}
		}
		return tkept;
	}

	static boolean isWordChar(String pText, int pIndex) {
		return pIndex >= 0 && pIndex < pText.length() && Character.isLetterOrDigit(pText.charAt(pIndex));
	}
}
