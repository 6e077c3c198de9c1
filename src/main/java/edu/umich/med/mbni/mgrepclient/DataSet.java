/*
 * Holds one group of servers, one DataPiece per comma-separated entry. annotate starts a thread
 * for each piece, joins them all and returns the merged matches. It first clears the shared
 * exception lists, then after joining folds any errors into one MgrepException. The shared mText
 * field and exception lists allow only one annotate call per set at a time.
 */
package edu.umich.med.mbni.mgrepclient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;

class DataSet
{
	Vector<IOException> mIOException = new Vector<IOException>();
	Vector<MgrepException> mMgrepException = new Vector<MgrepException>();
	MgrepConnection mCnn;
	String mText;
	public DataSet(MgrepConnection pCnn, String pDataString) throws UnknownHostException, IOException, MgrepException {
		mCnn = pCnn;
		String[] tarr = pDataString.split(",");
		mPiece = new DataPiece[tarr.length];
		int i;
		try {
			for(i = 0; i < tarr.length; i++) {
				mPiece[i] = new DataPiece(this, tarr[i].trim());
			}
		}
		catch(Exception e) {
			// Nothing can reach the servers already connected once this throws, so close them.
			for(DataPiece tpiece : mPiece) {
				if (tpiece != null) {
					tpiece.mSocket.close();
				}
			}
			// Precise rethrow lets the catch-all pass through under the declared throws clause.
			throw e;
		}
	}
	DataPiece[] mPiece;
	Vector<int[]> annotate(String pToAnnotate) throws InterruptedException, MgrepException {
		mIOException.clear();
		mMgrepException.clear();
		Vector<int[]> rtn = new Vector<int[]>();
		mText = pToAnnotate;
		DataPiece_Thread tpiece_Thread[] = new DataPiece_Thread[mPiece.length];
		int i;
		for(i = 0; i < mPiece.length; i++) {
			tpiece_Thread[i] = new DataPiece_Thread(mPiece[i], rtn);
			tpiece_Thread[i].start();
		}
		for(i = 0; i < mPiece.length; i++) {
			tpiece_Thread[i].join();
		}
		// For example, if one thread hits an IOException and another gets a two-field line, the
		// message lists the IOException first, and matches from the servers that succeeded are
		// dropped.
		if (mIOException.size() > 0 || mMgrepException.size() > 0) {
			Iterator<IOException> iterIOE = mIOException.iterator();
			Iterator<MgrepException> iterME = mMgrepException.iterator();
			StringBuffer sbuf = new StringBuffer();
			while (iterIOE.hasNext()) {
				sbuf.append(iterIOE.next().getMessage());
				sbuf.append('\n');
			}
			while (iterME.hasNext()) {
				sbuf.append(iterME.next().getMessage());
				sbuf.append('\n');
			}
			throw new MgrepException(sbuf.toString());
		}
		else {
			return rtn;
		}
	}
}
