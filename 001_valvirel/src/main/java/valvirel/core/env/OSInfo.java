package valvirel.core.env;

import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.StringUtils;

/**
 * Each host OS family decides for itself which other families it accepts. The relation is neither
 * symmetric nor transitive: LINUX accepts OSX and AIX, but AIX does not accept OSX.
 */
public enum OSInfo {
	ANY {
		public boolean isCompatible(OSInfo os) {
			return true;
		}
	},
	LINUX {
		public boolean isCompatible(OSInfo os) {
			return this == os || ANY == os || AIX == os || OSX == os;
		}
	},
	SOLARIS {
		public boolean isCompatible(OSInfo os) {
			return this == os || ANY == os;
		}
	},
	AIX {
		public boolean isCompatible(OSInfo os) {
			return this == os || ANY == os || LINUX == os;
		}
	},
	WINDOWS {
		public boolean isCompatible(OSInfo os) {
			return this == os || ANY == os;
		}
	},
	OSX {
		public boolean isCompatible(OSInfo os) {
			return this == os || ANY == os || LINUX == os;
		}
	};

	public boolean isCompatible(String name) {
		// The name must match a constant exactly, e.g. "LINUX" and not "linux". Enum.valueOf
		// throws IllegalArgumentException for an unknown name and NullPointerException for null.
		return isCompatible(Enum.valueOf(OSInfo.class, name));
	}

	public abstract boolean isCompatible(OSInfo os);

	private static OSInfo hostInfo;
	
	public static boolean isWindows() {
		if (getHostInfo() == WINDOWS) return true;
		return false;
	}

	/**
	 * The result is detected once and cached. Concurrent first calls may each detect it, but they
	 * all store the same constant.
	 */
	public static OSInfo getHostInfo() {
		if (hostInfo == null) {
			// First, figure out OS type
			String name;
			try {
				name = ManagementFactory.getOperatingSystemMXBean().getName();
			}
			catch (Throwable t) {
				// This fallback is used when the management bean cannot be reached or fails.
				name = JVMBugs.getOsName();
			}
			// Lowercasing makes the substring checks case-insensitive. A null name becomes "",
			// which matches nothing and ends in the exception below.
			name = name == null ? "" : name.toLowerCase();
			
			if (name.contains("linux")) {
				hostInfo = LINUX;
			}
			else if (name.contains("solaris") || name.contains("sunos")) {
				hostInfo = SOLARIS;
			}
			else if (name.contains("aix")) {
				hostInfo = AIX;
			}
			else if (name.contains("windows") || name.contains("winnt")) {
				hostInfo = WINDOWS;
			}
			else if ("mac os x".equals(name)) {
				hostInfo = OSX;
			}
			else {
				// Nothing is cached here, so on an unknown OS every call throws again.
				throw new UnsupportedOperationException("Unknown OS '" + name + "'");
			}
		}
		return hostInfo;
	}

	/**
	 * Find the hostname of the local host.
	 * <p>
	 * If domainNameHost is not null or empty it uses the {@link java.net.DatagramSocket} mechanism by calling
	 * {@code new DatagramSocket().connect(domainNameHost)}, which should connect without side-effects.
	 * <p>
	 * If this fails, we fall back to the {@code java.net.InetAddress.getLocalHost().getHostName()} method and then to
	 * the {@link java.net.NetworkInterface} and if that fails to the environment variable method.
	 * 
	 * @param domainNameHost host used to determine the local address, may be null or empty
	 * @return the FQDN if possible
	 */
	public static String getHostName(String domainNameHost) {
		if (!StringUtils.isNullOrEmpty(domainNameHost)) {
			String hostname = null;
			DatagramSocket d = null;
			try {
				d = new DatagramSocket();
				// Connecting a UDP socket sends no packet. It only binds the socket to the local
				// address that routes towards that host.
				d.connect(new InetSocketAddress(domainNameHost, 0));
			
				// getHostName does a reverse lookup of that local address and may return the
				// address text if the lookup fails.
				hostname = d.getLocalAddress().getHostName();
				return hostname;
			}
			catch (Throwable t) {
				VMLog.info(LogCategory.LOGGING, "unable to resolve hostname from domainNameHost=" + domainNameHost);
				VMLog.info(LogCategory.LOGGING, t);
			}
		}
		
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			if (localAddress != null) {
				return localAddress.getHostName();
			}
		} catch (UnknownHostException uhe) {
			// fall through to the network interfaces
		}

		try {
			for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
				NetworkInterface iface = ifaces.nextElement();
				for (Enumeration<InetAddress> addrs = iface.getInetAddresses(); addrs.hasMoreElements();) {
					InetAddress addr = addrs.nextElement();
					// Loopback addresses are skipped because they would only name the local
					// loopback host.
					if (!addr.isLoopbackAddress()) {
						String hostname = addr.getHostName();
						if (hostname != null) {
							return hostname;
						}
					}
				}
			}
		} catch (Exception e) {
			VMLog.info(LogCategory.LOGGING, "unable to resolve hostname from a network interface");
			VMLog.info(LogCategory.LOGGING, e);
		}

		VMLog.info(LogCategory.LOGGING, "Hostname could not be determined from DNS and local configuration - falling back to" +
				"environment variables");

		// getHostInfo can throw UnsupportedOperationException here. OSX falls to the final branch
		// and gets null.
		if (getHostInfo() == OSInfo.LINUX || getHostInfo() == OSInfo.AIX || getHostInfo() == OSInfo.SOLARIS) {
			return System.getenv("HOSTNAME");
		}
		else if (getHostInfo() == OSInfo.WINDOWS) {
			return System.getenv("COMPUTERNAME");
		}
		else {
			return null;
		}
	}
	
	/**
	 * This is computed once when the class is initialized, so every failing call returns the same
	 * value.
	 */
	private static final String FAKE_PID = Long.toString(System.currentTimeMillis());
	
	/**
	 * @return the process ID as a string or a fake-pid derived from the system time
	 */
	public static String getProcessID() {
		try {
			return Integer.toString(getPidFromManagementBean());
		}
		catch (Exception e) {
			return FAKE_PID;
		}
	}
	
	private static int getPidFromManagementBean() throws Exception {
	    String jvmName = ManagementFactory.getRuntimeMXBean().getName();
	    // The runtime name usually has the form "pid@host", e.g. "12345@host" gives 12345. A
	    // non-numeric prefix throws NumberFormatException, which getProcessID turns into FAKE_PID.
	    return Integer.parseInt(jvmName.split("@")[0]);
	}
}
