package valvirel.core.apip.spring.boot.model;

/**
 * A condition of a route on the media type a request consumes or produces.
 */
public abstract class MediaTypePredicate {

	private final String mediaType;

	private MediaTypePredicate(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getMediaType() {
		return mediaType;
	}

	/** The media type is the given one. */
	public static final class Matches extends MediaTypePredicate {
		public Matches(String mediaType) {
			super(mediaType);
		}
	}

	/** The media type is any but the given one. */
	public static final class NotMatches extends MediaTypePredicate {
		public NotMatches(String mediaType) {
			super(mediaType);
		}
	}

}
