import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Reads entries from one resource pack at a time through a single forward-only stream, and holds
 * the sine table, the current string table, the sounds and their channels, and the fixed-point
 * helpers (4096 = 1.0, 2048 angle units per turn).
 *
 * Pack layout (all numbers little-endian): u32 count n, then n u32 end offsets, then the data.
 * Entry i occupies data bytes [end(i-1), end(i)) with end(-1) = 0: one lead byte, then its
 * payload. seekEntry(i) reads the lead byte and stops at the payload; the lead byte is the type of
 * a sound entry (index into MIME_TYPES, 1 = audio/x-wav) and is ignored for every other entry.
 * - readUnsignedByte: the next byte, 0..255. readShort: the next 2 bytes, unsigned 0..65535.
 *   read(buf, off, len): the next len raw bytes. skip(n): passes n bytes. These read the record
 *   packs ("/1" entries 1 and 2, "/2", "/6", "/8") field by field after a seek.
 * - loadSineTable(i): payload = 512 u16 values, cos(k * 2pi / 2048) * 4096 for k = 0..511 ("/1" 0).
 * - loadTexts(i): payload = u16 count n, n + 1 u16 offsets into the text bytes (the first is 0),
 *   then the UTF-8 text bytes; string k is bytes [offset k, offset k+1) ("/3").
 * - loadImage(i): payload is a PNG file ("/4"). loadEntry(i): payload as it is (sprite data, "/5").
 * - loadSound(i): payload is the sound file, lead byte its type ("/7", entry i = sound id i). Use
 *   WAV: MicroEmulator's MIDI player never reports an end when the host has no synthesizer.
 *
 * Other names of these members in the GameCanvas pieces (map: /work/maps/datareader.tsv):
 * open: openPack openResource openSource openFile. close: closePack closeResource closeSource
 * closeFile reset releaseImages. seekEntry: seek openEntry selectFile. readUnsignedByte: readCount
 * readInt. readShort: readByte readSigned readValue(). read: readBytes. loadEntry: getSpriteData.
 * loadSineTable: loadEntries. loadTexts: loadStrings loadTable readSection. clearTexts:
 * releaseTables releaseGroup. getText: getString labelById. initSounds: initReader. loadSound:
 * loadBank loadClip. unloadSound: unloadBank releasePack. prepareSound: loadLevel playClip.
 * playSound: setState writeRecord. isPlaying: isChannelBusy isMusicOn isReady hasEntry
 * isSoundPlaying. stopSound: stopChannel loadSave releaseLevel releaseBuffers. stopAll: resetKeys.
 * hasSound: hasSave. pauseSound: writeSave. resumeSound: readSave. soundState: saveSlots.
 * toFixed: scaleFor readSetting; toFixed(v, bits): readRange. fromFixed: fixedToInt toPixels.
 * min: limit. scale: readValue(int) getLimit toSeconds. abs: stepValue. random: randomInt
 * randomRange randomBetween. fillGradient: drawPanel drawGradientRect.
 */
final class DataReader implements PlayerListener {
    private static final String[] MIME_TYPES = new String[]{"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"};

    // Channel states in soundState. The game tests "< 6" for a channel that is not playing, and 0
    // for a channel that holds nothing.
    private static final int FREE = 0;
    private static final int READY = 3;
    private static final int PAUSED = 4;
    private static final int DONE = 5;
    private static final int PLAYING = 6;

    private static InputStream stream;
    private static String resourceName;
    private static int[] dataOffsets;
    private static int firstEntryOffset;
    private static int[] entrySizes;
    private static int totalBytesRead;
    private static int entryLead;
    private static byte[] tempBuffer;
    private static Random rand = new Random(System.currentTimeMillis());
    static short[] sineTable;
    private static byte[][] textEntries;
    private static byte[][] soundData;
    private static byte[] soundTypes;

    /** State of each sound channel (only channel 0 is used): FREE, READY, PAUSED, DONE or PLAYING. */
    static final int[] soundState = new int[1];
    private static final Player[] players = new Player[1];
    private static final int[] channelSound = new int[1];
    private static final int[] channelLoops = new int[1];
    private static final int[] volumes = new int[]{100};
    private static final DataReader listener = new DataReader();

    private DataReader() {
    }

    // Opens a resource pack: an entry count followed by one end offset per entry. Opening the pack
    // that is already open does nothing.
    static void open(String name) {
        if (!name.equals(resourceName)) {
            close();
            resourceName = name;
            stream = DataReader.class.getResourceAsStream(name);
            totalBytesRead = 0;
            int count = readInt32();
            // The header is a 4-byte count plus 4 bytes per offset, so 3 entries give a 16-byte
            // header.
            firstEntryOffset = 4 + 4 * count;
            dataOffsets = new int[count + 1];
            entrySizes = new int[count];

            for (int index = 0; index < count; ++index) {
                dataOffsets[index + 1] = readInt32();
                // One less than the offset gap, because seekEntry consumes each entry's lead byte
                // before the data.
                entrySizes[index] = dataOffsets[index + 1] - dataOffsets[index] - 1;
            }
        }
    }

