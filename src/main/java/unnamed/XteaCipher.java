package unnamed;

import multime.MultiME;

public final class XteaCipher {
	
	private int key0;
	private int key1;
	private int key2;
	private int key3;
	private boolean encrypt;

	static {
		MultiME.classLoaded("ak");
	}

	
	public XteaCipher(boolean encrypt) {
		this.encrypt = encrypt;
		key0 = 0x01020304;
		key1 = 0x05060708;
		key2 = 0x01020304;
		key3 = 0x05060708;
	}


	/**
	 * Applies XTEA on every complete 8 byte block of a message
	 * @param in message to be processed
	 * @param inOffset starting offset of the message
	 * @param length length of the message to be processed
	 * @param out output buffer where the result is written
	 * @param outOffset starting offset of the result
	 * @return the length that was passed in
	 */
	public final int transform(byte[] in, int inOffset, int length, byte[] out, int outOffset) {
		int totalLength = length;

		while (length >= 8) {
			// read little endian
			int v0 = readInt(in, inOffset);
			int v1 = readInt(in, inOffset + 4);

			int delta, sum;
			if (encrypt) {
				delta = 0x9E3779B9;
				sum = 0;

				for (int i = 0; i < 32; i++) {
					sum += delta;
					v0 += ((v1 << 4) + key0) ^ (v1 + sum) ^ ((v1 >>> 5)
							+ key1);
					v1 += ((v0 << 4) + key2) ^ (v0 + sum) ^ ((v0 >>> 5)
							+ key3);
				}
			} else {
				delta = 0x9E3779B9;
				sum = delta << 5;

				for (int i = 0; i < 32; i++) {
					v1 -= ((v0 << 4) + key2) ^ (v0 + sum) ^ ((v0 >>> 5)
							+ key3);
					v0 -= ((v1 << 4) + key0) ^ (v1 + sum) ^ ((v1 >>> 5)
							+ key1);
					sum -= delta;
				}
			}

			// write little endian
			writeInt(v0, out, outOffset);
			writeInt(v1, out, outOffset + 4);

			length -= 8;
			inOffset += 8;
			outOffset += 8;
		}

		return totalLength;
	}


	// read int from byte array
	private static int readInt(byte[] data, int i) {
		return (data[i++] & 255) | ((data[i++] & 255) << 8)
				| ((data[i++] & 255) << 16) | ((data[i] & 255) << 24);
	}

	// write int to buffer
	private static void writeInt(int x, byte[] buf, final int offs) {
		int i = offs;
		buf[i++] = (byte) x;
		buf[i++] = (byte) (x >>> 8);
		buf[i++] = (byte) (x >>> 16);
		buf[i] = (byte) (x >> 24);
	}
	

	public static void staticClinitSuperClone() { MultiME.classLoaded("ak"); }
	public static void staticSuperCleaningRoutine() {}

}
