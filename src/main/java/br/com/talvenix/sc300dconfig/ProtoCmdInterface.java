/*
 * Callback through which the link layer hands over decoded frame payloads.
 */
package br.com.talvenix.sc300dconfig;

public interface ProtoCmdInterface {
    void ProtoCmd_OnRxFrame(byte[] buffer, int len);
}
