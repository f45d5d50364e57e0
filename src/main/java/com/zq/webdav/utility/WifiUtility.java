/*
 * Finds local network addresses through NetworkInterface and Android's Wi-Fi and connectivity
 * services, and converts IPv4 and IPv6 text to and from int arrays where -1 stands for a *
 * wildcard part. getLocalNetworkNames builds name(address) labels. getLocalIpAddressByName accepts
 * those labels plus fixed names such as wifi or any(ipv4), and passes the Wi-Fi names to
 * GetWifiIpAddress. IPVER picks the address family. With IP_BOTH, the Wi-Fi and by-name lookups
 * return an IPv6 address as soon as one is seen and otherwise fall back to an IPv4 one.
 */
package com.zq.webdav.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class WifiUtility {
/**
 * Address family filter for the lookup methods: IPv4 only, IPv6 only, or either.
 */
public enum IPVER {
	IP_V4,
	IP_V6,
	IP_BOTH
}
	/**
	 * Returns an address of the interface whose hardware address equals the Wi-Fi MAC, or that holds
	 * the Wi-Fi IPv4 address (from Android 6 the MAC reads as 02:00:00:00:00:00). With IP_V6
	 * or IP_BOTH, the first IPv6 address is returned at once. With IP_BOTH, the last IPv4 address
	 * is kept as a fallback. The result is null if nothing matches.
	 */
	public static String GetWifiIpAddress(IPVER ipv, Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String ipAddress = null;
		if (wifiManager != null) {
	        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        if (wifiInfo != null) {
	            String macAddr = wifiInfo.getMacAddress();
	            // A null MAC returns null without scanning any interface.
	            if (macAddr != null) {
		            // Parses each hex octet so the MAC can be compared byte by byte with
		            // getHardwareAddress.
		            String[] stringMac  = macAddr.split(":");
		            byte[] macAddress = new byte[stringMac.length];
		            
		            for(int i = 0; i < stringMac.length; i++)
		            {
		                macAddress[i] = (byte)Integer.parseInt(stringMac[i], 16);
		             }
		            try {
		                int iWifiIP = wifiInfo.getIpAddress();
		                // getIpAddress holds the first octet in the low byte, so 0x0501A8C0
		                // becomes 192.168.1.5. A value of 0 means no address, and then only the
		                // MAC test can select an interface.
		                NetworkInterface wifiInterface = iWifiIP == 0 ? null : NetworkInterface.getByInetAddress(InetAddress.getByAddress(
		                		new byte[] {(byte)iWifiIP, (byte)(iWifiIP >> 8), (byte)(iWifiIP >> 16), (byte)(iWifiIP >> 24)}));
		                Enumeration<NetworkInterface> enumNetworks = NetworkInterface.getNetworkInterfaces();
		                // Interfaces and addresses are scanned in the order the system lists them,
		                // so that order decides which IPv6 address is returned and which IPv4
		                // address is kept last.
		                while (enumNetworks.hasMoreElements()) {
		                	NetworkInterface networkInterface = enumNetworks.nextElement(); 
		                	Enumeration<InetAddress> enumAddresses = networkInterface.getInetAddresses();
			                while (enumAddresses.hasMoreElements()) {
			                	InetAddress inetAddress = enumAddresses.nextElement(); 
			                	if (!inetAddress.isLoopbackAddress()) {
			                		String hostAddress = inetAddress.getHostAddress();
			                		boolean isIPv4 = inetAddress instanceof Inet4Address;
			                		// only addresses of the interface owning the wifi MAC or IPv4 address
			                		if (Arrays.equals(networkInterface.getHardwareAddress(), macAddress) || networkInterface.equals(wifiInterface)) {
			                			if ((ipv == IPVER.IP_V6 || ipv == IPVER.IP_BOTH) && !isIPv4) {
			                				return hostAddress;
			                			}
			                			if (isIPv4) {
			                				if (ipv == IPVER.IP_V4) {
			                					return hostAddress;
			                				} else if (ipv == IPVER.IP_BOTH) {
			                					ipAddress = hostAddress;
			                				}
			                			}
			                		}
			                	}
			                }
		                }
		            } catch (IOException e) {
		                // An IOException from building the address or listing interfaces is
		                // printed, and the IPv4 fallback found so far, or null, is returned.
		                e.printStackTrace();
		            }
		        }
	        }
		}
		return ipAddress;
	}
	
	/**
	 * Collects the non-loopback addresses of all interfaces that fit the requested family. On a
	 * SocketException, the addresses gathered before it are returned.
	 */
	public static List<String> getLocalIpAddress(IPVER ipv) {
		List<String> list = new ArrayList<String>();
	    try {
	        Enumeration<NetworkInterface> enumNetworks = NetworkInterface.getNetworkInterfaces();
	        while (enumNetworks.hasMoreElements()) {
	            NetworkInterface networkInterface = enumNetworks.nextElement(); 
	            Enumeration<InetAddress> enumAddresses = networkInterface.getInetAddresses();
	            while (enumAddresses.hasMoreElements()) {
	            	InetAddress inetAddress = enumAddresses.nextElement(); 
	            	if (!inetAddress.isLoopbackAddress()) {
	            		String hostAddress = inetAddress.getHostAddress();
	            		boolean isIPv4 = inetAddress instanceof Inet4Address;
	            		if (ipv == IPVER.IP_BOTH) {
	            			list.add(hostAddress);
	            		} else if (ipv == IPVER.IP_V4 && isIPv4) {
	            			list.add(hostAddress);
	            		} else if (ipv == IPVER.IP_V6 && !isIPv4) {
	            			list.add(hostAddress);
	            		}
	            	}
	            }
	        }
	    } catch (SocketException e) {
	        e.printStackTrace();
	    }
		return list;		
	}
	
	public static String getLocalIpAddressByName(String networkName, Context context) {
		String ipaddr = null;
		try {
			if (networkName == null || networkName.isEmpty() || networkName.equals("any"))
				return null;
			else if (networkName.equals("any(ipv4)")) return "0.0.0.0";
			else if (networkName.equals("any")) return Inet6Address.getByName("localhost").toString();
			else if (networkName.equals("wifi(ipv4)")) return WifiUtility.GetWifiIpAddress(IPVER.IP_V4, context);
			else if (networkName.equals("wifi")) return WifiUtility.GetWifiIpAddress(IPVER.IP_BOTH, context);
	
			IPVER ipver = IPVER.IP_BOTH;
			// a name like "eth0(addr)" selects the address family from the address in parentheses
			int parenth = networkName.lastIndexOf('(');
			if (parenth != -1) {
				if (networkName.indexOf(':', parenth) != -1) ipver = IPVER.IP_V6;
				else if (networkName.indexOf('.', parenth) != -1) ipver = IPVER.IP_V4;
				networkName = networkName.substring(0, parenth);
			}
	        Enumeration<NetworkInterface> enumNetworks = NetworkInterface.getNetworkInterfaces();
	        while (enumNetworks.hasMoreElements()) {
	            NetworkInterface networkInterface = enumNetworks.nextElement(); 
	            String curName = networkInterface.getDisplayName();
	            if (networkName.equals(curName)) {
		            Enumeration<InetAddress> enumAddresses = networkInterface.getInetAddresses();
		            while (enumAddresses.hasMoreElements()) {
		            	InetAddress inetAddress = enumAddresses.nextElement(); 
		            	if (!inetAddress.isLoopbackAddress()) {
		            		String hostAddress = inetAddress.getHostAddress();
		            		boolean isIPv4 = inetAddress instanceof Inet4Address;
		            		if ((ipver == IPVER.IP_V6 || ipver == IPVER.IP_BOTH) && !isIPv4) {
		            			return hostAddress;
		            		}
		            		if (isIPv4) {
			            		if (ipver == IPVER.IP_V4) {
			            			return hostAddress;
			            		} else if (ipver == IPVER.IP_BOTH) {
			            			ipaddr = hostAddress;
			            		}
		            		}
		            	}
		            }
	            }
	        }
	    } catch (SocketException e) {
	        e.printStackTrace();
	    } catch(Exception e) {
	    	// Any other exception is printed too, and the IPv4 fallback so far, or null, is
	    	// returned.
	    	e.printStackTrace();
	    }
		return ipaddr;
	}
	
	/**
	 * Adds one label per non-loopback address: IPv4 always, IPv6 only when bIPV6Addr is true. An
	 * interface with several addresses therefore appears several times. These labels are the input
	 * format that getLocalIpAddressByName parses.
	 */
	public static List<String> getLocalNetworkNames(boolean bIPV6Addr) {
		List<String> list = new ArrayList<String>();
	    try {
	        Enumeration<NetworkInterface> enumNetworks = NetworkInterface.getNetworkInterfaces();
	        while (enumNetworks.hasMoreElements()) {
	            NetworkInterface networkInterface = enumNetworks.nextElement(); 
	            Enumeration<InetAddress> enumAddresses = networkInterface.getInetAddresses();
	            while (enumAddresses.hasMoreElements()) {
	            	InetAddress inetAddress = enumAddresses.nextElement(); 
	            	if (!inetAddress.isLoopbackAddress()) {
	            		String hostAddress = inetAddress.getHostAddress();
	            		if (inetAddress instanceof Inet4Address) {
	            			list.add(networkInterface.getDisplayName() + "(" + hostAddress + ")");
	            		} else if (bIPV6Addr) {
	            			list.add(networkInterface.getDisplayName() + "(" + hostAddress + ")");
	            		}
	            	}
	            }
	        }
	    } catch (SocketException e) {
	        e.printStackTrace();
	    }
		return list;		
	}
	
	
	/**
	 * Returns the SSID of the connected Wi-Fi network, or null when Wi-Fi is not connected or the
	 * SSID is empty. getSSID can report the name wrapped in double quotes, and stripeQuotes
	 * removes them.
	 */
	public static String getCurrentSsid(Context context) {
		String ssid = null;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null && networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
				ssid = Utility.stripeQuotes(connectionInfo.getSSID());
			}
		}
		return ssid;
	}
	
	
	// "*" parts become -1, missing trailing parts too
	public static int[] IPV4ToData(String ipv4) {
		// Parses up to four dot-separated decimal parts and ignores any after the fourth. A part
		// that is neither a number nor * makes parseInt throw NumberFormatException to the caller.
		// Example: 192.168.* gives [192, 168, -1, -1], while null or empty gives all zeros.
		int[] addr = new int[4];
		if (ipv4 != null && !ipv4.isEmpty()) {
			StringTokenizer st = new StringTokenizer(ipv4, ".");
			int count = 0;
			while (st.hasMoreTokens() && count < 4) {
				String t = st.nextToken();
				if (t.isEmpty()) addr[count] = 0;
				else if (t.equals("*")) addr[count] = -1;
				else addr[count] = Integer.parseInt(t);
				++count;
			}
			while (count < 4) addr[count++] = -1;
		} else {
			for (int i=0; i < 4; ++i) addr[i] = 0;
		}
		return addr;		
	}
	
	/**
	 * Inverse of IPV4ToData, using only the first four entries: [10, -1, 0, 1] gives 10.*.0.1, and
	 * a null or shorter array gives 0.0.0.0.
	 */
	public static String DataToIPV4(int[] ipv4) {
		String ipv4str = "0.0.0.0";
		if (ipv4 != null && ipv4.length >= 4) {
			if (ipv4[0] != -1) ipv4str = "" + ipv4[0];
			else ipv4str = "*";
			if (ipv4[1] != -1) ipv4str += "." + ipv4[1];
			else ipv4str += ".*";
			if (ipv4[2] != -1) ipv4str += "." + ipv4[2];
			else ipv4str += ".*";
			if (ipv4[3] != -1) ipv4str += "." + ipv4[3];
			else ipv4str += ".*";			
		}
		return ipv4str;
	}

	/**
	 * Parses colon-separated hex groups into eight ints, with -1 for *. Without an empty group,
	 * missing trailing groups become -1; null or empty input gives all zeros.
	 */
	public static int[] IPV6ToData(String ipv6) {
		int[] addr = new int[8];
		if (ipv6 != null && !ipv6.isEmpty()) {
			// split drops trailing empty strings but keeps leading ones, and pos ends at the last
			// empty group seen.
			String[] ar = ipv6.split(":");
			int count = 0, pos = -1;
			for (String t : ar) {
				if (t.isEmpty()) {
					pos = count;
					addr[count] = 0;
				}
				else if (t.equals("*")) addr[count] = -1;
				else addr[count] = Integer.parseInt(t, 16);
				++count;
			}
			if (pos != -1) {
				// expand the empty part ("::") into the missing zero groups
				int delta = 8 - count;
				// Moves the groups after the gap to the end, then zeroes the gap. Example: fe80::1
				// splits into fe80, empty, 1, so count is 3, pos 1 and delta 5. addr[7] takes 1,
				// addr[6] takes 0 and addr[1..5] are zeroed, giving fe80:0:0:0:0:0:0:1.
				for (int i=7; i >= pos + delta; --i) {
					addr[i] = addr[i-delta];
				}
				for (int i=0; i < delta; ++i) addr[pos+i] = 0;
			} else {
				while (count < 8) addr[count++] = -1;
			}

		} else {
			for (int i=0; i < 8; ++i) addr[i] = 0;
		}
		return addr;		
	}
	
	/**
	 * Writes all eight groups in lowercase hex without zero compression and writes -1 as *. A null
	 * or shorter array gives all zero groups.
	 */
	public static String DataToIPV6(int[] ipv6) {
		String ipv6str = "0:0:0:0:0:0:0:0";
		if (ipv6 != null && ipv6.length >= 8) {
			if (ipv6[0] != -1) ipv6str =  Integer.toHexString(ipv6[0]);
			else ipv6str = "*";
			for (int i=1; i < 8; ++i) {
				if (ipv6[i] != -1) ipv6str += ":" + Integer.toHexString(ipv6[i]);
				else ipv6str += ":*";
			}
		}
		return ipv6str;
	}
}
