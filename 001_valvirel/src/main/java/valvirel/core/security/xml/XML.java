package valvirel.core.security.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML document as the XML parser protection sees it: its DTD, with the entities it declares, and how many
 * entity references its body holds. Only the prolog is parsed; elements are not.
 */
public final class XML {

    private static final Pattern NAME = Pattern.compile("[^\\s\\[>\"'%]+");
    private static final Pattern BODY_REFERENCE = Pattern.compile("&([^\\s&#;<>\"']+);");

    private final String text;
    private final DTD dtd;
    private final long bodyReferenceCount;

    private XML(String text, DTD dtd, long bodyReferenceCount) {
        this.text = text;
        this.dtd = dtd;
        this.bodyReferenceCount = bodyReferenceCount;
    }

    public static XML parse(String text) {
        Scanner scanner = new Scanner(text);
        DTD dtd = null;
        int doctype = text.indexOf("<!DOCTYPE");
        if (doctype >= 0) {
            scanner.position = doctype + "<!DOCTYPE".length();
            dtd = scanner.doctype();
        }
        return new XML(text, dtd, countBodyReferences(text.substring(scanner.position)));
    }

    private static long countBodyReferences(String body) {
        long count = 0;
        Matcher reference = BODY_REFERENCE.matcher(body);
        while (reference.find()) {
            String name = reference.group(1);
            if (!(name.equals("amp") || name.equals("lt") || name.equals("gt") || name.equals("quot") || name.equals("apos"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return the document type declaration, null if the document has none
     */
    public DTD getDtd() {
        return dtd;
    }

    /**
     * @return the external subset of the DTD and the external entities, in the order declared
     */
    public List<Externable> getExternables() {
        List<Externable> externables = new ArrayList<>();
        if (dtd != null) {
            if (dtd.getSource().isExternal()) {
                externables.add(dtd);
            }
            for (Entity entity : dtd.getEntities()) {
                if (entity.getSource().isExternal()) {
                    externables.add(entity);
                }
            }
        }
        return externables;
    }

    /**
     * @return how many references to entities other than the five predefined ones the body holds
     */
    public long getBodyReferenceCount() {
        return bodyReferenceCount;
    }

    @Override
    public String toString() {
        return text;
    }

    /** Reads the document type declaration from just after {@code <!DOCTYPE}. */
    private static final class Scanner {
        private final String text;
        private int position;

        Scanner(String text) {
            this.text = text;
        }

        DTD doctype() {
            name();
            DTD dtd = new DTD(externalId());
            skipSpaces();
            if (at("[")) {
                position++;
                internalSubset(dtd);
            }
            skipPast('>');
            return dtd;
        }

        private void internalSubset(DTD dtd) {
            while (position < text.length()) {
                skipSpaces();
                if (at("]")) {
                    position++;
                    return;
                } else if (at("<!--")) {
                    int end = text.indexOf("-->", position);
                    position = end < 0 ? text.length() : end + 3;
                } else if (at("<!ENTITY")) {
                    position += "<!ENTITY".length();
                    dtd.declare(entity());
                    skipPast('>');
                } else if (at("%")) {
                    int end = text.indexOf(';', position);
                    position = end < 0 ? text.length() : end + 1;
                } else {
                    skipPast('>');
                }
            }
        }

        private Entity entity() {
            skipSpaces();
            boolean parameter = at("%");
            if (parameter) {
                position++;
            }
            String name = name();
            skipSpaces();
            if (at("\"") || at("'")) {
                return new Entity(name, parameter, literal(), Externable.Source.INTERNAL);
            }
            return new Entity(name, parameter, "", externalId());
        }

        /** SYSTEM "uri" | PUBLIC "id" "uri" | nothing */
        private Externable.Source externalId() {
            skipSpaces();
            if (at("SYSTEM")) {
                position += "SYSTEM".length();
            } else if (at("PUBLIC")) {
                position += "PUBLIC".length();
                literal();
            } else {
                return Externable.Source.INTERNAL;
            }
            return new Externable.Source(literal());
        }

        private String name() {
            skipSpaces();
            Matcher name = NAME.matcher(text).region(position, text.length());
            if (!name.lookingAt()) {
                return "";
            }
            position = name.end();
            return name.group();
        }

        private String literal() {
            skipSpaces();
            if (!(at("\"") || at("'"))) {
                return "";
            }
            char quote = text.charAt(position);
            int end = text.indexOf(quote, position + 1);
            if (end < 0) {
                end = text.length();
            }
            String literal = text.substring(position + 1, end);
            position = Math.min(end + 1, text.length());
            return literal;
        }

        /** Moves past the next '>' outside quotes. */
        private void skipPast(char end) {
            while (position < text.length()) {
                char c = text.charAt(position);
                if (c == '"' || c == '\'') {
                    literal();
                } else {
                    position++;
                    if (c == end) {
                        return;
                    }
                }
            }
        }

        private void skipSpaces() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        private boolean at(String token) {
            return text.startsWith(token, position);
        }
    }
}
