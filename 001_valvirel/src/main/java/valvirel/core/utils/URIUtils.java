package valvirel.core.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class URIUtils {
	public final static char ARMR_WILDCARD_CHARACTER = '*';
	public final static String ARMR_WILDCARD = String.valueOf(ARMR_WILDCARD_CHARACTER);

	/**
	 * Validates whether the string given to the method is a valid context
	 * path.
	 *
	 * @param uriPath
	 *            the string to be checked
	 * @return true if the string is a valid context path, false otherwise
	 */
	public static boolean isValidURIPath(String uriPath) {
		try {
			return isURIOnlyContextPath(new URI(uriPath));
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Accepts only a bare path: "/a/b" passes, while any scheme, authority, query or fragment, as
	 * in "/a?x=1", makes it fail.
	 */
	private static boolean isURIOnlyContextPath(URI uri) {
		return uri != null // the URI isn't null
				&& uri.getRawPath() != null // but contains a path
				&& uri.getScheme() == null // there is nothing else in the URI
				&& uri.getRawAuthority() == null //
				&& uri.getRawFragment() == null //
				&& uri.getRawQuery() == null;
	}

	/**
	 * Valid ARMR wildcard usages are *, a*, *a, *a*. Invalid or disallowed
	 * usages are: *a**, a*b* or abc*def*.
	 */
	public static boolean validateUriPathWildcards(String uriPath) {
		// check we are not using invalid or disallowed usages of wildcard:
		int firstWildcardIndex = uriPath.indexOf(ARMR_WILDCARD);
		// only set when the path starts with an unescaped wildcard
		int lastMarkIndex = -1;

		while (firstWildcardIndex >= 0) {
			// Escaped wildcards are literal and may appear anywhere.
			if (!StringEscapeUtils.isCharEscapedAtIndex(uriPath, firstWildcardIndex)) {
				if (firstWildcardIndex == 0) {
					lastMarkIndex = firstWildcardIndex;
					// a single * or *a
				} else if (firstWildcardIndex == uriPath.length() - 1) {
					// lastMarkIndex is 0 only after a leading wildcard, so this rejects exactly
					// "**": the last index 1 equals 0 + 1.
					if (firstWildcardIndex == lastMarkIndex + 1) {
						// **
						return false;
					}
				} else {
					// a*b*, abc*def...
					return false;
				}
			}

			firstWildcardIndex = uriPath.indexOf(ARMR_WILDCARD, firstWildcardIndex + 1);
		}

		return true;
	}

	public static UriWildcardLocation findWildcardLocation(String uriPath) {
		UriWildcardLocation wildcardLocation = UriWildcardLocation.NONE;

		int firstWildcardIndex = uriPath.indexOf(ARMR_WILDCARD);

		// Unescaped wildcards in the middle are ignored here, so "a*b*" reports SUFFIX; only
		// validateUriPathWildcards rejects such paths.
		while (firstWildcardIndex >= 0) {
			if (!StringEscapeUtils.isCharEscapedAtIndex(uriPath, firstWildcardIndex)) {
				if (firstWildcardIndex == 0) {
					if (uriPath.length() == 1) {
						// a single *
						return UriWildcardLocation.WILDCARD_ONLY;
					} else {
						// *a
						wildcardLocation = UriWildcardLocation.PREFIX;
					}
				} else if (firstWildcardIndex == uriPath.length() - 1) {
					if (wildcardLocation == UriWildcardLocation.PREFIX) {
						// *a*
						return UriWildcardLocation.BOTH;
					} else {
						// ab*cde*
						return UriWildcardLocation.SUFFIX;
					}
				}
			}

			firstWildcardIndex = uriPath.indexOf(ARMR_WILDCARD, firstWildcardIndex + 1);
		}

		return wildcardLocation;
	}

	/**
	 * wildcardLocation must describe uriPath, because one character is cut for each reported end:
	 * "*abc*" with BOTH gives "abc", and WILDCARD_ONLY gives an empty string.
	 */
	public static String extractUriPathWithoutWildcards(String uriPath, UriWildcardLocation wildcardLocation) {
		String pathToMatch = uriPath;

		switch (wildcardLocation) {
		case WILDCARD_ONLY:
			return "";

		case PREFIX:
			pathToMatch = uriPath.substring(1);
			break;

		case SUFFIX:
			pathToMatch = uriPath.substring(0, uriPath.length() - 1);
			break;

		case BOTH:
			pathToMatch = uriPath.substring(1, uriPath.length() - 1);
			break;

		default:
			// no need to change the matched path
			break;
		}

		// unescape any other \* and \\ escaped characters
		pathToMatch = pathToMatch.replace('\\' + ARMR_WILDCARD, ARMR_WILDCARD);
		pathToMatch = pathToMatch.replace("\\\\", "\\");

		return pathToMatch;
	}


}
