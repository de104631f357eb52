package net.cyronor.android.g3watchdogpro.compat;

import java.io.UnsupportedEncodingException;

/**
 * Static Base64 helpers built on Base64Decoder and Base64Encoder, using a unit size of 3.
 */
public class Base64 {
	/**
	 * Decodes Base64 data.
	 * 
	 * @param base64EncodedData
	 *            source string
	 * @return the decoded data
	 */
	public static byte[] decodeBase64(final String base64EncodedData) {
		final byte[] bytes = base64EncodedData.getBytes();
		final int length = bytes.length;
		// Every 4 input bytes decode to at most 3. For example, 8 characters give a 6-byte buffer.
		final Base64Decoder decoder = new Base64Decoder(3, new byte[length * 3 / 4]); // upper limit
		if (!decoder.process(bytes, 0, length)) {
			throw new IllegalArgumentException("bad base-64");
		}
		// Maybe we got exactly as much as we need
		byte[] resultBytes;
		// When the buffer is exactly filled, the decoder's own array is returned without a copy.
		if (decoder.bufferLength == decoder.buffer.length) {
			resultBytes = decoder.buffer;
		}
		else {
			resultBytes = new byte[decoder.bufferLength];
			System.arraycopy(decoder.buffer, 0, resultBytes, 0, decoder.bufferLength);
		}
		return resultBytes;
	}

	/**
	 * Encodes a byte array into Base64 notation.
	 * 
	 * @param source
	 *            The data to convert
	 */
	public static String encodeBase64(final byte[] source) {
		try {
			final int length = source.length;
			final Base64Encoder encoder = new Base64Encoder(3);
			// For example, with 10 source bytes, len43 is 12. The output is 16 with padding, or 14
			// without it.
			final int len43 = length / 3 * 4;
			final int outputLength;
			if (encoder.usePadding) {
				outputLength = len43 + ((length % 3 > 0) ? 4 : 0); // Account for padding
			}
			else {
				switch (length % 3) {
				case 1:
					outputLength = len43 + 2;
					break;
				case 2:
					outputLength = len43 + 3;
					break;
				default:
					outputLength = len43;
					break;
				}
			}
			// Compute final length considering breaking into lines (57 source bytes per line)
			int encContentLength = outputLength;
			if (encoder.breakLines && length > 0) {
				// One line terminator (1 or 2 bytes) is counted per started 57-byte line. For
				// example, 58 bytes give 2 lines.
				int lines = ((length - 1) / 57) + 1;
				encContentLength += lines * (encoder.useCarriageReturn ? 2 : 1);
			}
			// Out buffer size
			encoder.buffer = new byte[encContentLength];
			encoder.process(source, 0, length);
			assert encoder.bufferLength == encContentLength;
			// US-ASCII is a charset every Java platform must support, so the catch below is not
			// expected to run.
			return new String(encoder.buffer, "US-ASCII");
		} catch (UnsupportedEncodingException uee) {
			throw new AssertionError(uee);
		}
	}

	/** Prevents instantiation */
	private Base64() {
	}
}
