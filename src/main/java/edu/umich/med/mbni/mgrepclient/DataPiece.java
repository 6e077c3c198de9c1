/*
 * Opens a socket to one "host:port" server and checks the three greeting lines the daemon sends.
 * The first line must be "mgrep" and the second must equal the client's major version. The third
 * line is the ignore-case flag. The first piece to connect records that flag on the shared
 * connection, and each later piece must match it. A failed greeting check closes the socket before
 * throwing.
 */
package edu.umich.med.mbni.mgrepclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

class DataPiece
{
	public DataPiece(DataSet pSet, String pConnection) throws UnknownHostException, IOException, MgrepException {
		mConnection = pConnection;
		mSet = pSet;
		String[] tarr = mConnection.split(":");
		// A value without a colon, or with extra colons as in an IPv6 address, is rejected here.
		if (tarr.length != 2) {
			throw new MgrepException("wrong connection string (" + mConnection + ")");
		}
		String server = tarr[0];
		int port = Integer.parseInt(tarr[1]);
		mSocket = new Socket(server, port);
		mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
		mOut = new PrintStream(mSocket.getOutputStream());
		String str = mIn.readLine();
		if (!"mgrep".equals(str)) {
			mSocket.close();
			throw new MgrepException("cannot find mgrep daemon on (" + mConnection + ")");
		}
		str = mIn.readLine();
		if (!MgrepConnection.MAJOR.equals(str)) {
			mSocket.close();
			throw new MgrepException("Major version of mgrep daemon on (" + mConnection + ") is " + str + 
					", but client major version is " + MgrepConnection.MAJOR);
		}
		str = mIn.readLine();
		// Any third line other than exactly "Y", including null at end of stream, counts as
		// case-sensitive.
		boolean newbIgnoreCase = "Y".equals(str);
		if (mSet.mCnn.mbIgnoreCase == null) {
			mSet.mCnn.mbIgnoreCase = Boolean.valueOf(newbIgnoreCase);
		}
		else if (mSet.mCnn.mbIgnoreCase.booleanValue() != newbIgnoreCase) {
			mSocket.close();
			throw new MgrepException("Connection String (" + mConnection + ") has different --ignore-case flag");
		}
	}
	Socket mSocket;
	PrintStream mOut;
	BufferedReader mIn;
	DataSet mSet;
	String mConnection;
}
