/*
 * Checks how the recorders apply the "calltime" limit, the "recordtime" cut and the audio-source
 * setting, for ForgroundCallRecordingService and for AudioCaptureTask. With "calltime" at 2
 * minutes and "recordtime" at 1 minute, each test supplies 120 seconds of audio. That audio is
 * either written by the test as a WAV file or captured from a test-supplied ShadowAudioRecord
 * source. The limit ends the recording, and the test reads back only the part the cut kept,
 * counted in whole frames of 1024 samples. The shared callback records whether the recording ended
 * with the call going idle.
 */
package com.raltavio.callrecord.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.raltavio.callrecord.database.CallRecordDatabase;
import com.raltavio.callrecord.listener.CallStateCallback;
import com.raltavio.callrecord.model.CallRecord;
import com.raltavio.callrecord.service.ForgroundCallRecordingService;
import com.raltavio.callrecord.storage.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The general settings the recorders follow: audio source, "calltime" and "recordtime". */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    private Context context;
    /**
     * Stays 0 until the callback runs; it is then 1 if told the call went idle while recording,
     * and -1 otherwise.
     */
    private final int[] results = new int[1];
    private final CallStateCallback callback = (state, recording) -> results[0] = recording && state == TelephonyManager.CALL_STATE_IDLE ? 1 : -1;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppPreferences settings = AppPreferences.getInstance(context);
        settings.setCallTime("2 min");
        settings.setRecordTime("1 min");
        // As the receiver does before it starts the service.
        new ForgroundCallRecordingService().setCallback(callback);
    }

    /** A 3-minute call: 2 minutes are recorded, of which the last minute is kept. */
    @Test
    public void callTimeEndsTheRecordingAndRecordTimeKeepsItsLastPart() throws Exception {
        Intent start = new Intent(context, ForgroundCallRecordingService.class).setAction("ACTION_START_FOREGROUND_SERVICE")
                .putExtra("phoneNo", "+919876543210").putExtra("recordingType", "1");
        ServiceController<ForgroundCallRecordingService> service =
                Robolectric.buildService(ForgroundCallRecordingService.class, start).create().startCommand(0, 1);
        // The service saves the row when it starts, so the file path is known before any audio
        // exists.
        String path = new CallRecordDatabase(context).getAllRecords().get(0).getFilePath();
        // What MediaRecorder would have written by the "calltime" limit: 120 s of 8-bit mono at
        // 100 Hz, each sample holding its second.
        byte[] samples = new byte[120 * 100];
        // Sample i holds i / 100, its second, so sample 6144 holds 61.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i / 100);
        writeWav(path, 100, 1, samples);
        // MediaPlayer reports this path as 60000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Three minutes of main-looper time pass the 2-minute "calltime" limit, which ends the
        // recording and runs the cut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        service.destroy();

        // Frames of 1024 samples: 60 s to 120 s are frames 6 to 12 (61.44 s to the end).
        byte[] kept = readWavData(path, 100);
        // 60 s is sample 6000, inside frame 5 (samples 5120 to 6143). The cut starts at the next
        // whole frame, 6 × 1024 = 6144, leaving 12000 − 6144 = 5856 samples.
        assertEquals(12000 - 6144, kept.length);
        assertEquals(61, kept[0]);
        assertEquals(1, results[0]);
    }

    /** Below API 24: the capture thread records from the chosen source, stops at "calltime" and writes a WAV file that the cut reads. */
    @Test
    public void legacyCaptureStopsAtCallTimeAndIsCut() throws Exception {
        final AtomicLong served = new AtomicLong();
        final int[] source = new int[1];
        // Every read is filled at once, so capture runs far faster than real time; the provider
        // notes the record's source and counts the bytes served.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                source[0] = record.getAudioSource();
                served.addAndGet(size);
                return size;
            }
        });
        AppPreferences.getInstance(context).setAudioSource("VOICE_CALL");
        CallRecordDatabase db = new CallRecordDatabase(context);
        db.saveContact(null, "Private", null, "+919876543210");
        String path = StorageUtils.getRecordingPath("+919876543210", context);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCaptureTask task = new AudioCaptureTask(path, context, "+919876543210", "2", callback, null);
        task.startRecording(true);
        // 120 s at 8000 Hz in 16-bit mono is 1,920,000 bytes, the "calltime" limit expressed in
        // captured bytes.
        long limit = 120 * 8000 * 2;
        // Waits at most 5 s (500 × 10 ms) for the source to serve that much.
        for (int i = 0; i < 500 && served.get() < limit; i++) Thread.sleep(10);
        task.stopRecording(true);
        // Removes the provider so later tests do not read from it.
        ShadowAudioRecord.clearSource();

        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, source[0]);
        // 60 s to 120 s at 8000 Hz: frame 469 of 1024 samples to the end.
        assertEquals(limit - 469 * 1024 * 2, readWavData(path, 8000).length);
        assertEquals(1, results[0]);
        CallRecord row = db.getAllRecords().get(0);
        assertEquals("2", row.getCallType());
        // The number was saved as a "Private" contact above, and the recorded row carries private
        // flag "1".
        assertEquals("1", row.getPrivateFlag());
    }

    private static void writeWav(String path, int rate, int bytesPerSample, byte[] data) throws Exception {
        // The standard 44-byte PCM WAV header: the RIFF size counts the 36 header bytes after it
        // plus the data; for mono, the byte rate is rate × bytesPerSample and the block align is
        // bytesPerSample.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * bytesPerSample)
                .putShort((short) bytesPerSample).putShort((short) (8 * bytesPerSample))
                .put("data".getBytes()).putInt(data.length);
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // Opening with "rw" keeps old content, so the file is truncated first; otherwise a
            // longer earlier file would leave bytes after the new data.
            file.setLength(0);
            file.write(header.array());
            file.write(data);
        }
    }

    /** The audio of a mono PCM WAV file, after checking its header's rate and data size. */
    private static byte[] readWavData(String path, int rate) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] all = new byte[(int) file.length()];
            file.readFully(all);
            ByteBuffer header = ByteBuffer.wrap(all, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 24 holds the sample rate and offset 40 the data size, which must equal the
            // bytes after the header.
            assertEquals(rate, header.getInt(24));
            assertEquals(all.length - 44, header.getInt(40));
            byte[] data = new byte[all.length - 44];
            System.arraycopy(all, 44, data, 0, data.length);
            return data;
        }
    }
}
