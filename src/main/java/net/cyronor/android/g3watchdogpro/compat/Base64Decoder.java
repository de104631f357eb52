package net.cyronor.android.g3watchdogpro.compat;

/**
 * Base64 decoder (standard alphabet) writing into {@link #buffer}, given at construction. Line
 * breaks and white space are skipped; padding is optional.
 */
class Base64Decoder extends Base64Coder {

	Base64Decoder(int flags, byte[] out) {
		buffer = out;
	}

	/**
	 * Decodes len bytes of input from offset, all of it.
	 * @return false on a character outside the alphabet or a lone trailing character
	 */
	boolean process(byte[] input, int offset, int len) {
		int op = 0;
		int value = 0;
		int count = 0;
		boolean padded = false;
		for (int p = offset; p < offset + len; p++) {
			int c = input[p];
			int d;
			if (c >= 'A' && c <= 'Z') d = c - 'A';
			else if (c >= 'a' && c <= 'z') d = c - 'a' + 26;
			else if (c >= '0' && c <= '9') d = c - '0' + 52;
			else if (c == '+') d = 62;
			else if (c == '/') d = 63;
			else if (c == '=') { padded = true; continue; }
			else if (c == '\r' || c == '\n' || c == ' ' || c == '\t') continue;
			else return false;
			if (padded) return false;
			value = (value << 6) | d;
			if (++count == 4) {
				buffer[op++] = (byte) (value >> 16);
				buffer[op++] = (byte) (value >> 8);
				buffer[op++] = (byte) value;
				value = 0;
				count = 0;
			}
		}
		if (count == 1) return false;
		if (count == 2) buffer[op++] = (byte) (value >> 4);
		if (count == 3) {
			buffer[op++] = (byte) (value >> 10);
			buffer[op++] = (byte) (value >> 2);
		}
		bufferLength = op;
		return true;
	}
}
