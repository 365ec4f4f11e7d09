import java.io.DataInputStream;
import java.io.InputStream;

final class ChunkedResourceReader {

    private static String basePrefix;
    private static String currentFileName;
    private static int[] chunkOffsets;
    private static int currentChunk;
    private static int entryCount;
    private static int[] entryPositions;
    private static int[] entrySizes;
    private static InputStream stream;
    private static int streamPos;

    /**
     * The chunk is reset to -1 so the first read always opens a file.
     */
    static void init(String name, int[] offsets) {
        basePrefix = name;
        chunkOffsets = offsets;
        currentChunk = -1;
    }

    static void release() {
        entryPositions = null;
        entrySizes = null;
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
        System.gc();
        currentChunk = -1;
    }

    /**
     * Returns null on any exception, including an index outside every chunk range; the next read
     * then opens the chunk file again.
     */
    static byte[] readEntry(int index) {
        try {
            int chunk = -1;
            // Finds the chunk whose range holds index; offsets must be ascending, e.g. {0,10,25}
            // puts index 12 in chunk 1 as its third entry.
            for (int k = 0; k < chunkOffsets.length - 1; k++) {
                if (index >= chunkOffsets[k] && index < chunkOffsets[k + 1]) {
                    chunk = k;
                    break;
                }
            }

            // A chunk change rebuilds the size table and reopens the file; the stream is left just
            // past the size table, which is where streamPos points.
            if (currentChunk != chunk) {
                currentChunk = chunk;
                entryCount = chunkOffsets[chunk + 1] - chunkOffsets[chunk];
                entryPositions = new int[entryCount];
                entrySizes = new int[entryCount];
                currentFileName = new StringBuffer().append(basePrefix).append(currentChunk).toString();
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                stream = StreamOpener.open(currentFileName);

                // The chunk file starts with a table of 4-byte entry sizes; entry data follows it.
                streamPos = 4 * entryCount;
                entryPositions[0] = streamPos;

                for (int k = 0; k < entryCount; k++) {
                    entrySizes[k] = PackedIntReader.readInt(stream);
                }
                for (int k = 1; k < entryCount; k++) {
                    entryPositions[k] = entryPositions[k - 1] + entrySizes[k - 1];
                }
            }

            index -= chunkOffsets[currentChunk];

            // Moving forward is a skip; moving back needs a reopen, so reading entries in
            // ascending order is cheapest.
            if (entryPositions[index] > streamPos) {
                PackedIntReader.skipFully(stream, entryPositions[index] - streamPos);
            } else if (entryPositions[index] < streamPos) {
                // Cannot seek backwards: reopen the file and skip from the start.
                stream.close();
                stream = StreamOpener.open(currentFileName);
                PackedIntReader.skipFully(stream, entryPositions[index]);
            }

            byte[] data;
            int size;
            data = new byte[size = entrySizes[index]];
            new DataInputStream(stream).readFully(data, 0, size);
            // Records where the stream now sits so the next read in order needs no skip.
            streamPos = entryPositions[index] + size;
            return data;
        } catch (Exception e) {
            currentChunk = -1;
            return null;
        }
    }
}
