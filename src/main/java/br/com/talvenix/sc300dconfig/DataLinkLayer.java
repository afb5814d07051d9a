/*
 * Wraps payloads in frames of 0xC0, then the payload with 0xC0 and 0xDB escaped as 0xDB 0xDC and
 * 0xDB 0xDD, then a little-endian CRC-16, then 0xC0, and unpacks such frames again. To send, call
 * DLL_StartFrame, DLL_Send and DLL_EndFrame in that order. To receive, feed DLL_OnReceive one byte
 * at a time until it returns true, then call DLL_CheckRxFrame, which hands the payload on and
 * re-arms the receiver.
 */
package br.com.talvenix.sc300dconfig;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataLinkLayer 
{	
	ProtoCmdInterface protoCmdIntf;
    final byte  START_END = (byte) 0xC0; 
    final byte  ESC = (byte) 0xDB; 
    final byte  ESC_START_END = (byte)0xDC; 
    final byte	ESC_ESC = (byte)0xDD; 
    
    private enum RxState { EN_RX_IDLE,
    				   EN_RX_DATA,
    				   EN_RX_ESCAPE,
    				   EN_RX_DONE};
    				   
    RxState men_rxState = RxState.EN_RX_IDLE;
    private int	m_crc16;
 	byte[] tmpByteBuf  = new byte[5];
 	
	/**
	 * Escaping can double a byte, so a frame that grows past 30 bytes makes put throw
	 * BufferOverflowException.
	 */
	public ByteBuffer bbtx = ByteBuffer.allocate(30);
	public ByteBuffer bbrx = ByteBuffer.allocate(30);

	DataLinkLayer() {
		// Little-endian order makes getShort read the CRC low byte first, which is how
		// DLL_EndFrame writes it.
		bbtx.order(ByteOrder.LITTLE_ENDIAN);
		bbrx.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	void setProtoCmdInterface( ProtoCmdInterface protoInterface)
	{
		protoCmdIntf = protoInterface;
	}

	public static short swap (short value)
	{
		int b1 = value & 0xff;
		int b2 = (value >> 8) & 0xff;

		// For example, 0x1234 becomes 0x3412.
		return (short) (b1 << 8 | b2 << 0);
	}
	
	// CRC-16 with reflected polynomial 0xA001, initial value 0xFFFF
	static short calc_crc16(byte[] pbuff, int len)
	{
		short	crc = (short)0xFFFF;
		short	i;
		int h;
		int     aux;
						
		for ( h = 0; h < len; h++)
		{
            i = pbuff[h]; 
			// The 0xFF mask stops a negative byte from sign-extending, and the 0x7FFF mask below
			// turns >> into a logical shift.
			crc = (short)((i & 0x00FF) ^ crc);

			for ( aux = 8; aux > 0; aux--)
			{
				if( (crc&0x0001) == 1)
					crc = (short) ( ((crc>>1)&0x7FFF) ^ 0xFFFFA001);
				else
					crc = (short) (((crc >>1)&0x7FFF) ); 
		    }
		}
		return crc;
	}
	
	void DLL_StartFrame()
	{
		bbtx.rewind();
		bbtx.put(START_END);
		m_crc16=0;
	}
	
	void DLL_Send(byte pbuff[], int len)
	{
		int h=0;

		    for (h = 0; h < len; h++) 
		    {
		    	if (pbuff[h] == START_END) 
		    	{
		    		bbtx.put(ESC); 
		    		bbtx.put(ESC_START_END); 
		        }

		        else if (pbuff[h] == ESC) 
		        {
		        	bbtx.put(ESC);
		        	bbtx.put(ESC_ESC);
		        }
		        
		        else 
		        {
		        	bbtx.put( pbuff[h]);
		        }
		    
		    }
		    
		    // The CRC is taken over the unescaped bytes.
		    m_crc16 = calc_crc16(pbuff, len);
	}	
	
	void DLL_EndFrame ()
	{
		tmpByteBuf[0] = (byte) m_crc16;
		tmpByteBuf[1] = (byte) (m_crc16 >>8);
		
		// The CRC goes through DLL_Send so that CRC bytes equal to 0xC0 or 0xDB are escaped too.
		DLL_Send(tmpByteBuf, 2);
		bbtx.put(START_END);
	}
	
	boolean DLL_OnReceive( byte data)
	{
		// A frame that fills the buffer is dropped.
		if (bbrx.position() >= bbrx.capacity()) 
		{
			bbrx.rewind();
			men_rxState = RxState.EN_RX_IDLE;
		}
		   
		switch (men_rxState)
		{
			case EN_RX_IDLE: 
			{
					   	if (data == START_END) 
					   	{
					   		men_rxState = RxState.EN_RX_DATA;
					   		bbrx.rewind(); 
					   	}
					   	break;
					   	
			}
			
			case EN_RX_ESCAPE: 
			{
				if (data == ESC_START_END)
					bbrx.put( START_END);
				else if (data == ESC_ESC)
					bbrx.put(ESC);
				else if (data == START_END) 
				{
					// A delimiter after ESC restarts the frame, and any other unknown byte after
					// ESC is dropped.
					bbrx.rewind();
				}
				men_rxState = RxState.EN_RX_DATA;
				break;
			}
				   
			case EN_RX_DATA: 
			{
					
					if (data == START_END) 
					{
						// A frame needs one payload byte plus two CRC bytes. At position 5 the CRC
						// is read from bytes 3 and 4 and checked over bytes 0 to 2, and position
						// is left at 3, which is the payload length.
						if ( bbrx.position() > 2) {
							    
							bbrx.position ( bbrx.position() - 2 );
							bbrx.mark ();
							int crc = bbrx.getShort();
							bbrx.reset();
							int calculated_crc = calc_crc16(bbrx.array(), bbrx.position()); 
							if (crc == calculated_crc) 
							{
								men_rxState = RxState.EN_RX_DONE;
								return true;
							}
						}
						// On failure the state stays DATA, so this delimiter also opens the next
						// frame.
						bbrx.rewind();
						break;
					}
					else if (data == ESC)
					{
						men_rxState = RxState.EN_RX_ESCAPE;
						break;
					}
					 
					bbrx.put(data);
					break;
			}
	
			case EN_RX_DONE: 
					// Bytes are ignored until DLL_CheckRxFrame takes the frame.
					return true;

			default: 
					men_rxState = RxState.EN_RX_IDLE;
					break;
		}

		return false;
	}
	
	
	boolean DLL_CheckRxFrame()
	{
		boolean has_rxFrame = false;
		
		if (men_rxState == RxState.EN_RX_DONE) 
		{
			
			// setProtoCmdInterface must have been called first.
			protoCmdIntf.ProtoCmd_OnRxFrame(bbrx.array(), bbrx.position());
			
			men_rxState = RxState.EN_RX_IDLE;
			
			has_rxFrame = true;
		}
		
		return has_rxFrame;
	}
	
}
