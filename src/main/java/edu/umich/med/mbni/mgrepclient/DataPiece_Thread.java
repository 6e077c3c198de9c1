/*
 * Sends the set's request text to one server and reads match lines until an empty line. Each match
 * line holds three tab-separated integers and is added to a result vector shared by all of the
 * set's threads. Failures are stored in the set's exception lists rather than thrown.
 */
package edu.umich.med.mbni.mgrepclient;

import java.io.IOException;
import java.util.Vector;

class DataPiece_Thread extends Thread
{
	Vector<int[]> mRtn;
	DataPiece mPiece;
	DataPiece_Thread(DataPiece pPiece, Vector<int[]> pRtn) {
		mRtn = pRtn;
		mPiece = pPiece;
	}
	public void run() {
		try {
			mPiece.mOut.print(mPiece.mSet.mText);
			String str = mPiece.mIn.readLine();
			if (str == null) {
				throw new MgrepException("Mgrep daemon on (" + mPiece.mConnection + ") failed\n");
			}
			// A null line means the stream closed before the empty line, which counts as a
			// failure.
			while(!"".equals(str)) {
				String[] tarr = str.split("\t");
				if (tarr.length != 3) {
					throw new MgrepException("Wrong protocol. Contact developer");
				}
				int[] tintarr = new int[3];
				int i;
				for(i = 0; i < 3; i++) {
					tintarr[i] = Integer.parseInt(tarr[i]);
				}
				synchronized(mRtn) {
					mRtn.add(tintarr);
				}
				str = mPiece.mIn.readLine();
				if (str == null) {
					throw new MgrepException("Mgrep daemon on (" + mPiece.mConnection + ") failed\n");
				}
			}
		}
		catch(IOException e) {
			synchronized(mPiece.mSet.mIOException) {
				mPiece.mSet.mIOException.add(e);
			}
		}
		catch(MgrepException e) {
			synchronized(mPiece.mSet.mMgrepException) {
				mPiece.mSet.mMgrepException.add(e);
			}
		}
		
	}
	
}
