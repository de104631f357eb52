package net.cyronor.android.g3watchdogpro.compat;

/**
 * Base class for Base64 encoder / decoder
 */
abstract class Base64Coder {

	// The output size
	public int bufferLength;
	/**
	 * bufferLength counts bytes written into buffer. The caller must size buffer beforehand.
	 */
	public byte[] buffer;

}
