/*
 * Listens on a loopback port and relays each accepted local connection to one fixed destination
 * host and port, over a plain socket or TLS. The caller must call createServerSocket successfully
 * before run, because run loops forever through acceptAgentRequest, which accepts on that server
 * socket. Each accepted pair gets two daemon threads that copy bytes, one in each direction. The
 * agent-to-destination thread first buffers the request up to the end of its HTTP headers and
 * swaps the local Host header for the destination's, then copies raw bytes. When either direction
 * ends, that thread closes both sockets.
 */
package oceanic.relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import oceanic.Messages;
import oceanic.configuration.Configuration;
import oceanic.connectivity.SSLUtils;
import oceanic.connectivity.http.CustomTrustSslSocketFactory;
import oceanic.logger.Logger;

/**
 * couple of sockets to destination.
 */
final class RelayChannel implements Runnable {

	private static final boolean DEBUG = Relay.DEBUG;
	/**
	 * Each transfer thread allocates its own buffer of this size, so every relayed connection
	 * holds two of them.
	 */
	private static final int BUFFER_SIZE = 4*1024;
	final static Charset UTF_8 = Charset.forName("UTF-8");
	private final static Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	private final String relayToHost;
	private final int    relayToPort;
	private final int listenPort;
	private final boolean isSecure;
	private final String trustStore;
	private final String trustStorePassword;
	private final boolean sslCertificateValidation;
	/**
	 * Set on the first TLS connection and reused for every later one.
	 */
	private SocketFactory cachedSSLSocketFactory;
	/**
	 * Null until createServerSocket succeeds; acceptAgentRequest dereferences it without a check.
	 */
	private ServerSocket serverSocket;

	RelayChannel(final String destinationHost, final int destinationPort,
			final int listenPort, final boolean isSecure,
			final String trustStore, final String trustStorePassword,
			final boolean sslCertificateValidation) {

		this.relayToHost = destinationHost;
		this.relayToPort = destinationPort;
		this.listenPort = listenPort;
		this.isSecure = isSecure;
		this.trustStore = trustStore;
		this.trustStorePassword = trustStorePassword;
		this.sslCertificateValidation = sslCertificateValidation;
	}

	/**
	 * Must not throw.
	 */
	@Override public void run() {

		// A failed accept sleeps one second inside acceptAgentRequest, so a broken listener
		// retries at that rate instead of spinning.
		while ( true ) {

			acceptAgentRequest();
		}
	}

	private Socket connectToDestination() throws Exception {

		if (this.isSecure) {

			final SSLSocket sslSocket = (SSLSocket) this.getCachedSSLSocketFactory().
					createSocket(this.relayToHost, this.relayToPort);
			// Host name checking is added only when validation is on; whether the certificate
			// chain is checked depends on the factory picked in selectSSLSocketFactory.
			if (this.sslCertificateValidation) {
				final SSLParameters sslParameters = sslSocket.getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParameters);
			}
			return sslSocket;
		}
		debug("Connecting to " + this.relayToHost + ":" +
				this.relayToPort + " using plain socket.");

