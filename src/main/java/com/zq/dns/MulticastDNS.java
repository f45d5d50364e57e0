package com.zq.dns;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zq.webdav.app_free.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;

public class MulticastDNS {
    static public String m_groupAddress = "224.0.0.52";
    static public int m_iPort = 5354;
	protected InetAddress m_groupAddr;
	static public Context m_context = null;

	protected WifiManager.MulticastLock m_multicastLock;
	protected MulticastSocket m_socket;
	/**
	 * Set only after joinGroup succeeds and cleared by leave. The receive loop runs while it is
	 * true.
	 */
	protected boolean m_bJoined = false;
	protected Thread m_thread = null;
	
	public MulticastDNS(Context context) {
		m_context = context;
	}
	
	public void start() {
		// 開始偵測
		enableMulticastOnWifi(m_context, m_context.getString(R.string.app_name));
		try {
			// join catches its own IOException, so a failed join leaves m_bJoined false and the
			// thread started next exits at once.
			join(m_groupAddress, m_iPort);
			startReceiveMessage();
		} catch (Exception e) {		
		}		
	}

	public void stop() {
		// 停止偵測
		if (m_thread == null)
			return;
		
		// leave() clears m_bJoined and closes the socket, which ends the loop.
		m_thread.interrupt();
		try {
			leave();
		} catch (Exception e) {
		}
		
		disableMulticastOnWifi();
	}
	
	protected void startReceiveMessage() {
		m_thread = new Thread(new Runnable() {
			public void run() {
				// Errors from a single packet are dropped and the loop goes on; it ends only when
				// m_bJoined turns false.
				while (isJoined()) {
					try {
						DatagramPacket packet = receivePacket(1024);
						OnPackageReceived(packet.getData(), packet.getLength());
					} catch(Exception e) {}
				}				
			}
		});

		// 開始執行
		m_thread.start();
	}
	
	protected void OnPackageReceived(byte[]buffer, int iLen) {
		// 解析收到的封包資料
       if (buffer == null || iLen < 12 || iLen > buffer.length)
       	return;
       ByteBuffer bufData = ByteBuffer.wrap(buffer, 0, iLen);
       // getShort is signed, so a field of 0x8000 or more reads as a negative int here.
       int transactionID = bufData.getShort();
       short flag = bufData.getShort();
       int questions = bufData.getShort();
       int answerRRs = bufData.getShort();
       int authorityRRs = bufData.getShort();
       int additionalRRs = bufData.getShort();
 
       // 是否採用 Truncation
       boolean truncated = (flag & (0x1 << 5)) != 0;
       // Parsing goes on only when the lowest flag bit is clear. For example, flags 0x8180
       // continue, while 0x8181 returns below.
       boolean isResponse = (flag & 0x1) == 0;

       if (!isResponse)
       	return;
       
       
		try {
			String szName =null;
	           if (!bufData.hasRemaining())
	           	return;
	           // Each string is one length byte, 0 to 255 after masking, followed by that many
	           // UTF-8 bytes. A length past the remaining data ends parsing quietly. For example,
	           // bytes 03 61 62 63 give "abc".
	           int nLen = bufData.get() & 0xFF;
	           if (nLen > bufData.remaining())
	           	return;
	           byte[] bName = new byte[nLen];
	           bufData.get(bName);
	           szName = new String(bName, "UTF-8");

			String szQType =null;
	           if (!bufData.hasRemaining())
	           	return;
	           nLen = bufData.get() & 0xFF;
	           if (nLen > bufData.remaining())
	           	return;
	           byte[] btQType = new byte[nLen];
	           bufData.get(btQType);
	           szQType = new String(btQType, "UTF-8");

			String szQName =null;
	           if (!bufData.hasRemaining())
	           	return;
	           nLen = bufData.get() & 0xFF;
	           if (nLen > bufData.remaining())
	           	return;
	           byte[] btQName = new byte[nLen];
	           bufData.get(btQName);
	           szQName = new String(btQName, "UTF-8");

	           // Get Type and Class
	           if (bufData.remaining() < 4)
	           	return;
	           // Two signed shorts follow the three strings; the check above guarantees the four
	           // bytes they need.
	           int iQType = bufData.getShort();
	           int iQClass = bufData.getShort();			
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public void join(String groupAddr, int port) {
		try {
			m_groupAddr  = InetAddress.getByName( groupAddr );
			// The one-argument join passes port 0, which lets the system pick a free port.
			m_socket = new MulticastSocket(port);
			m_socket.joinGroup(m_groupAddr );
			m_bJoined = true;
		} catch (IOException e) {
		}
	}

	public void join(String groupAddr) {
		join(groupAddr, 0);
	}
	
	public void leave() {
		try {
			if (m_bJoined) {
				// m_bJoined is cleared before close. Closing makes the thread's blocked receive
				// fail, and the loop then sees the flag false and stops.
				m_socket.leaveGroup(m_groupAddr);
				m_bJoined = false;
				m_socket.close();
			}
		} catch (IOException e) {
		}
	}
	
	
	public int sendData(byte[]data, int destPort) {
		try {
			// Sends to the joined group address at destPort. It always returns 0, and any send
			// error is dropped.
			m_socket.send(new DatagramPacket(data, data.length, m_groupAddr, destPort));
		} catch (Exception e) {
		}
		return 0;
	}
	
	//　receive data (blocked)
	public DatagramPacket receivePacket(int iSize) {
		// Blocks until a datagram arrives. On an error the packet is still returned, with its
		// length left at the full buffer size.
		DatagramPacket rp = null;
		byte[] recvBuf = new byte[iSize];
		rp = new DatagramPacket(recvBuf, recvBuf.length);
		
		try {
			m_socket.receive(rp);
		} catch (Exception e) {
		}
	       
		return rp;
	}
		
	public void enableMulticastOnWifi(Context appContext, String szTag){
        // The lock is acquired only when none is held, so repeated calls keep one acquisition, and
        // the single release in disableMulticastOnWifi frees it.
        if (m_multicastLock == null) {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            m_multicastLock = wm.createMulticastLock(szTag);
            m_multicastLock.setReferenceCounted(true);
            m_multicastLock.acquire();
        }
    }
 
    public void disableMulticastOnWifi(){
        if (m_multicastLock != null) {
            m_multicastLock.release();
            m_multicastLock = null;
        }
    }
    
    public boolean isJoined() {
    	return m_bJoined;
    }
	
	// test function
	public static void Test(Context context) {
		MulticastDNS mDsn = new MulticastDNS(context);
		mDsn.start();		
		mDsn.startReceiveMessage();
	}
}
