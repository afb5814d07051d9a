/*
 * Holds a device's MAC and tag for saving. count and connections are transient, so deserialized
 * items start them at zero.
 */
package br.com.talvenix.sc300dconfig;

import java.io.Serializable;

public class DeviceItem implements Serializable
{
	private static final long serialVersionUID = 2579784091032642032L;
		
	String	mac;
	String	tag;
	transient int  count=0;
	transient int  connections=0;

	DeviceItem(String macp, String tagp)
	{
		mac = macp;
		tag = tagp;
		count=0;
		connections=0;
	}
	
	public String toString()
	{
		return tag+"\n"+mac;
	}
}
