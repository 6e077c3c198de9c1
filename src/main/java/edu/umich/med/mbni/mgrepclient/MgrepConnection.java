package edu.umich.med.mbni.mgrepclient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Vector;

/**
 * Main entrance of mgrep client. 
 * It provides the ability to talk to a mgrep server, or multiple mgrep servers 
 * simultaneously.
 * 
 * To use mgrep client, just create a MgrepConnection instance and use annotate() 
 * routine to lookup names.
 * 
 * Simple example:
 * 
 * MgrepConnection mc = new MgrepConnection("a.example:8335|b.example:8335, c.example:8335, d.example:8335");
 * Vector<int[]> rst = mc.annotate(false, false, true, "some text");
 * 
 * For details of usage, see annotate() routine.
 *
 */
public class MgrepConnection
{
	/**
	 * Must equal the second greeting line of each server, or that server is rejected.
	 */
	final static String MAJOR = "3";
	
	/**
	 * Instantiations of a DataSet class denote a collection of mgrep servers 
	 * queried together.
	 */
	DataSet[] mSet;
	
	/**
	 * The DataSets currently free for use. A thread calling annotate() takes 
	 * one of the DataSets from this pool; if there's none in the pool, the 
	 * caller will be blocked until one is returned.
	 */
	Vector<DataSet> mWorker;
	
	/**
	 * Indicates whether the mgrep servers are ignore-case or not.
	 * All connected servers must share the same --ignore-case setting.
	 */
	Boolean mbIgnoreCase;
	
	/**
	 * Checks the connection string and establishes network connections between 
	 * mgrep client and mgrep servers.
	 * @param pConnection A string describing the mgrep servers.
	 * Groups of servers are separated by '|'; servers within a group are separated 
	 * by commas. Each server must be specified in the format <hostname or IP>:<port>
	 * Valid connection string example:
	 * a.example:8888, b.example:8888|c.example:8888
	 * @throws UnknownHostException Connection string contains invalid host name.
	 * @throws IOException Network problems, such as connection refused, network 
	 * unreachable etc.
	 * @throws MgrepException Malformed connection string, or a server that is not a 
	 * compatible mgrep daemon.
	 */
	public MgrepConnection(String pConnection) throws UnknownHostException, IOException, MgrepException {
		// "a:1, b:1|c:1" gives two groups; the first has two servers. Each group is one pooled
		// worker, so the number of groups limits how many annotate calls run at once.
		String[] tarr = pConnection.trim().split("\\|");
		mSet = new DataSet[tarr.length];
		int i;
		try {
			for(i = 0; i < tarr.length; i++) {
				mSet[i] = new DataSet(this, tarr[i].trim());
			}
		}
		catch(Exception e) {
			// A failed group closed its own servers; close those of the groups before it.
			for(DataSet tset : mSet) {
				if (tset != null) {
					for(DataPiece tpiece : tset.mPiece) {
						tpiece.mSocket.close();
					}
				}
			}
			throw e;
		}
		mWorker = new Vector<DataSet>();
		for(i = 0; i < tarr.length; i++) {
			mWorker.add(mSet[i]);
		}
	}
	
	/**
	 * Annotate text using mgrep servers, this is the main routine of mgrep client.
	 * One free group of servers is taken from the worker pool, the text is sent 
	 * to every server in that group in parallel and the results are combined.
	 * @param pbExactMatch Asks the mgrep servers for exact matches only.
	 * @param pbRemoveOverlap Asks the mgrep servers to remove overlapping annotations.
	 * @param pbSort True means sort the result before returning it.
	 * @param pTextMayNotSanitized The text to be annotated. Newlines are replaced 
	 * by spaces; if the servers ignore case, the text is upper-cased.
	 * @return A Vector of the annotations, each int[] holding the three numbers 
	 * reported by the server for one match.
	 * @throws InterruptedException Interrupted while waiting for a worker.
	 * @throws MgrepException A more generic exception thrown by Mgrep client itself.
	 */
	public Vector<int[]> annotate(boolean pbExactMatch, boolean pbRemoveOverlap, boolean pbSort, String pTextMayNotSanitized) throws InterruptedException, MgrepException {
		// The request must be a single line, so any newline inside the text would cut it short.
		pTextMayNotSanitized = pTextMayNotSanitized.replace('\n', ' ');
		// This is never null here, because building any DataPiece sets it and split always gives
		// at least one piece.
		if (mbIgnoreCase) {
			pTextMayNotSanitized = pTextMayNotSanitized.toUpperCase();
		}
		// Request: "A", the exact-match flag, the overlap flag, the text, then '\n'. For example,
		// (true, false, "abc") sends "AYNabc\n".
		StringBuffer tsbuf = new StringBuffer("A");
		tsbuf.append(pbExactMatch?"Y":"N");
		tsbuf.append(pbRemoveOverlap?"Y":"N");
		tsbuf.append(pTextMayNotSanitized);
		tsbuf.append("\n");
		DataSet tset = null;
		synchronized(mWorker) {
			// Waiting in a loop rechecks the pool after spurious wakeups or another caller taking
			// the set.
			while(mWorker.size() == 0) {
				mWorker.wait();
			}
			tset = mWorker.firstElement();
			mWorker.removeElementAt(0);
		}
		Vector<int[]> rtn;
		try {
			rtn = tset.annotate(tsbuf.toString());
		}
		finally {
			// The set goes back even when the call fails, or callers would wait for it forever.
			synchronized(mWorker) {
				mWorker.add(tset);
				// One set came back, so waking one waiter is enough.
				mWorker.notify();
			}
		}
		if (pbSort) {
			Collections.sort(rtn, new Sorter());
		}
		return rtn;
	}
}
