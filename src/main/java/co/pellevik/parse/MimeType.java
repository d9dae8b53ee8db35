/*
 * Lists the content types the client sends; each holds the exact header text that toString
 * returns.
 */
package co.pellevik.parse;

/**
 * Content types sent to the Parse REST api. toString gives the type as it goes into a header.
 */
public enum MimeType {
	APPLICATION_JSON("application/json"), APPLICATION_OCTET_STREAM("application/octet-stream"), IMAGE_PNG("image/png"),
	IMAGE_JPEG("image/jpeg"), VIDEO_3GPP("video/3gpp");

	private final String text;

	private MimeType(final String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