    // Positions the stream at an entry's payload, keeping its lead byte in entryLead.
    static void seekEntry(int index) {
        int target = dataOffsets[index] + firstEntryOffset;
        if (totalBytesRead > target) {
            // The stream cannot move backwards, so seeking behind the current position reopens the
            // resource and skips from its start.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }

            stream = DataReader.class.getResourceAsStream(resourceName);
            totalBytesRead = 0;
        }

        skip(target - totalBytesRead);
        entryLead = readByte();
    }

    static void skip(int count) {
        if (tempBuffer == null) {
            tempBuffer = new byte[256];
        }

        while (count > 0) {
            int length = count < 256 ? count : 256;
            read(tempBuffer, 0, length);
            count -= length;
        }
    }

    static void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        stream = null;
        totalBytesRead = -1;
        resourceName = null;
    }

    private static int readByte() {
        try {
            int value;
            // At end of stream -1 is returned and the position does not advance.
            if ((value = stream.read()) >= 0) {
                ++totalBytesRead;
            }

            return value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Reads length bytes, looping because a resource stream may return fewer per call; stops
    // early only at the end of the pack.
    static void read(byte[] buffer, int offset, int length) {
        try {
            while (length > 0) {
                int count = stream.read(buffer, offset, length);
                if (count < 0) {
                    return;
                }

                totalBytesRead += count;
                offset += count;
                length -= count;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // An out-of-range index gives null; loadImage relies on a valid index.
    static byte[] loadEntry(int index) {
        if (index >= 0 && index < entrySizes.length) {
            seekEntry(index);
            byte[] data = new byte[entrySizes[index]];
            read(data, 0, data.length);
            return data;
        } else {
            return null;
        }
    }

    static int readUnsignedByte() {
        return readByte() & 255;
    }

    // Little-endian unsigned 16-bit value; callers cast it to short where it is signed.
    static int readShort() {
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    // Little-endian 32-bit value.
    private static int readInt32() {
        return readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
    }

    static Image loadImage(int index) {
        byte[] data;
        return Image.createImage(data = loadEntry(index), 0, data.length);
    }

    // Reads a quarter-wave cosine table of 512 values from an entry and unfolds it into the full
    // sine table. The pack stays open: its next entries are read after this.
    static void loadSineTable(int index, int unusedA, int unusedB) {
        seekEntry(index);
        // Slot 512 is never filled and stays 0, which is the cosine of a quarter turn.
        short[] quarter = new short[513];

        for (int i = 0; i < 512; ++i) {
            quarter[i] = (short) readShort();
        }

        sineTable = new short[2048];

        // The game reads the table as cosine (sineTable[a] = cos a, sineTable[512 - a] = sin a);
        // an index of 1200 falls in the third quarter and gives -quarter[176].
        for (int i = 0; i < 2048; ++i) {
            sineTable[i] = (short) (i <= 512 ? quarter[i] : (i < 1024 ? -quarter[1024 - i] : (i <= 1536 ? -quarter[i - 1024] : quarter[2048 - i])));
        }
    }

    static int sin(int angle) {
        return sineTable[512 - angle & 2047];
    }

    static int cos(int angle) {
        return sineTable[angle & 2047];
    }

    // Integer to 4.12 fixed point: 3 becomes 12288.
    static int toFixed(int value) {
        return value << 12;
    }

    // A fixed-point value with the given number of fractional bits, moved to 12 bits: from 8 bits
    // it is value << 4.
    static int toFixed(int value, int bits) {
        return bits < 12 ? value << 12 - bits : value >> bits - 12;
    }

    static int fromFixed(int value) {
        return value >> 12;
    }

    static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // Screen scaling of a size. This build draws at its 176x208 base size, so a value comes back as
    // it is: the menu arrow bounds (getLimit), and also the whole seconds the time formatter passes
    // as toSeconds and the start coin count 0 (readValue).
    static int scale(int value) {
        return value;
    }

    static int random(int min, int max) {
        if (max == min) {
            return max;
        } else {
            // For max greater than min the result lies in [min, max): random(2, 5) gives 2, 3 or
            // 4.
            return min + (rand.nextInt() >>> 1) % (max - min);
        }
    }

    // Loads a string table: a count, count + 1 offsets, then the text bytes. It replaces the
    // table loaded before.
    static void loadTexts(int index) {
        seekEntry(index);
        int count = readShort();
        int[] offsets = new int[count + 1];

        for (int i = 0; i <= count; ++i) {
            offsets[i] = readShort();
        }

        textEntries = new byte[count][];

        for (int i = 0; i < count; ++i) {
            // Lengths are gaps between offsets: offsets 0, 5, 12 give texts of 5 and 7 bytes.
            textEntries[i] = new byte[offsets[i + 1] - offsets[i]];
            read(textEntries[i], 0, textEntries[i].length);
        }
    }

    // Frees the string table; only one is held, so the table id is not needed.
    static void clearTexts(int unused) {
        textEntries = null;
    }

    static String getText(int index) {
        try {
            // A null table or an out-of-range index is caught and gives null; a negative id (the
            // callers' "no text", as the calendar's showMessage(-1)) gives an empty text.
            return index < 0 ? "" : new String(textEntries[index], "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // The UTF-8 bytes of a string, for callers that decode and wrap them themselves.
    static byte[] getStringBytes(int index) {
        return textEntries[index];
    }

    // Fills the rectangle row by row, blending topColor at the top into bottomColor at the bottom.
    static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
        for (int row = 0; row < height; ++row) {
            int color = 0;

            for (int shift = 0; shift < 24; shift += 8) {
                int from = topColor >> shift & 255;
                color |= from + ((bottomColor >> shift & 255) - from) * row / height << shift;
            }

            g.setColor(color);
            g.drawLine(x, y + row, x + width - 1, y + row);
        }
    }

    // Makes room for count sounds and sets every channel's volume.
    static void initSounds(int count, int volume) {
        soundData = new byte[count][];
        soundTypes = new byte[count];

        for (int channel = 0; channel < volumes.length; ++channel) {
            volumes[channel] = volume;
        }
    }

    // Keeps the data of sound entry id of the open pack, and its type from the lead byte.
    static void loadSound(int id) {
        soundData[id] = loadEntry(id);
        soundTypes[id] = (byte) entryLead;
    }

    static void unloadSound(int id) {
        soundData[id] = null;
    }

    /**
     * Stops the channel and readies sound id on it. With sound off (GameFlags.soundEnabled or a
     * channel volume of 0), no data, or no audio on the host, the channel stays free.
     */
    static void prepareSound(int id, int channel) {
        stopSound(channel);
        channelSound[channel] = id;
        try {
            if (GameFlags.soundEnabled && volumes[channel] > 0 && soundData[id] != null) {
                Player player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), MIME_TYPES[soundTypes[id]]);
                try {
                    player.addPlayerListener(listener);
                    player.prefetch();
                } catch (Throwable e) {
                    player.close();
                    throw e;
                }
                players[channel] = player;
                soundState[channel] = READY;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Plays sound id on the channel, loops times (0 = until stopped), reusing the player that
     * prepareSound readied for the same id; anything else on the channel is stopped first, so
     * replaying the current sound starts it again. Returns true: playback starts at once, or is
     * skipped when it cannot play here, so a caller never has to wait for it.
     */
    static boolean playSound(int id, int channel, int loops) {
        if (soundState[channel] != READY || channelSound[channel] != id) {
            prepareSound(id, channel);
        }

        channelLoops[channel] = loops;
        Player player = players[channel];
        if (player != null) {
            try {
                if (loops != 1) {
                    player.setLoopCount(loops == 0 ? -1 : loops);
                }

                soundState[channel] = PLAYING;
                player.start();
            } catch (Throwable e) {
                stopSound(channel);
            }
        }

        return true;
    }

    // Called on the player's thread: a sound played a fixed number of times has ended.
    public void playerUpdate(Player player, String event, Object data) {
        for (int channel = 0; channel < players.length; ++channel) {
            if (player == players[channel] && soundState[channel] == PLAYING && channelLoops[channel] != 0 && PlayerListener.END_OF_MEDIA.equals(event)) {
                soundState[channel] = DONE;
            }
        }
    }

    static boolean isPlaying(int channel) {
        return soundState[channel] >= PLAYING;
    }

    // True while the channel holds a sound in any state.
    static boolean hasSound(int channel) {
        return soundState[channel] != FREE;
    }

    // Per-frame pump: frees the players of sounds that have ended.
    static void updateSound() {
        for (int channel = 0; channel < soundState.length; ++channel) {
            if (soundState[channel] == DONE) {
                stopSound(channel);
            }
        }
    }

    // Stops and frees the channel's player; the channel becomes free.
    static void stopSound(int channel) {
        Player player = players[channel];
        players[channel] = null;
        soundState[channel] = FREE;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
        }
    }

    static void stopAll() {
        for (int channel = 0; channel < soundState.length; ++channel) {
            stopSound(channel);
        }
    }

    // Stops a playing channel but remembers its sound, for resumeSound (the game is hidden).
    static void pauseSound(int channel) {
        if (soundState[channel] == PLAYING) {
            stopSound(channel);
            soundState[channel] = PAUSED;
        }
    }

    // Plays a paused channel's sound again from its start, with the same loop count.
    static void resumeSound(int channel) {
        if (soundState[channel] == PAUSED) {
            playSound(channelSound[channel], channel, channelLoops[channel]);
        }
    }

    // MicroEmulator's players have no volume control, so level 0 silences the channel and any
    // other level plays at full volume.
    static void setVolume(int channel, int level) {
        volumes[channel] = level;
        if (level == 0) {
            stopSound(channel);
        }
    }

    // Before the application ends: stops every channel and closes the pack.
    static void shutdown() {
        stopAll();
        close();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so checked exceptions pass through; callers write throw
        // only to satisfy flow analysis.
        throw (T) thrown;
    }
}
