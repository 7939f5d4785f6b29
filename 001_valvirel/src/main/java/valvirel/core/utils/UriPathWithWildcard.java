/*
 * Pairs a path string with a wildcard location and tests candidate paths against it; both are
 * fixed at construction, so the hash is computed once and equality compares the same two fields.
 */
package valvirel.core.utils;

class UriPathWithWildcard {
	private final String uriPath;
	private final UriWildcardLocation wildcardLocation;
	private final int hashCode;
	
	UriPathWithWildcard(String uriPath,  UriWildcardLocation wildcardLocation) {
		if (uriPath == null) throw new java.lang.NullPointerException("uriPath should never be null");
		if (wildcardLocation == null) throw new NullPointerException("wildcardLocation should never be null");
		this.uriPath = uriPath;
		this.wildcardLocation = wildcardLocation;
		// Both fields are final, so caching the hash here keeps it consistent with equals.
		this.hashCode = ObjectsUtils.hash(uriPath, wildcardLocation);
	}
	
	public String getUriPath() {
		return uriPath;
	}
	
	public UriWildcardLocation getWildcardLocation() {
		return this.wildcardLocation;
	}
	
	boolean match(final String path) {
		// A null or empty path never matches, not even for WILDCARD_ONLY.
		if (StringUtils.isNullOrEmpty(path)) return false;
		// With uriPath "/admin": PREFIX matches "/x/admin", SUFFIX matches "/admin/x", BOTH
		// matches "/a/admin/b", and any other location needs the exact string.
		switch (wildcardLocation) {
		case WILDCARD_ONLY:
			return true;
		case PREFIX:
			return path.endsWith(uriPath);
		case SUFFIX:
			return path.startsWith(uriPath);
		case BOTH:
			return path.contains(uriPath);
		default:
			return path.equals(uriPath);
		}
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (! (obj instanceof UriPathWithWildcard)) return false;
		UriPathWithWildcard o = (UriPathWithWildcard) obj;
		return ObjectsUtils.equals(wildcardLocation, o.wildcardLocation) &&
			   ObjectsUtils.equals(uriPath, o.uriPath);
	}
}
