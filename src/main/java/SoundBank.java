import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Reads entries from one resource bank at a time through a single forward-only stream, and holds
 * the cosine table, texts and sounds loaded from it.
 */
final class SoundBank {
    private static InputStream stream;
    private static String resourceName;
    private static int bankCount;
    private static int[] dataOffsets;
    private static int firstEntryOffset;
    private static int[] entrySizes;
    private static int totalBytesRead;
    private static byte[] tempBuffer;
    private static Random rand = null;
    private static short[] sineTable;
    private static int sampleCount;
    private static byte[][] textEntries;
    private static int currentSoundIndex = -1;
    private static Sound[] soundEffects = new Sound[7];
    private static byte[][] soundData;

    static {
        String[] mimeTypes = new String[]{"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"};
        int[] lengths = new int[]{28000, 9000, 7000, 1000, 23000, 36906, 47954, 4000, 2000, 1000};
    }

    // Opens a resource bank: an entry count followed by one end offset per entry.
    static boolean open(String name) {
        try

        {
            if (name == resourceName) {
                return true;
            } else {
                if (stream != null) {
                    stream.close();
                }

                resourceName = name;
                stream = resourceName.getClass().getResourceAsStream(name);
                totalBytesRead = 0;
                bankCount = readInt();
                // The header is a 4-byte count plus 4 bytes per offset, so entry data starts here:
                // 3 entries give a 16-byte header.
                firstEntryOffset = 4;
                if (dataOffsets != null) {
                    dataOffsets = null;
                }

                dataOffsets = new int[bankCount + 1];
                if (entrySizes != null) {
                    entrySizes = null;
                }

                entrySizes = new int[bankCount];
                dataOffsets[0] = 0;

                for (int index = 0; index < bankCount; ++index) {
                    dataOffsets[index + 1] = readInt();
                    firstEntryOffset += 4;
                    // One less than the offset gap, because seekEntry consumes each entry's
                    // leading byte before the data.
                    entrySizes[index] = dataOffsets[index + 1] - dataOffsets[index] - 1;
                }

                return true;
            }
        }

        catch (Throwable thrown)

        {
            throw sneakyThrow(thrown);
        }
    }

    // Positions the stream at an entry and skips its leading byte.
    static void seekEntry(int index) throws IOException {
        int target = dataOffsets[index] + firstEntryOffset;
        if (totalBytesRead == target) {
            readByte();
        } else {
            // The stream cannot move backwards, so seeking behind the current position reopens the
            // resource and skips from its start.
            if (totalBytesRead > target) {
                stream = resourceName.getClass().getResourceAsStream(resourceName);
                totalBytesRead = 0;
            } else {
                target -= totalBytesRead;
            }

            skip(target);
            readByte();
        }

    }

    static void skip(int count) throws IOException {
        if (tempBuffer == null) {
            tempBuffer = new byte[256];
        }

        // Position tracking assumes each read returns the full count requested.
        while (count > 256) {
            stream.read(tempBuffer, 0, 256);
            totalBytesRead += 256;

            count -= 256;
        }

        if (count > 0) {
            stream.read(tempBuffer, 0, count);
            totalBytesRead += count;
        }

    }

    static void release() {
        close();
    }

    static void close() {
        try

        {
            if (resourceName != null) {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }

                totalBytesRead = -1;
                resourceName = null;
            }
        }

        catch (Throwable thrown)

