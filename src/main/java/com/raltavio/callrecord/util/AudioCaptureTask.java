/*
 * Pause-capable call recorder for older devices, built on AudioRecord and a RandomAccessFile.
 * startRecording opens or extends the WAV file and spawns the capture thread. stopRecording clears
 * the capturing flag and joins that thread, which rewrites the header with the final length before
 * closing the file. Calls must alternate: start(false), stop(false) to pause, start(true) to
 * resume, and finally stop(true), which finishes the record through AudioRecorder.finishRecord.
 */
package com.raltavio.callrecord.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.raltavio.callrecord.listener.CallStateCallback;
import com.raltavio.callrecord.listener.OverlayCloseListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records one call below API 24, where MediaRecorder cannot pause: AudioRecord captures 16-bit
 * mono PCM at 8000 Hz, the rate of a phone call, on its own thread into a WAV file at path,
 * whatever format the settings name. The audio source, "calltime" and "recordtime" are read as in
 * AudioRecorder. A pause ends the capture thread, and starting again appends to the same file.
 */
public class AudioCaptureTask {
    private static final int SAMPLE_RATE = 8000;
    /**
     * Length of the RIFF, fmt and data chunk headers that come before the PCM samples.
     */
    private static final int HEADER_SIZE = 44;

    private final String path;
    private final Context context;
    private final String phoneNo;
    private final String recordingType;
    private final CallStateCallback callback;
    private final OverlayCloseListener overlayListener;
    /**
     * Set on the first start that opens the file and kept across pauses, so resuming adds no
     * second row.
     */
    private String recordId;
    private Thread captureThread;
    /**
     * volatile so the capture thread sees the false written by stopRecording without other
     * synchronisation.
     */
    private volatile boolean capturing;
    /** PCM bytes in the file so far; written by the capture thread, read after it has ended. */
    private long dataBytes;

    public AudioCaptureTask(String path, Context context, String phoneNo, String recordingType,
                            CallStateCallback callback, OverlayCloseListener overlayListener) {
        this.path = path;
        this.context = context;
        this.phoneNo = phoneNo;
        this.recordingType = recordingType;
        this.callback = callback;
        this.overlayListener = overlayListener;
    }

    /**
     * Starts capturing. With append the audio goes after what the file already holds (the part
     * before a pause); otherwise the file starts over. The record's row is added on the first
     * start.
     */
    public void startRecording(boolean append) {
        AppPreferences settings = AppPreferences.getInstance(context);
        // Byte limit for the call time at 2 bytes per sample. "5 min" is 300000 ms; times 16000
        // bytes/s, divided by 1000, that gives 4,800,000 bytes.
        final long maxBytes = AudioRecorder.toMillis(settings.getCallTime()) * SAMPLE_RATE * 2 / 1000;
        final RandomAccessFile file;
        try {
            // Mode "rw" creates the file when it is missing.
            file = new RandomAccessFile(path, "rw");
            // A file no longer than its header holds no audio, so it is started over even when
            // appending.
            if (append && file.length() > HEADER_SIZE) {
                dataBytes = file.length() - HEADER_SIZE;
                file.seek(file.length());
            } else {
                dataBytes = 0;
                // Truncating first and writing a zero-length header keeps the file a valid WAV
                // until the thread updates the sizes.
                file.setLength(0);
                writeHeader(file, 0);
            }
        } catch (IOException e) {
            Log.e("AudioCaptureTask", "cannot open " + path + ": " + e.getMessage());
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(AudioRecorder.getAudioSource(settings.getAudioSource()),
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final byte[] buffer = new byte[bufferSize];
        audioRecord.startRecording();
        capturing = true;
        captureThread = new Thread() {
            @Override
            public void run() {
                try {
                    // A time of 0 (NONE) sets no limit; otherwise capture ends at "calltime".
                    while (capturing && (maxBytes == 0 || dataBytes < maxBytes)) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            // The last read is trimmed so the data never runs past maxBytes. For
                            // example, when the file is 200 bytes short of the limit and 640 bytes
                            // are read, only 200 are written.
                            int length = maxBytes == 0 ? read : (int) Math.min(read, maxBytes - dataBytes);
                            file.write(buffer, 0, length);
                            dataBytes += length;
                        }
                    }
                    // The header is rewritten after every stretch. A paused file is therefore
                    // already a playable WAV, and append can recover the length from the file
                    // size.
                    writeHeader(file, dataBytes);
                } catch (IOException e) {
                    Log.e("AudioCaptureTask", "write failed: " + e.getMessage());
                } finally {
                    audioRecord.stop();
                    audioRecord.release();
                    try {
                        file.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        captureThread.start();
        if (recordId == null) {
            recordId = AudioRecorder.createRecord(context, path, phoneNo);
        }
    }

    /**
     * Ends the capture thread. With finish the recording is over and its record is finished;
     * without it the recording is paused.
     */
    public void stopRecording(boolean finish) {
        if (captureThread != null) {
            capturing = false;
            try {
                // Joining before dataBytes is read makes the thread's last write and header
                // visible. It also keeps a resume from reopening the file while the old thread
                // still writes.
                captureThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            captureThread = null;
        }
        // A recording that never started has no row to finish.
        if (finish && recordId != null) {
            // The duration comes from the byte count at 16000 bytes per second, so 4,800,000 bytes
            // give 300000 ms.
            AudioRecorder.finishRecord(context, recordId, path, recordingType, dataBytes * 1000 / (SAMPLE_RATE * 2),
                    callback, overlayListener);
        }
    }

    /** The 44-byte header of a PCM WAV file holding dataBytes bytes of audio. */
    private static void writeHeader(RandomAccessFile file, long dataBytes) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the 36 header bytes after its own size field plus the data.
        header.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + dataBytes)).put("WAVE".getBytes("US-ASCII"));
        // The fmt chunk is 16 bytes: PCM format 1, one channel, 8000 Hz, 16000 bytes/s, block
        // align 2 and 16 bits per sample.
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt((int) dataBytes);
        file.seek(0);
        file.write(header.array());
    }
}
