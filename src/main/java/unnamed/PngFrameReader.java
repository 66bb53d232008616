/*
 * Turns a compact stream of indexed-colour frames into PNG files in memory and decodes each one
 * with MIDP Image.createImage. loadImages reads a shared palette, then for each frame a bit depth,
 * transparency bytes, width, height and compressed pixel data. writeChunk wraps each part as a PNG
 * chunk with length, type and CRC, appending to pngBuffer at writePos. The CRC table is built once
 * and kept until clearBuffers; pngBuffer is rebuilt for each frame and dropped when loading ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngFrameReader {
    private int[] crcTable;
    private byte[] pngBuffer;
    private int writePos;

    public void clearBuffers() {
        this.pngBuffer = null;
        this.crcTable = null;
    }

    /**
     * Table-driven CRC-32: the register starts at all ones, each byte selects a crcTable entry
     * through the low 8 bits, and the result is inverted at the end, giving the value PNG stores
     * after each chunk.
     */
    private int crc32(byte[] data, int offset, int length) {
        int result = -1;
        while (true) {
            int remaining = length;
            length--;
            if (remaining <= 0) {
                break;
            }
            int entry = data[offset++];
            int index = (result ^ entry) & 255;
            result = this.crcTable[index] ^ (result >>> 8);
        }
        return result ^ -1;
    }

    /**
     * The length goes first but is not covered by the CRC; start marks the type field, so the CRC
     * spans the 4 type bytes plus the payload bytes. IEND passes null and 0, which gives only
     * length, type and CRC.
     */
    private void writeChunk(int type, byte[] payload, int length) {
        writeInt(this.pngBuffer, this.writePos, length);
        this.writePos += 4;
        int start = this.writePos;
        writeInt(this.pngBuffer, this.writePos, type);
        this.writePos += 4;
        if (payload != null) {
            System.arraycopy(payload, 0, this.pngBuffer, this.writePos, length);
            this.writePos += length;
        }
        int crc = crc32(this.pngBuffer, start, length + 4);
        writeInt(this.pngBuffer, this.writePos, crc);
        this.writePos += 4;
    }

    /**
     * Writes big-endian, as PNG needs: 0x01020304 becomes bytes 01, 02, 03 and 04 from offset
     * through offset+3.
     */
    private void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset + 3] = (byte) (value & 255);
        int v = value >>> 8;
        buffer[offset + 2] = (byte) (v & 255);
        v >>>= 8;
        buffer[offset + 1] = (byte) (v & 255);
        buffer[offset] = (byte) (v >>> 8);
    }

    public Image[] loadImages(InputStream stream, byte[] overridePalette) {
        DataInputStream in = null;
        Image[] images = null;
        try {
            // Lazy-init CRC table

            if (this.crcTable == null) {
                this.crcTable = new int[256];

                // Builds the standard CRC-32 table from the reversed polynomial 0xEDB88320, with
                // eight shift steps per byte value.
                for (int i = 0; i < 256; i++) {
                    int c = i;

                    for (int k = 0; k < 8; k++) {
                        if ((c & 1) == 1) {
                            c = 0xEDB88320 ^ (c >>> 1);
                        } else {
                            c >>>= 1;
                        }
                    }

                    crcTable[i] = c;
                }
            }

            in = new DataInputStream(stream);

            // Read global PLTE palette

            short paletteBytes = in.readShort();
            byte[] paletteData = new byte[paletteBytes];

            for (int i = 0; i < paletteBytes; i++) {
                paletteData[i] = in.readByte();
            }

            // Override PLTE if provided externally

            if (overridePalette != null) {
                // An override replaces the stream's palette, which has still been read so the
                // stream stays aligned on the frame count.
                paletteBytes = (short) overridePalette.length;
                paletteData = overridePalette;
            }

            // Read frame count

            int frameCount = in.readByte() & 0xFF;
            images = new Image[frameCount];

            for (int f = 0; f < frameCount; f++) {
                // Per-frame metadata

                int bitDepth = in.readByte();
                byte[] transparency = new byte[in.readByte() & 0xFF];

                for (int i = 0; i < transparency.length; i++) {
                    transparency[i] = in.readByte();
                }

                int width = in.readShort() & 0xFFFF;
                int height = in.readShort() & 0xFFFF;
                int dataLength = in.readShort() & 0xFFFF;

                // Compute PNG buffer size
                // PNG overhead: 8 (signature) + 25 (IHDR) + 12 (IEND)
                // Each chunk = 12 bytes header/CRC + data length

                int bufferSize = 45 + (12 + paletteBytes);

                if (transparency.length > 0) {
                    bufferSize += (12 + transparency.length);
                }

                this.pngBuffer = new byte[bufferSize + (12 + dataLength)];
                writePos = 0;

                // PNG signature

                writeInt(this.pngBuffer, this.writePos, -1991225785);
                writePos += 4;
                writeInt(this.pngBuffer, this.writePos, 218765834);
                writePos += 4;

                // IHDR chunk

                byte[] ihdr = new byte[13];
                writeInt(ihdr, 0, width);
                writeInt(ihdr, 4, height);
                // Bytes 10 to 12 (compression, filter and interlace) stay zero from array
                // creation.
                ihdr[8] = (byte) bitDepth;
                ihdr[9] = 3; // Indexed color type
                writeChunk(1229472850, ihdr, ihdr.length); // IHDR

                // PLTE and tRNS chunks

                writeChunk(1347179589, paletteData, Math.min(paletteData.length, (2 << bitDepth) * 3)); // PLTE

                if (transparency.length > 0) {
                    writeChunk(1951551059, transparency, transparency.length); // tRNS
                }

                // IDAT chunk

                byte[] imageData = new byte[dataLength];

                for (int i = 0; i < dataLength; i++) {
                    imageData[i] = in.readByte();
                }

                writeChunk(1229209940, imageData, imageData.length); // IDAT

                // IEND chunk

                writeChunk(1229278788, null, 0); // IEND

                images[f] = Image.createImage(this.pngBuffer, 0, this.pngBuffer.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
            this.pngBuffer = null;
        }
        return images;
    }
}
