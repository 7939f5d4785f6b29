package valvirel.core.lexer.html.consumer;

import java.util.List;

/**
 * Holds the consumers that the tag lexer hands the parts of each tag to, in order.
 */
public interface HtmlTagConsumersStore {

    List<HtmlTagConsumer> getHtmlTagConsumers();
}
