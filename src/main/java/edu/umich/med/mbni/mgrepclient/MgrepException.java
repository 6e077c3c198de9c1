/*
 * Checked exception that carries only a message.
 */
package edu.umich.med.mbni.mgrepclient;

public class MgrepException extends Exception
{
	public MgrepException(String pMsg) {
		super(pMsg);
	}
}
