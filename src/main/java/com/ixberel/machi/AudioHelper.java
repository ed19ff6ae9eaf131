/*
 * Wraps one `MediaRecorder` and one `MediaPlayer` to record mono AAC clips into the media folder
 * and to play files back. `startRecording` mutes the music stream and writes to a new UUID-named
 * m4a file. `stopRecording` unmutes, releases the recorder and hands back that file name once.
 * Playback state is tracked only by whether `audioPlayer` is non-null: `stopPlayingAudio` clears
 * it, and it is also called when playback completes. The getters derive elapsed time, remaining
 * time and a 1–5 input level from this state.
 */
package com.ixberel.machi;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.FileInputStream;

public class AudioHelper {
    private MediaRecorder audioRecorder = null;
    private String audioFilePath = null;
    private String audioFileName = null;
    private boolean isRecording = false;
    /**
     * Taken from `Singleton.getCurrentTimestamp`, so `getRecordedTime` is reported in that
     * method's units.
     */
    private int recordStartTime = 0;
    private String playingAudioFilePath = null;
    private MediaPlayer audioPlayer = null;
    private int audioPlayingStartTime = 0;
    private AudioManager audioManager;

    public AudioHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean startRecording() {
        try {
            recordStartTime = Singleton.getCurrentTimestamp();
            // The mute is undone only in `stopRecording`, so every start needs a matching stop.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            isRecording = true;
            audioRecorder = new MediaRecorder();
            audioFileName = Singleton.getUUIDFileName("m4a");
            audioFilePath = Singleton.getExternalMediaFolderPath() + audioFileName;
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioChannels(1);
            audioRecorder.setOutputFile(audioFilePath);
            audioRecorder.prepare();
            audioRecorder.start();
        } catch (Exception e) {
            Singleton.log("START RECORDING EXCEPTION: " + e.toString());
            // A failed start goes through `stopRecording` so the stream is unmuted and any
            // recorder released. The file name it returns is discarded.
            stopRecording();
            return false;
        }
        return true;
    }

    public String stopRecording() { // this function will return audio file name
        isRecording = false;
        try {
            if (audioRecorder != null) {
                // Unmuting sits inside the null check, so a stop with no recorder leaves the mute
                // state untouched.
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null;
            }
        } catch (Exception e) {
            Singleton.log("STOP RECORDING EXCEPTION: " + e.toString());
            audioRecorder.release();
            audioRecorder = null;
            // A failed stop reports no clip, even though a file name was assigned.
            return null;
        }
        // The name is handed out once and then cleared, so a second call returns null.
        String audioFileName = this.audioFileName;
        this.audioFileName = null;
        return audioFileName;
    }

    public int getRecordedTime() {
        return Singleton.getCurrentTimestamp() - recordStartTime;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void playAudio(String audioFilePath) {

        FileInputStream audioInputStream = null;
        try {
            audioPlayer = new MediaPlayer();
            audioInputStream = new FileInputStream(audioFilePath);
            audioPlayer.setDataSource(audioInputStream.getFD());
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayingAudio();
                }
            });
            // Set before `prepare`, so the failure path below must clear it again.
            playingAudioFilePath = audioFilePath;
            audioPlayer.prepare();
            audioPlayer.start();
            audioPlayingStartTime = Singleton.getCurrentTimestamp();
        } catch (Exception e) {
            // An unprepared player refuses stop(), so it is only released.
            playingAudioFilePath = null;
            audioPlayer.release();
            audioPlayer = null;
            Singleton.log("AUDIO PLAYER EXCEPTION: " + e.toString());
        } finally {
            try {
                // Runs on both paths, because `setDataSource` has already taken the descriptor. If
                // the stream was never opened, the close fails and is ignored.
                audioInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    public void stopPlayingAudio() {
        playingAudioFilePath = null;
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    public boolean isPlayingAudio() {
        return audioPlayer != null;
    }

    public String getPlayingAudioFilePath() {
        // Returns "" rather than null when idle, so callers can compare it with `equals` directly.
        return audioPlayer != null ? playingAudioFilePath : "";
    }

    public int getAudioDuration() {
        // `getDuration` is in milliseconds and is truncated to whole seconds; for example, 4500
        // becomes 4.
        return audioPlayer == null ? 0 : audioPlayer.getDuration() / 1000;
    }

    public int getRemainingTime() {
        // Duration minus the time since `start`, floored at 0. Example: a 10-second clip gives 6
        // after 4 elapsed, and 0 after 12.
        return audioPlayer != null ? Math.max(getAudioDuration() - (Singleton.getCurrentTimestamp() - audioPlayingStartTime), 0) : 0;
    }

    public int getAmplitude() {
        int level = 1;
        try {
            // With no recorder this throws, and the catch leaves the level at 1.
            int maxAmplitude = audioRecorder.getMaxAmplitude();
            level = 1;
            // Five bands, each 6553 wide. For example, an amplitude of 15000 is at least 13106 and
            // below 19659, so it gives level 3. Anything from 26212 up gives 5.
            if (maxAmplitude >= 6553) {
                if (maxAmplitude < 13106) {
                    level = 2;
                } else if (maxAmplitude < 19659) {
                    level = 3;
                } else if (maxAmplitude < 26212) {
                    level = 4;
                } else {
                    level = 5;
                }
            }
        } catch (Exception e) {
        }
        return level;
    }

}
