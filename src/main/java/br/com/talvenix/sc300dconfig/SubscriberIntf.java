/*
 * Callback contract for receiving reports: a command with its value, or an IO byte paired with a
 * channel.
 */
package br.com.talvenix.sc300dconfig;

public interface SubscriberIntf {
	public void reportInfo(int cmd, int val);
	public void handleMessageSecond(int IObyte, int ch);
}
