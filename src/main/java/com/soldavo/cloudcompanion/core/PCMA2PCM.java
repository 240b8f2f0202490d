package com.soldavo.cloudcompanion.core;

/**
 * G.711 companding of 16-bit linear samples.
 */
public class PCMA2PCM {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * mu-law of a 16-bit sample: sign, 3-bit segment and 4-bit mantissa, all bits inverted.
	 * Example: 0 gives 0xff, 32767 gives 0x80.
	 */
	public static int linear2ulaw(int pcm) {
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0)
			pcm = -pcm;
		if (pcm > CLIP)
			pcm = CLIP;
		pcm += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (pcm >> (exponent + 3)) & 0x0f;
		return ~(sign | (exponent << 4) | mantissa) & 0xff;
	}
}
