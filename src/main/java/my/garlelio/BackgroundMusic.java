/*
 * Plays one raw audio resource through a MediaPlayer while holding audio focus and an active media
 * session. start must run first. It stores the context and registers a session callback that turns
 * released media-button presses into onMediaPlay. It then requests music-stream focus with a
 * listener that tracks hasFocus and reports losses through onFocusLost, and finally begins
 * playback and publishes a playing state. pause, restart and stop act on the current player, while
 * release tears down the session and abandons focus but leaves the player alone.
 */
package my.garlelio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import my.maru2.R;

@TargetApi(Build.VERSION_CODES.M)
class BackgroundMusic {
    Context context;
    MediaPlayer player;
    boolean hasFocus;
    AudioManager.OnAudioFocusChangeListener focusListener;
    MediaSessionCompat session;
    boolean looping;

    /**
     * Always returns false, so start sets looping to false and startPlayback never turns looping
     * on.
     */
    static boolean isAvailable(){
        return false;
    }
    /**
     * Builds a fresh player on every call, so callers release any previous one first. Any failure
     * while loading or starting is swallowed and can leave a player that is not playing.
     */
    private void startPlayback() {
        player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.dat1);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor may be closed as soon as setDataSource returns, since the player
                // has taken the offset and length it needs.
                afd.close();
            }
            player.prepare();
            player.start();
            if(looping){
                player.setLooping(true);
            }
        } catch (Exception e) {
        }
    }

    void start(final Context context, final Runnable onMediaPlay, final Runnable onFocusLost){
        this.context=context;
        session = new MediaSessionCompat(context, "P2");
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-up events count, so one press fires onMediaPlay once. The headset hook
                // key is left unconsumed by returning false.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP && onMediaPlay != null && event.getKeyCode()!=KeyEvent.KEYCODE_HEADSETHOOK) {
                    onMediaPlay.run();
                    return true;
                }
                return false;
            }
        });
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int i) {
                // Every kind of loss, including transient and duckable ones, clears hasFocus and
                // notifies the caller. Any other change sets hasFocus.
                if (i == AudioManager.AUDIOFOCUS_LOSS || i == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || i == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    hasFocus = false;
                    if (onFocusLost != null) onFocusLost.run();
                } else {
                    hasFocus = true;
                }
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        looping= isAvailable();
        startPlayback();
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                .build();
        session.setPlaybackState(state);
        session.setActive(true);
    }

    void pause(){
        try {
            if(player!=null)
                player.pause();
        } catch (Exception ignored) {
        }
    }

    void release(){
        if(session!=null) {
            session.setActive(false);
            session.release();
        }
        if(focusListener!=null) {
            AudioManager am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            am.abandonAudioFocus(focusListener);
        }
    }

    void restart(){
        // Keeps the current player while focus is held. Because looping is false after start, the
        // player is rebuilt whenever hasFocus is false, which is its value until the listener
        // reports a gain.
        if(hasFocus&&!looping) return;
        if(player!=null){
            player.stop();
            player.release();
        }
        startPlayback();
    }

    void stop(){
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
            // Cleared so that pause, restart and a second stop skip the released player.
            player = null;
        } catch (Exception ignored) {
        }
    }
}
