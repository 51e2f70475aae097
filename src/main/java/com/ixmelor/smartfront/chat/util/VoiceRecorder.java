/*
 * Runs one MediaRecorder at a time. startRecording creates a fresh file name and recorder, and a
 * background thread polls its amplitude until isRecording turns false or the recorder is replaced.
 * stopRecoding and discardRecording both go through stopRecorder, which clears isRecording and
 * releases the recorder. stopRecoding keeps the file only when the stop succeeded and at least one
 * whole second has passed. file and voiceFileName keep the last recording for getVoiceFilePath and
 * getVoiceFileName.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message (AMR) into the IM voice folder. While recording, the handler gets a
 * message every 100 ms whose what is the loudness, 0 to 13.
 */
public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";
    private static final String EXTENSION = ".amr";
    /**
     * Fourteen levels give handler values from 0 to 13.
     */
    private static final int LEVELS = 14;

    /**
     * Volatile because the level thread reads recorder and isRecording while the caller's thread
     * changes them.
     */
    private volatile MediaRecorder recorder;
    private volatile boolean isRecording = false;
    private long startTime;
    private String voiceFilePath = null;
    private String voiceFileName = null;
    private File file;
    private Handler handler;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts a new recording; a running one is discarded first.
     */
    public void startRecording(String toName, Context context) throws IOException {
        // file is cleared before discardRecording runs, so an earlier recorder is only stopped and
        // released here and its file is not deleted. If the folder cannot be made, file stays
        // null.
        file = null;
        if (recorder != null) {
            discardRecording();
        }
        File dir = new File(IMConstants.ALB_IMVOICE_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建语音目录");
        }
        voiceFileName = newVoiceFileName(toName);
        voiceFilePath = new File(dir, voiceFileName).getPath();
        file = new File(voiceFilePath);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(8000);
        recorder.setAudioEncodingBitRate(64);
        recorder.setOutputFile(voiceFilePath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // After a failed start the recorder is null and isRecording stays false, so no level
            // thread starts and stopRecoding returns 0.
            recorder.release();
            recorder = null;
            throw new IOException("无法开始录音: " + e.getMessage());
        }
        isRecording = true;
        startTime = SystemClock.elapsedRealtime();
        // own pins this recorder, so a level thread left from an earlier recording exits as soon
        // as a new recorder replaces it, even though isRecording is true again.
        final MediaRecorder own = recorder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRecording && recorder == own) {
                    MediaRecorder current = recorder;
                    if (current != null) {
                        try {
                            // For example, an amplitude of 16384 gives 16384 * 14 / 32768 = 7. The
                            // clamp keeps the result between 0 and 13.
                            int level = current.getMaxAmplitude() * LEVELS / 32768;
                            handler.sendEmptyMessage(Math.max(0, Math.min(LEVELS - 1, level)));
                        } catch (RuntimeException e) {
                            // the recorder was stopped meanwhile
                        }
                    }
                    SystemClock.sleep(100);
                }
            }
        }, "VoiceLevel").start();
        Log.d(TAG, "开始录音: " + voiceFilePath);
    }

    /**
     * Stops and deletes the recording.
     */
    public void discardRecording() {
        stopRecorder();
        if (file != null && file.exists() && !file.isDirectory()) {
            file.delete();
        }
    }

    /**
     * Stops the recording and gives its length in seconds; 0 or less means too short or failed,
     * in which case the file is deleted.
     */
    public int stopRecoding() {
        if (recorder == null) {
            return 0;
        }
        boolean stopped = stopRecorder();
        // A failed stop, or a missing or non-regular file, deletes what is there and reports 0.
        if (!stopped || file == null || !file.exists() || !file.isFile()) {
            if (file != null) {
                file.delete();
            }
            return 0;
        }
        // Whole seconds are truncated: 1.9 s gives 1, and 0.8 s gives 0, which deletes the file.
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (seconds <= 0) {
            file.delete();
        }
        return seconds;
    }

    private boolean stopRecorder() {
        isRecording = false;
        boolean stopped = true;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                stopped = false;
            }
            // The recorder is released even when stop failed; nulling it also makes the level
            // thread's recorder == own check end its loop.
            recorder.release();
            recorder = null;
        }
        return stopped;
    }

    public String getVoiceFilePath() {
        return voiceFilePath;
    }

    /**
     * The file name of the last recording; before any, a new name for a voice to toName.
     */
    public String getVoiceFileName(String toName) {
        // voiceFileName stays set after a stop, so this returns the finished recording's name
        // rather than a new one.
        return voiceFileName != null ? voiceFileName : newVoiceFileName(toName);
    }

    private String newVoiceFileName(String toName) {
        // Backslash, slash, colon, *, ?, quote, <, >, | and whitespace become "_", so "a b/c"
        // turns into "a_b_c" followed by the current milliseconds and ".amr".
        String name = toName == null ? "voice" : toName.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        return name + System.currentTimeMillis() + EXTENSION;
    }
}
