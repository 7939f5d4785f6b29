/*
 * Converts request messages to JSON bytes and fills response messages from a JSON input stream
 * using the bundled JSON library.
 */
package oceanic.connectivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oceanic.Messages;
import oceanic.jsonsimple.JSONObject;
import oceanic.jsonsimple.JSONValue;
import oceanic.jsonsimple.parser.JSONParser;
import oceanic.jsonsimple.parser.ParseException;
import oceanic.logger.Logger;
import oceanic.portal.messages.RequestMessage;
import oceanic.portal.messages.ResponseMessage;

public abstract class JsonMessagesTranslator {

    public static <Q extends RequestMessage> byte[] mapRequestMessageToJsonAsBytes(Q requestMessage) {
        // getBytes with no argument uses the platform default charset.
        return JSONValue.toJSONString(requestMessage).getBytes();
    }

    public static <S extends ResponseMessage> S mapJsonToResponseMessage(Logger logger, InputStream in, S responseMessage) throws IOException {
        // available() is only an estimate of buffered bytes, not the body length.
        logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() received aproximately [" + in.available() + "] bytes");
        try {
            // The top-level JSON value is assumed to be an object. The whole stream is read before
            // parsing.
            JSONObject json = (JSONObject) new JSONParser().parse(read(in));
            responseMessage.set(json);
        } catch (ParseException exception) {
            // On a parse error only a log entry is written: the response object is returned as
            // passed in, without the parsed data.
            logger.severe(Messages.jsonDecodingFailed(exception.getMessage()));
        }
        logger.debug("JsonMessageTranslator.mapJsonToResponseMessage() = " + responseMessage);
        return responseMessage;
    }
    
    private static String read(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Reads until end of stream, so an unclosed stream blocks here.
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        // Decodes with the platform default charset.
        return result.toString();
    }
}
