/*
 * Static helpers that scan every network interface and return the text form of one matching
 * address. All three write the shared static field ip, and the last match found in enumeration
 * order wins. Only getIPv6 clears ip before scanning, so the others return the value left there
 * when they find no match.
 */
package lanmeTo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class IpAddress {
	
	private static String ip = null;
	
	public static String getIPv4() throws SocketException {
		Enumeration<NetworkInterface> ninterfaces = NetworkInterface.getNetworkInterfaces();
		
		while(ninterfaces.hasMoreElements()) {
		NetworkInterface ninterface = ninterfaces.nextElement();
		Enumeration<InetAddress> addresses = ninterface.getInetAddresses();
		
		// Testing isLoopback in the loop condition skips loopback interfaces entirely.
		while (addresses.hasMoreElements() && !ninterface.isLoopback()) {
			
			InetAddress address = addresses.nextElement();
			
			if(address instanceof Inet4Address) {
				ip = address.getHostAddress();
			}
		}
		}
		return ip;
	}
	
	/**
	 * Unlike the other two methods this one is an instance method, though it writes the same
	 * static field.
	 */
	public String getIPv6() throws SocketException{
		ip = null;
		Enumeration<NetworkInterface> ninterfaces = NetworkInterface.getNetworkInterfaces();
		
		while(ninterfaces.hasMoreElements()) {
		NetworkInterface ninterface = ninterfaces.nextElement();
		Enumeration<InetAddress> addresses = ninterface.getInetAddresses();
		
		while (addresses.hasMoreElements() && !ninterface.isLoopback()) {
			
			InetAddress address = addresses.nextElement();
			
			if(address instanceof Inet6Address) {
				// getHostAddress for an IPv6 address may carry a "%scope" suffix.
				ip = address.getHostAddress();
			}
		}
		}
		return ip;	
	}
	
	public static String getLoopback() throws SocketException{
		Enumeration<NetworkInterface> ninterfaces = NetworkInterface.getNetworkInterfaces();
		
		while(ninterfaces.hasMoreElements()) {
		NetworkInterface ninterface = ninterfaces.nextElement();
		Enumeration<InetAddress> addresses = ninterface.getInetAddresses();
		
		// Only loopback interfaces are read here, and addresses of either family are taken.
		while (addresses.hasMoreElements() && ninterface.isLoopback()) {
			
			InetAddress address = addresses.nextElement();
			ip = address.getHostAddress();
			
		}
		}
		return ip;	
	}
}