        {
            throw sneakyThrow(thrown);
        }
    }

    private static int readByte() throws IOException {
        int value;
        // At end of stream -1 is returned and the position does not advance.
        if ((value = stream.read()) >= 0) {
            ++totalBytesRead;
        }

        return value;
    }

    static int read(byte[] buffer, int offset, int length) throws IOException {
        int read = stream.read(buffer, offset, length);
        totalBytesRead += read;
        return read;
    }

    static byte[] loadEntry(int index) {
        try

        {
            // An out-of-range index gives null; loadImage relies on a valid index.
            if (index >= 0 && index < bankCount) {
                seekEntry(index);
                byte[] data = new byte[entrySizes[index]];
                int read = stream.read(data);
                totalBytesRead += read;
                return data;
            } else {
                return null;
            }
        }

        catch (Throwable thrown)

        {
            throw sneakyThrow(thrown);
        }
    }

    static int readUnsignedByte() throws IOException {
        return readByte() & 255;
    }

    // Little-endian unsigned 16-bit value.
    static int readShort() throws IOException {
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    // Little-endian 32-bit value.
    private static int readInt() throws IOException {
        return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    static Image loadImage(int index) {
        byte[] data;
        return Image.createImage(data = loadEntry(index), 0, data.length);
    }

    // Reads a quarter-wave table of 512 values from entry 0 and seeds the random generator.
    static void loadCosTable(int unused) throws IOException {
        seekEntry(0);
        if (sineTable != null) {
            sineTable = null;
        }

        // Slot 512 is never filled and stays 0, which is the cosine of a quarter turn.
        sineTable = new short[2048];

        for (int index = 0; index < 512; ++index) {
            sineTable[index] = (short) ((readByte() & 255) | (readByte() & 255) << 8);
        }

        // The bank is closed afterwards, so the next open reads its header again.
        close();
        // random needs this seeding first, since rand starts as null.
        rand = new Random(System.currentTimeMillis());
    }

    static int toFixed(int value) {
        // Gives 4 fractional bits: 3 becomes 48.
        return value << 4;
    }

    static int random(int min, int max) {
        if (max == min) {
            return max;
        } else {
            int value;
            // For max greater than min the result lies in [min, max): random(2, 5) gives 2, 3 or
            // 4.
            return min + ((value = rand.nextInt()) < 0 ? -value : value) % (max - min);
        }
    }

    // A full circle is 2048 units; the table holds the first quarter.
    static int cos(int angle) {
        if (angle < 0) {
            // Cosine is even, so negating first keeps the result.
            angle = -angle;
        }

        int index;
        // Angle 1200 falls in the third quarter and returns -sineTable[176].
        return (index = angle & 2047) <= 512 ? sineTable[index] : (index < 1024 ? -sineTable[1024 - index] : (index <= 1536 ? -sineTable[index - 1024] : sineTable[2048 - index]));
    }

    // Loads a single length-prefixed text from entry 0.
    static void loadSingleText(int unused) throws IOException {
        clearTexts();
        sampleCount = 0;
        textEntries = null;
        seekEntry(0);
        if (textEntries != null) {
            textEntries = null;
        }

        textEntries = new byte[1][];

        for (int index = 0; index < 1; ++index) {
            // A one-byte length limits this text to 255 bytes.
            int length = readByte() & 255;
            if (textEntries[0] != null) {
                textEntries[0] = null;
            }

            textEntries[0] = new byte[length];
            read(textEntries[0], 0, length);
        }

    }

    // Loads a text table: a count, count + 1 offsets, then the text bytes.
    static void loadTexts(int index, int unused) throws IOException {
        clearTexts();
        seekEntry(index);
        sampleCount = 0;
        textEntries = null;
        int[] offsets = new int[(sampleCount = readShort()) + 1];
        skip(0 * sampleCount << 1);

        for (int i = 0; i <= sampleCount; ++i) {
            offsets[i] = readShort();
        }

        skip(0 * sampleCount << 1);
        if (textEntries != null) {
            textEntries = null;
        }

        textEntries = new byte[sampleCount][];

        for (int i = 0; i < sampleCount; ++i) {
            // Lengths are gaps between offsets: offsets 0, 5, 12 give texts of 5 and 7 bytes.
            int length = offsets[i + 1] - offsets[i];
            if (textEntries[i] != null) {
                textEntries[i] = null;
            }

            textEntries[i] = new byte[length];
            byte[] data = textEntries[i];
            int read = stream.read(data);
            totalBytesRead += read;
        }

    }

    static void clearTexts() {
        sampleCount = 0;
        textEntries = null;
    }

    static String getText(int index) {
        try {
            // A null table or an out-of-range index is caught and gives null.
            return new String(textEntries[index], "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads entries 0 to 6 of bank "/10"; data and Sound objects already present are kept, and
     * load failures are ignored.
     */
    static void loadSounds(int unused) {
        if (soundData != null) {
            soundData = null;
        }

        soundData = new byte[7][];

        open("/10");

        for (int i = 0; i < 7; ++i) {
            int index = i;
            if (i >= 0) {
                try {
                    if (soundData[index] == null) {
                        soundData[index] = loadEntry(index);
                    }
                } catch (Exception e) {
                }

                if (soundEffects[index] == null) {
                    try {
                        soundEffects[index] = new Sound(soundData[index], 1);
                    } catch (Exception e) {
                    }

                    soundEffects[index].setGain(150);
                }
            }

        }

        close();
    }

    static void playSound(int index) {
        if (index >= 0 && Options.soundEnabled != 0) {
            if (Options.soundEnabled != 0) {
                try {
                    // Replaying the current sound stops it and starts it again from the beginning.
                    if (index == currentSoundIndex && soundEffects != null) {
                        try {
                            soundEffects[index].stop();
                            soundEffects[index].play(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Only one sound plays at a time; the previous one is stopped first.
                        if (currentSoundIndex >= 0) {
                            stopCurrentSound();
                        }
                        soundEffects[index].resume();
                        soundEffects[index].play(1);
                        currentSoundIndex = index;
                    }
                } catch (Exception e) {
                }
            }

            // Recorded even if playback threw, so the next stopCurrentSound targets this index.
            currentSoundIndex = index;

        }
    }

    static void stopSound() {
        stopCurrentSound();
    }

    static void stopCurrentSound() {
        try {
            if (currentSoundIndex >= 0 && soundEffects != null && soundEffects[currentSoundIndex] != null) {
                soundEffects[currentSoundIndex].stop();
                // Reset only after stop succeeds.
                currentSoundIndex = -1;
            }
        } catch (Exception e) {
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so checked exceptions pass through; callers write throw
        // only to satisfy flow analysis.
        throw (T) thrown;
    }
}