		return new Socket(this.relayToHost, this.relayToPort);
	}

	private SocketFactory getCachedSSLSocketFactory()
			throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException {

		if (this.cachedSSLSocketFactory == null) {

			this.cachedSSLSocketFactory = this.selectSSLSocketFactory();
		}

		return this.cachedSSLSocketFactory;
	}

	private SocketFactory selectSSLSocketFactory()
			throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException {

		// Order of choice: a configured trust store wins even when validation is off, then the
		// default factory when validating, and otherwise a factory that trusts every certificate.
		if (this.useOceanicTrustStore()) {

			debug("Connecting to " + this.relayToHost + ":" +
					this.relayToPort + " using secure socket with custom trust " +
					"store.");

			return CustomTrustSslSocketFactory.create(
					Logger.NOOP, this.trustStore, this.trustStorePassword);
		}

		if (this.sslCertificateValidation) {

			debug("Connecting to " + this.relayToHost + ":" +
					this.relayToPort + " using secure socket.");

			return SSLSocketFactory.getDefault();
		}

		debug("Connecting to " + this.relayToHost + ":" +
				this.relayToPort + " using secure socket " +
				"without certificate validation.");

		try {

			return SSLUtils.makeTrustAllSSLSocketFactory();

		} catch (final KeyManagementException error) {

			// The error is printed and rethrown, so connectToDestination fails and
			// acceptAgentRequest closes the agent socket it already accepted.
			System.err.println(Messages.
					errorPreparingSslSocketFactory(error.getMessage()));
			throw error;
		}
		catch (final NoSuchAlgorithmException error) {

			System.err.println(Messages.
					errorPreparingSslSocketFactory(error.getMessage()));
			throw error;
		}
	}

	private boolean useOceanicTrustStore() {

		return this.trustStore != null;
	}

	boolean createServerSocket() {

		try {
			this.serverSocket = new ServerSocket(
					this.listenPort, 50, InetAddress
							.getByAddress(new byte[] { 127, 0, 0, 1 }));
			return true;

		}
		catch (final Throwable failed) {

			failed.printStackTrace(Configuration.getSystemErr());
			return false;
		}
	}

	boolean testConnectivity() {

		// Stays false if connecting throws.
		boolean result = false;

		try {

			final Socket testSocket = this.connectToDestination();

			// The socket constructors connect before returning, so this checks only that the TCP
			// connect worked; an SSLSocket does its handshake later, on first I/O.
			result = testSocket.isConnected();

			testSocket.close();

		} catch (final Exception exception) {

			exception.printStackTrace();
		}

		debug("Connectivity test to " + this.relayToHost + ":" +
				this.relayToPort + (result ? " passed." : " failed"));
		return result;
	}

	// Accept agent request and start a transfer daemon thread for this common source->destination channel.
	void acceptAgentRequest() {

		SocketInfo agentSocketInfo = null;
		SocketInfo destinationSocketInfo  = null;

		try {

			// Blocks until a local client connects.
			final Socket agentSocket = this.serverSocket.accept();
			agentSocketInfo = new SocketInfo(agentSocket);

			final Socket destinationSocket = this.connectToDestination();

			if ( DEBUG ) {

				debug("Binding to " + this.relayToHost + ":" +
						this.relayToPort + " was successful.");
				debug("    agent side connected: " +
						agentSocket.isConnected());
				debug("    destination side connected: " +
						destinationSocket.isConnected());
				debug("    connected to port: " + destinationSocket.getPort() + " Next, is data transfer.");
			}

			destinationSocketInfo = new SocketInfo(destinationSocket);

			// Both threads share the same two SocketInfo objects. They are daemons so they do not
			// keep the JVM running.
			final Thread agentToDestination = new Thread(new SocketTransferWithHttpHeaderRewrite(
					agentSocketInfo, destinationSocketInfo,
					this.originalHttpHeaderDestinationHost(),
					this.updatedHttpHeaderDestinationHost()));
			agentToDestination.setDaemon(true);
			agentToDestination.start();

			final Thread destinationToAgent = new Thread(new SocketTransfer(
					destinationSocketInfo, agentSocketInfo));
			destinationToAgent.setDaemon(true);
			destinationToAgent.start();
		}
		catch (final Throwable failed) {

			debug(failed);

			// Sockets are closed here only on failure; after a successful start the transfer
			// threads own them and close them.
			if (agentSocketInfo != null) { agentSocketInfo.close(); }
			if (destinationSocketInfo != null) { destinationSocketInfo.close(); }

			try {

				// The pause limits how fast failures repeat; an interrupt is ignored.
				Thread.sleep(1000);

			} catch (final InterruptedException eaten) {

			}
		}
	}

	/**
	 * For example, destination api.test and port 443 give "Host: api.test:443".
	 */
	private String updatedHttpHeaderDestinationHost() {

		return "Host: " + this.relayToHost + ":" + this.relayToPort;
	}

	/**
	 * This is the header a local client sends when it addresses the relay by localhost, for
	 * example "Host: localhost:8080" when listening on 8080.
	 */
	private String originalHttpHeaderDestinationHost() {

		return "Host: localhost:" + this.listenPort;
	}

	private static void debug(final String message) {

		if (DEBUG) {
			Configuration.getSystemOut().println(message);
			Configuration.getSystemOut().flush();
		}
	}

	private static void debug(final Throwable error) {

		if (DEBUG) {
			error.printStackTrace(Configuration.getSystemErr());
			Configuration.getSystemErr().flush();
		}
	}

	final static class SocketInfo {

		private final Socket socket;
		private final InputStream input;
		private final OutputStream output;

		SocketInfo(final Socket s)
			throws IOException
		{
			this.socket = s;
			this.input = s.getInputStream();
			this.output = s.getOutputStream();
		}

		/**
		 * Both transfer threads call this on the same pair, so it is synchronized; each step
		 * swallows its own error, so closing twice does no harm.
		 */
		synchronized void close() {

			try { this.input.close(); } catch (final Throwable eaten) {}
			try { this.output.close(); } catch (final Throwable eaten) {}
			try { this.socket.close();  } catch (final Throwable eaten) {}
		}
	}

	private static class SocketTransfer implements Runnable {

		/**
		 * Shared by all transfers: the first 8 "Socket closed" errors print a full trace and later
		 * ones print one line.
		 */
		private static volatile int onlySeveralTimesPrintSocketException = 8;

		private static synchronized boolean shouldPrintDebugForSocketException() {

			return onlySeveralTimesPrintSocketException-- > 0;
		}

		protected final SocketInfo fromSocket;
		protected final byte[] buffer;

		protected final SocketInfo toSocket;

		protected SocketTransfer(final SocketInfo from, final SocketInfo to) {

			this.fromSocket = from;
			this.toSocket = to;
			this.buffer = new byte[BUFFER_SIZE];
		}

		@Override public void run() {

			try {

				this.transfer();

			} catch (final SocketException socketException) {

				if (DEBUG) {

					// This message usually means the opposite thread has already closed both
					// sockets after its own direction ended.
					if ("Socket closed".equals(socketException.getMessage())) {

						if (shouldPrintDebugForSocketException()) {

							debug("The below stacktrace is for debug only.");
							socketException.printStackTrace(Configuration.getSystemOut());

						} else {

							debug("Socket closed");
						}

					} else {

						debug(socketException);
					}
				}
			}
			catch (final Throwable failed) {

				debug(failed);
			}
			finally {

				this.fromSocket.close();
				this.toSocket.close();
			}
		}

		protected void transfer()
			throws IOException
		{
			while ( true ) {

				// read blocks until data arrives; -1 marks end of stream and ends the copy.
				final int len = this.fromSocket.input.read(this.buffer);

				if (len < 0) { break; }

				this.toSocket.output.write(this.buffer, 0, len);
			}
		}
	}

	final static class SocketTransferWithHttpHeaderRewrite extends SocketTransfer {

		private final static String END_OF_HTTP_HEADERS = "\r\n\r\n";
		private final String headerToBeReplaced;
		private final String updatedHttpHeader;
		/**
		 * Set to null once the headers are forwarded, which also marks the header phase as done.
		 */
		private StringBuilder httpHeadersBuffer = new StringBuilder();

		SocketTransferWithHttpHeaderRewrite(final SocketInfo from,
				final SocketInfo to, final String headerToReplace,
				final String replacingHeader) {

			super(from, to);
			this.headerToBeReplaced = headerToReplace;
			this.updatedHttpHeader = replacingHeader;
		}

		@Override protected void transfer() throws IOException {

			while (!this.httpHeaderUpdateCompleted()) {

				final int len = this.fromSocket.input.read(this.buffer);
				// If the stream ends before a blank line appears, whatever was buffered is
				// forwarded unchanged.
				if (len < 0) {

					// dump flush httpHeadersBuffer to output or throw exception???
					this.flushHttpHeaders();
					return;
				}

				this.attemptHttpHeaderUpdate(this.buffer, len);
			}
			super.transfer();
		}

		private void flushHttpHeaders() throws IOException {

			if (this.httpHeadersBuffer == null) { return; }

			// ISO-8859-1 maps each byte to one char and back, so the round trip keeps every byte,
			// including body bytes that came in the same chunk.
			this.toSocket.output.write(this.httpHeadersBuffer.toString().getBytes(ISO_8859_1));
			this.httpHeadersBuffer = null;
		}

		boolean httpHeaderUpdateCompleted() {

			return this.httpHeadersBuffer == null;
		}

		private void appendToHttpHeaderBuffer(final byte[] buffer,
				final int len) {

			this.httpHeadersBuffer.append(new String(buffer, 0, len, ISO_8859_1));
		}

		void attemptHttpHeaderUpdate(final byte[] buffer, final int len) throws IOException {

			this.appendToHttpHeaderBuffer(buffer, len);
			final int indexOfEndHttpHeaders = this.httpHeadersBuffer.indexOf(END_OF_HTTP_HEADERS);
			// Headers are not complete yet, so the next chunk is appended before checking again.
			if (indexOfEndHttpHeaders < 0) { return; } // retrieve one more chunk
			// Only the first exact, case-sensitive match is used, and only inside the header
			// block. For "GET / HTTP/1.1\r\nHost: localhost:8080\r\n\r\n" the index is 16; index 0
			// is excluded because the request line comes first.
			final int index = this.httpHeadersBuffer.indexOf(this.headerToBeReplaced);
			if (index > 0 && index < indexOfEndHttpHeaders) {

				this.httpHeadersBuffer.replace(index, index+this.headerToBeReplaced.length(), this.updatedHttpHeader);
			}

			// Sends the whole buffer, rewritten or not, and sets it to null; transfer then streams
			// everything after it through the base copy loop.
			this.flushHttpHeaders(); // the http headers are complete - let's finish the work.
		}
	}
}
