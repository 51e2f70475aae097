/*
 * Each voice bubble gets its own listener, but all of them share one static MediaPlayer and the
 * static isPlaying and currentPlayListener pair that marks which bubble is sounding. onClick stops
 * whatever is playing, finds the file, and then either plays it or starts DownloadVoiceTask, whose
 * onPostExecute plays it on the UI thread. playVoice prepares the new player before stopping the
 * old one, so a file that cannot be played leaves the current sound running. stopPlayVoice is
 * where the player, the animation and the static state are all torn down.
 */
package com.ixmelor.smartfront.chat.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.smack.ChatMessage;

import java.io.File;

/**
 * Plays a voice message when its bubble is tapped; a second tap on the playing one stops it. The
 * sound is the sender's own recording (the message remark) when it is still there, else the copy
 * in the IM voice folder, downloaded from url first when missing. Playing marks a received
 * message as heard.
 */
public class VoicePlayClickListener implements View.OnClickListener {
    private static final String TAG = "VoicePlayClickListener";

    /**
     * isPlaying and currentPlayListener change together: playVoice sets them and stopPlayVoice
     * clears them.
     */
    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;
    /**
     * Only one player exists in the process, and it belongs to whichever listener is
     * currentPlayListener.
     */
    private static MediaPlayer mediaPlayer = null;

    private ChatMessage message;
    private ImageView voiceIconView;
    private ImageView iv_read_status;
    private BaseAdapter adapter;
    private String fileName;
    private String url;
    private Context context;
    private AnimationDrawable voiceAnimation;

    public VoicePlayClickListener(ChatMessage message, ImageView voiceIcon, ImageView iv_read_status,
            BaseAdapter adapter, String fileName, String url, Context context) {
        this.message = message;
        this.voiceIconView = voiceIcon;
        this.iv_read_status = iv_read_status;
        this.adapter = adapter;
        this.fileName = fileName;
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying) {
            // The match uses ChatMessage.equals, so a listener rebuilt for the same message after
            // the list rebinds still counts as the playing one, and tapping it toggles the sound
            // off.
            boolean same = currentPlayListener != null
                    && currentPlayListener.message.equals(message);
            if (currentPlayListener != null) {
                currentPlayListener.stopPlayVoice();
            }
            if (same) {
                return;
            }
        }
        // For messages sent from this device, the remark is used as a local file path; it is
        // skipped when that file is gone.
        String remark = message.getRemark();
        if (message.isFromMe() && remark != null && new File(remark).exists()) {
            playVoice(remark);
            return;
        }
        // The download below also ends at this path, so a later tap plays the file without
        // fetching it again.
        final String localPath = IMConstants.ALB_IMVOICE_PATH + "/" + fileName;
        if (new File(localPath).exists()) {
            playVoice(localPath);
        } else {
            // executeOnExecutor on the thread pool lets the download run beside other AsyncTasks
            // instead of queueing behind them on the serial executor.
            new DownloadVoiceTask(localPath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Stops the sound and the animation.
     */
    public void stopPlayVoice() {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        // Putting back the still image replaces the animated drawable that showAnimation set.
        voiceIconView.setImageResource(message.isFromMe() ? R.drawable.chatto_voice_playing
                : R.drawable.chatfrom_voice_playing);
        if (mediaPlayer != null) {
            // stop throws IllegalStateException in player states that do not allow it; the
            // exception is ignored because release follows either way.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        currentPlayListener = null;
        // The list rebinds, so every row showing this message redraws its icon.
        adapter.notifyDataSetChanged();
    }

    private void playVoice(String filePath) {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(filePath);
            // The new player is prepared before the current one is touched, so a bad file only
            // shows a toast.
            player.prepare();
        } catch (Exception e) {
            Log.e(TAG, "无法播放语音: " + filePath, e);
            player.release();
            Toast.makeText(context, "语音播放失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked again here because a download can finish after another bubble has started
        // playing.
        if (isPlaying && currentPlayListener != null) {
            currentPlayListener.stopPlayVoice();
        }
        mediaPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A completion from a player that has already been replaced is ignored, so it
                // cannot stop the newer sound.
                if (mediaPlayer == mp) {
                    stopPlayVoice();
                }
            }
        });
        isPlaying = true;
        currentPlayListener = this;
        player.start();
        showAnimation();
        markRead();
    }

    private void showAnimation() {
        // An animation resource is set as the image, and it is started only if the resulting
        // drawable is an AnimationDrawable.
        voiceIconView.setImageResource(message.isFromMe() ? R.anim.voice_to_icon
                : R.anim.voice_from_icon);
        Drawable drawable = voiceIconView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            voiceAnimation = (AnimationDrawable) drawable;
            voiceAnimation.start();
        }
    }

    private void markRead() {
        // Only received messages that are still unread change. A message with no database id (0 or
        // less) is marked read in memory only.
        if (!message.isFromMe() && message.isUnread()) {
            message.setUnread(false);
            if (message.get_id() > 0) {
                ChatDBHelper.getInstant(context).upDateMessageReadStatus(true, message.get_id(), false);
            }
            if (iv_read_status != null) {
                iv_read_status.setVisibility(View.INVISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the voice file, then plays it.
     */
    private class DownloadVoiceTask extends AsyncTask<Void, Void, Boolean> {
        private String localPath;

        DownloadVoiceTask(String localPath) {
            this.localPath = localPath;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An array lets the anonymous listener set the flag. It is read right after
            // downloadIMFile returns, so only a success reported before that return counts.
            final boolean[] done = {false};
            IMFileManager fileManager = new IMFileManager(context);
            fileManager.setListener(new IMFileTaskListener() {
                @Override
                public void onRsult(IMFileTaskResult result) {
                    if (result.getResultCode() == IMFileTaskResult.RESULT_SUCCESS) {
                        done[0] = true;
                    }
                }
            });
            // The IM file folder is created before the download is written.
            File folder = new File(IMConstants.ALB_IMFILE_PATH);
            folder.mkdirs();
            // The downloaded copy is named fileName + ".voice" and is then moved to localPath in
            // the voice folder.
            fileManager.downloadIMFile(url, fileName + ".voice");
            if (!done[0]) {
                return false;
            }
            File downloaded = new File(IMFileManager.getIMFilePath(fileName + ".voice"));
            File target = new File(localPath);
            target.getParentFile().mkdirs();
            // The result of renameTo becomes the task result, so a failed move shows the
            // download-failed toast even though the file was fetched.
            return downloaded.renameTo(target);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) {
                playVoice(localPath);
            } else {
                Toast.makeText(context, "语音下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
