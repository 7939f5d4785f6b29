package valvirel.core.utils;

/**
 * Checks whether a URL belongs to a domain or one of its subdomains.
 */
public final class DomainNameUtils
{
	private static final String HTTP="http://";
	private static final String HTTPS="https://";
	private static final char[] DOMAIN_NAME_TERMINATORS={'?','/',':','#'};

	/**
	 * Returns true if the host part of url equals domain or ends with "." followed by domain
	 * (case-insensitive); an http:// or https:// prefix is skipped.
	 */
	public static boolean isUrlInDomain(String url, String domain)
	{
		// A URL shorter than the domain cannot contain it.
		if(url.length() < domain.length()) return false;

		int urlStartAfterProtocol= 0;
		if(url.regionMatches(true, 0, HTTP, 0, HTTP.length()))
			urlStartAfterProtocol=HTTP.length();
		else if(url.regionMatches(true, 0, HTTPS, 0, HTTPS.length()))
			urlStartAfterProtocol=HTTPS.length();

		int domainStart= domainLastCharacterIndex(url, urlStartAfterProtocol) - domain.length()+1;
		if(domainStart < urlStartAfterProtocol) return false;

		int dotIndex= domainStart - 1;
		// The character before the domain must be '.', so notexample.com does not match
		// example.com; a domain right after the prefix needs no dot.
		if(dotIndex>=urlStartAfterProtocol && url.charAt(dotIndex)!='.') return false;

		return url.regionMatches(true, domainStart, domain, 0, domain.length());
	}

	/**
	 * Computes the index of the last character of the domain name in the URL: the character before
	 * the first '?', '/', ':' or '#' found from domainNameStartIndex, or the last index of the URL if none.
	 */
	private static int domainLastCharacterIndex(String url, int domainNameStartIndex)
	{
		int indexOfTerminator,minValue=url.length()-1;

		for(char terminator : DOMAIN_NAME_TERMINATORS) {
			indexOfTerminator=url.indexOf(terminator, domainNameStartIndex);
			// Keeps the earliest terminator, so ports, paths, queries and fragments are cut off; a
			// terminator at index 0 is ignored.
			if(indexOfTerminator>0 && indexOfTerminator <= minValue)
				minValue=indexOfTerminator - 1;
		}
		return minValue;
	}
}
