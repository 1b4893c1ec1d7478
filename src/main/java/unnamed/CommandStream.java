package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The page stream. Bytes are read plain, or deciphered in 8-byte XTEA blocks: the whole stream
 * after prepare() (a mode-0 doorkeeper answer), or one section from command 11 (begin, start) to
 * command 41 (rewind, reset). Every byte read counts in PageCommandReader.bytesRead. Like the
 * phone's own streams, its reads throw IOException (EOFException at the end) undeclared.
 */
final class CommandStream {
    private final InputStream in;
    private final XteaCipher cipher = new XteaCipher(false);
    private final byte[] block = new byte[8];
    private int blockPos = 8;
    private boolean enciphered = false;
    int restartCount = 0;

    CommandStream(InputStream in) {
        this.in = in;
    }

    /** The whole stream is enciphered. */
    final void prepare() {
        enciphered = true;
        blockPos = 8;
    }

    final void begin() {
        blockPos = 8;
    }

    final void start() {
        enciphered = true;
        restartCount++;
    }

    /** Drops what is left of the current block. */
    final void rewind() {
        blockPos = 8;
    }

    final void reset() {
        enciphered = false;
        blockPos = 8;
    }

    private int rawByte() {
        try {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        } catch (IOException e) {
            throw CommandStream.<RuntimeException>rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final byte readByte() {
        PageCommandReader.bytesRead++;
        if (!enciphered) {
            return (byte) rawByte();
        }
        if (blockPos == 8) {
            for (int i = 0; i < 8; i++) {
                block[i] = (byte) rawByte();
            }
            cipher.transform(block, 0, 8, block, 0);
            blockPos = 0;
        }
        return block[blockPos++];
    }

    final void readFully(byte[] data) {
        readFully(data, 0, data.length);
    }

    final void readFully(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = readByte();
        }
    }

    final void skip(int n) {
        while (n-- > 0) {
            readByte();
        }
    }

    final void close() throws IOException {
        in.close();
    }
}
