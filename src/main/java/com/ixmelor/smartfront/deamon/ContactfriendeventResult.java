/*
 * Plain holder for a result code and its info text, both public.
 */
package com.ixmelor.smartfront.deamon;

public class ContactfriendeventResult {
	public String resultCode;
	
	public String resultInfo;
}
