package net.cyronor.android.g3watchdogpro.compat;

/**
 * Base64 encoder (standard alphabet) writing into {@link #buffer}, which the caller sizes.
 * Flags: 1 = no padding, 2 = no line breaks, 4 = CRLF line ends.
 */
class Base64Encoder extends Base64Coder {

	private static final byte[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	/** Source bytes per line when lines are broken: 19 groups of 3, i.e. 76 characters. */
	private static final int LINE_GROUPS = 19;

	public final boolean usePadding;
	public final boolean breakLines;
	public final boolean useCarriageReturn;

	Base64Encoder(int flags) {
		usePadding = (flags & 1) == 0;
		breakLines = (flags & 2) == 0;
		useCarriageReturn = (flags & 4) != 0;
	}

	/** Encodes len bytes of input from offset, all of it, into buffer. */
	void process(byte[] input, int offset, int len) {
		int op = 0;
		int groups = 0;
		int end = offset + len;
		for (int p = offset; p < end; p += 3) {
			int n = end - p;
			int v = (input[p] & 0xff) << 16;
			if (n > 1) v |= (input[p + 1] & 0xff) << 8;
			if (n > 2) v |= input[p + 2] & 0xff;
			buffer[op++] = ALPHABET[(v >> 18) & 0x3f];
			buffer[op++] = ALPHABET[(v >> 12) & 0x3f];
			if (n > 1) buffer[op++] = ALPHABET[(v >> 6) & 0x3f];
			else if (usePadding) buffer[op++] = '=';
			if (n > 2) buffer[op++] = ALPHABET[v & 0x3f];
			else if (usePadding) buffer[op++] = '=';
			// A line end after each full line and after the last (partial) one.
			if (breakLines && (++groups == LINE_GROUPS || p + 3 >= end)) {
				if (useCarriageReturn) buffer[op++] = '\r';
				buffer[op++] = '\n';
				groups = 0;
			}
		}
		bufferLength = op;
	}
}
