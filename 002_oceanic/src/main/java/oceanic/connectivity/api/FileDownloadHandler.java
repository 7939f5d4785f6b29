package oceanic.connectivity.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.localfs.FileOperations;
import oceanic.logger.Logger;

/**
 * Handles the streaming of server media to a local file.
 * If the servers sends HTTP response code 200 the contents is fed into the local file destination.
 * Upon any failure, IOException is thrown.
 */
public final class FileDownloadHandler implements HttpResponseHandler<Void> {

	/**
	 * Limit passed to transferContent: 64 * 1024 * 1024 = 67,108,864 bytes.
	 */
	private final static int MAX_DOWNLOAD_SIZE = 64 * 1024 * 1024;

	private final File destination;

	public FileDownloadHandler(File destination) {
		this.destination = destination;
	}

	@Override
	public Void parseResponse(Logger logger, HttpResponse response) throws IOException {
		// The status is checked before the body is touched, so the destination is never written
		// for a non-200 reply.
		if(response.getResponseCode() != 200) {
			throw ApiExceptions.badStatusCode(response);
		}
		InputStream inputStream = response.getInputStream();
		try {
			int transferedBytes = FileOperations.transferContent(inputStream, this.destination, MAX_DOWNLOAD_SIZE);
			logger.debug("Downloaded [" + transferedBytes + "] bytes to [" + this.destination.getAbsolutePath() + "]");
		}
		finally {
			inputStream.close();
		}
		return null;
	}
}
