package valvirel.core.utils;

/**
 * The file extensions of static resources (styles, scripts, images, fonts, media and documents).
 */
public final class MimeTypes {
    public static final String[] MIME_TYPES = {
            ".css", ".js", ".map", ".json", ".xml", ".txt",
            ".png", ".gif", ".jpg", ".jpeg", ".bmp", ".ico", ".svg", ".webp", ".tif", ".tiff",
            ".woff", ".woff2", ".ttf", ".otf", ".eot",
            ".mp3", ".mp4", ".wav", ".ogg", ".webm", ".avi", ".mov",
            ".pdf", ".zip", ".gz",
    };

    private MimeTypes() {
    }
}
