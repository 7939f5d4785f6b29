package valvirel.core.security.xml;

/**
 * A part of an XML document that may be read from elsewhere: the external subset of a DTD, or an external entity.
 */
public interface Externable {

    Source getSource();

    /**
     * Where the part is read from: the document itself, or the system identifier (URI) of an external source.
     */
    final class Source {

        static final Source INTERNAL = new Source(null);

        private final String uri;

        Source(String uri) {
            this.uri = uri;
        }

        public boolean isExternal() {
            return uri != null;
        }

        /**
         * @return the system identifier of an external source, null for an internal one
         */
        public String getUri() {
            return uri;
        }
    }
}
