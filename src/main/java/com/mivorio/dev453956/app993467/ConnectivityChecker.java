package com.mivorio.dev453956.app993467;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is usable, without a Context.
 */
class ConnectivityChecker
{
	/**
	 * True when any network interface is up. The loopback interface counts too, because a server
	 * on this device (localhost) is reachable through it.
	 */
	static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				if (interfaces.nextElement().isUp())
					return true;
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
