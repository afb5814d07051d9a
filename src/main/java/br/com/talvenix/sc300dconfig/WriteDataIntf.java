/*
 * Single-method sink for outgoing packets, given as a byte array plus an explicit length.
 */
package br.com.talvenix.sc300dconfig;

public interface WriteDataIntf {
	public void write(byte[] pkt, int len);
}
