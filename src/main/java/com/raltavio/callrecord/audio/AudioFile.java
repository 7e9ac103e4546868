/*
 * create reads the first 12 bytes and resets the stream to the start, then hands it to one format
 * reader. Each reader records frame start offsets through add, ending with the offset where the
 * last whole frame ends. writeFile copies the bytes between two of those offsets, adding an AMR
 * magic or WAV header first. sampleRate and samplesPerFrame let a caller turn frame numbers into
 * time.
 */
package com.raltavio.callrecord.audio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A recording read as a run of frames, so that a span of them can be written back out. Reads the
 * formats the recorder writes, told apart by content rather than extension: ADTS AAC, AMR-NB and
 * PCM WAV. Anything else is refused with an AudioFileException.
 */
public class AudioFile {

    private static final int ADTS = 0, AMR = 1, WAV = 2;
    /**
     * Indexed by the 4-bit sample-rate field of the ADTS header. Indexes 13 to 15 have no entry
     * here and are refused.
     */
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /** Speech bytes after the TOC byte for each AMR-NB frame type; types 9 to 15 carry none. */
    private static final int[] AMR_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] AMR_MAGIC = {'#', '!', 'A', 'M', 'R', '\n'};
    /** A WAV "frame" is this many samples per channel; the last one may be shorter. */
    private static final int WAV_FRAME_SAMPLES = 1024;

    private final File file;
    /**
     * Filled by the format readers; channels and bitsPerSample are set only for WAV.
     */
    private int format, sampleRate, samplesPerFrame, channels, bitsPerSample;
    /** File offset where each frame starts, followed by the end of the last frame. */
    private long[] offsets = new long[1024];
    /**
     * The number of offsets in use. There are count - 1 whole frames, since the last entry is an
     * end offset.
     */
    private int count;

    private AudioFile(File file) {
        this.file = file;
    }

    /** Scans the frames of the file at path. Only the frame offsets are kept in memory. */
    public static AudioFile create(String path) throws IOException, AudioFileException {
        AudioFile audio = new AudioFile(new File(path));
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(audio.file)));
        try {
            // Twelve bytes are needed for the RIFF and WAVE checks below.
            if (audio.file.length() < 12) {
                throw new AudioFileException("Too short for a recording: " + path);
            }
            byte[] head = new byte[12];
            // mark and reset put the stream back at byte 0, where every reader expects to start.
            in.mark(head.length);
            in.readFully(head);
            in.reset();
            if (startsWith(head, "RIFF") && startsWith(Arrays.copyOfRange(head, 8, 12), "WAVE")) {
                audio.readWav(in);
            } else if (startsWith(head, "#!AMR\n")) {
                audio.readAmr(in);
            } else if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xF6) == 0xF0) {
                audio.readAdts(in);
            } else {
                throw new AudioFileException("Unknown audio format: " + path);
            }
        } finally {
            in.close();
        }
        // A count of 1 holds only the start offset, with no complete frame after it.
        if (audio.count < 2) {
            throw new AudioFileException("No audio frames in " + path);
        }
        return audio;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * Writes numFrames frames from startFrame on, clipped to the frames there are, as a file of
     * the same format. out may be the file read: the span goes to a temporary file beside it that
     * then replaces out. Returns false, leaving out as it was, when the span holds no frames or
     * the temporary file cannot replace out.
     */
    public boolean writeFile(File out, int startFrame, int numFrames) throws IOException {
        int first = Math.max(0, startFrame);
        // With count 11 (10 frames), start 3 and 4 frames give first 3, last 7: frames 3 to 6.
        // Start 8 and 100 frames give last 10: frames 8 and 9. The long cast keeps a large
        // numFrames from overflowing.
        int last = (int) Math.min(count - 1, (long) startFrame + numFrames);
        if (first >= last) {
            return false;
        }
        long length = offsets[last] - offsets[first];
        // The temporary file sits in the same directory as out, so the rename stays within one
        // directory.
        File tmp = new File(out.getPath() + ".tmp");
        InputStream src = new FileInputStream(file);
        try {
            OutputStream dst = new BufferedOutputStream(new FileOutputStream(tmp));
            try {
                if (format == AMR) {
                    dst.write(AMR_MAGIC);
                } else if (format == WAV) {
                    writeWavHeader(dst, length);
                }
                // Moves the source to the first frame. ADTS frames carry their own headers, so
                // nothing is written before them.
                skipFully(src, offsets[first]);
                copy(src, dst, length);
                if (format == WAV && (length & 1) != 0) {
                    dst.write(0); // RIFF chunks are padded to an even size
                }
            } finally {
                dst.close();
            }
        } catch (IOException e) {
            // On a read or write error only the temporary file is removed, and out is left as it
            // was.
            tmp.delete();
            throw e;
        } finally {
            src.close();
        }
        // Whether out ends up replaced depends on renameTo's result. If the rename fails, the
        // temporary file is deleted.
        if (!tmp.renameTo(out)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    /** ADTS: a 7 or 9 byte header per frame gives its sample rate and its length. */
    private void readAdts(DataInputStream in) throws IOException, AudioFileException {
        format = ADTS;
        byte[] frame = new byte[8192];
        long pos = 0;
        // Offset 0: the first ADTS frame starts at the very start of the file.
        add(pos);
        try {
            while (true) {
                in.readFully(frame, 0, 7);
                if ((frame[0] & 0xFF) != 0xFF || (frame[1] & 0xF6) != 0xF0) {
                    break; // sync lost: the rest is not audio
                }
                // The 13-bit frame length, header included. For example, bytes 3 to 5 of 0x01,
                // 0x20, 0x40 give 2048 + 256 + 2 = 2306.
                int length = ((frame[3] & 0x03) << 11) | ((frame[4] & 0xFF) << 3) | ((frame[5] & 0xFF) >> 5);
                // A length shorter than the fixed header cannot be a frame, and pos would not move
                // past it.
                if (length < 7) {
                    break;
                }
                // count is 1 only before the first frame is added, so the rate and frame size come
                // from the first frame alone.
                if (count == 1) {
                    int rateIndex = (frame[2] >> 2) & 0x0F;
                    if (rateIndex >= ADTS_RATES.length) {
                        throw new AudioFileException("Bad AAC sample rate index " + rateIndex);
                    }
                    sampleRate = ADTS_RATES[rateIndex];
                    // The low two bits hold the number of raw blocks minus one, with 1024 samples
                    // per block; 0 gives 1024.
                    samplesPerFrame = 1024 * ((frame[6] & 0x03) + 1);
                }
                // The 8192-byte buffer holds the largest 13-bit length, 8191.
                in.readFully(frame, 7, length - 7);
                pos += length;
                add(pos);
            }
        } catch (EOFException e) {
            // A last frame cut short by the end of the file is dropped.
        }
    }

    /** AMR-NB: the "#!AMR\n" magic, then frames whose size follows from the TOC byte's type. */
    private void readAmr(DataInputStream in) throws IOException {
        format = AMR;
        sampleRate = 8000;
        samplesPerFrame = 160;
        skipFully(in, AMR_MAGIC.length);
        long pos = AMR_MAGIC.length;
        add(pos);
        byte[] frame = new byte[32];
        try {
            while (true) {
                // Bits 3 to 6 of the TOC byte give the frame type. For example, 0x3C gives type 7,
                // so 1 + 31 = 32 bytes, which fits the buffer exactly.
                int size = 1 + AMR_SIZES[(in.readUnsignedByte() >> 3) & 0x0F];
                in.readFully(frame, 0, size - 1);
                pos += size;
                add(pos);
            }
        } catch (EOFException e) {
            // A last frame cut short by the end of the file is dropped.
        }
    }

    /** WAV: PCM from the "fmt " chunk, cut into blocks of WAV_FRAME_SAMPLES samples of "data". */
    private void readWav(DataInputStream in) throws IOException, AudioFileException {
        format = WAV;
        samplesPerFrame = WAV_FRAME_SAMPLES;
        skipFully(in, 12);
        long pos = 12;
        try {
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                // WAV fields are little-endian: reverseBytes turns the big-endian readInt around,
                // and the mask keeps the size unsigned.
                long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
                pos += 8;
                if (startsWith(id, "fmt ") && size >= 16) {
                    int pcm = Short.reverseBytes(in.readShort());
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    // Skips the 4-byte byte rate and the 2-byte block align, which are worked out
                    // again from the other fields when writing.
                    skipFully(in, 6);
                    bitsPerSample = Short.reverseBytes(in.readShort());
                    if (pcm != 1 || channels < 1 || sampleRate < 1 || bitsPerSample < 8 || bitsPerSample % 8 != 0) {
                        throw new AudioFileException("Not a PCM WAV file: " + file);
                    }
                    // Skips any fmt bytes past the first 16, plus the pad byte of an odd-sized
                    // chunk. pos is moved past the whole chunk below.
                    skipFully(in, size - 16 + (size & 1));
                } else if (startsWith(id, "data")) {
                    if (channels == 0) {
                        throw new AudioFileException("WAV data before its format: " + file);
                    }
                    // A recording that was never closed may give 0 or a too large size.
                    long remaining = file.length() - pos;
                    if (size == 0 || size > remaining) {
                        size = remaining;
                    }
                    int blockAlign = channels * bitsPerSample / 8;
                    // The data is cut down to whole sample blocks. With 16-bit stereo, blockAlign
                    // is 4 and a frame is 4096 bytes. A size of 10000 gives offsets pos, pos+4096
                    // and pos+8192, then the end pos+10000, so the last frame is shorter.
                    long end = pos + size / blockAlign * blockAlign;
                    for (long frame = pos; frame < end; frame += (long) blockAlign * WAV_FRAME_SAMPLES) {
                        add(frame);
                    }
                    add(end);
                    return;
                } else {
                    // Any other chunk is skipped along with its pad byte.
                    skipFully(in, size + (size & 1));
                }
                pos += size + (size & 1);
            }
        } catch (EOFException e) {
            // Reaching the end of the file before a data chunk appears means there is no audio to
            // cut.
            throw new AudioFileException("No WAV data chunk in " + file);
        }
    }

    /** A plain 44 byte PCM header for length bytes of samples. */
    private void writeWavHeader(OutputStream out, long length) throws IOException {
        int blockAlign = channels * bitsPerSample / 8;
        out.write(new byte[] {'R', 'I', 'F', 'F'});
        // The RIFF size counts everything after this field: "WAVE" (4), the fmt chunk (24), the
        // data header (8), then the data and any pad byte.
        writeLE(out, 36 + length + (length & 1), 4);
        out.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0});
        writeLE(out, channels, 2);
        writeLE(out, sampleRate, 4);
        // Byte rate: 8000 Hz mono 16-bit gives 8000 * 2 = 16000.
        writeLE(out, (long) sampleRate * blockAlign, 4);
        writeLE(out, blockAlign, 2);
        writeLE(out, bitsPerSample, 2);
        out.write(new byte[] {'d', 'a', 't', 'a'});
        writeLE(out, length, 4);
    }

    private void add(long offset) {
        if (count == offsets.length) {
            // Doubling keeps the cost of adding offsets low: 1024, 2048, 4096 and so on.
            offsets = Arrays.copyOf(offsets, count * 2);
        }
        offsets[count++] = offset;
    }

    private static boolean startsWith(byte[] bytes, String text) {
        for (int i = 0; i < text.length(); i++) {
            // A byte is compared with a char, so only ASCII text can match; a byte of 0x80 or
            // above is negative and never does.
            if (bytes[i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 before the end is reached. Reading one byte tells a stalled skip
            // apart from the end of the stream.
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[65536];
        while (length > 0) {
            // Never asks for more than the buffer holds, so the cast to int is always in range.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    private static void writeLE(OutputStream out, long value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            // Little-endian: the low byte goes first, as WAV fields require.
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    /** The file is not one of the formats read here, or holds no audio. */
    public static class AudioFileException extends Exception {
        public AudioFileException(String message) {
            super(message);
        }
    }
}
