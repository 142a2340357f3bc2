/*
 * Holds the game's audio players as static state shared by every caller. onCreate builds three
 * short effect players from raw resources. loadStageBGM swaps in a looping background track read
 * from the assets "sound/" folder for a given map. The lifecycle hooks pause the music (rewinding
 * it), resume it, and on destroy stop and release everything. Each play method checks for null and
 * isPlaying, so it does nothing after release or while its sound is still playing.
 */
package com.example.maze.maze;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import jp.velrito.android.R;

public class Sound {
    private static MediaPlayer sceneBGM;
    private static MediaPlayer walkSound;
    private static MediaPlayer chouSound;
    private static MediaPlayer clearSound;

    private static ArrayList<MediaPlayer> allMediaPlayers = new ArrayList<MediaPlayer>();

    private Sound() {}

    /**
     * MediaPlayer.create returns an already prepared player, or null on failure, which the null
     * checks in the play methods tolerate.
     */
    public static void onCreate(Activity activity) {
        walkSound = MediaPlayer.create(activity, R.raw.maze_se_mouse_walk_130927);
        chouSound = MediaPlayer.create(activity, R.raw.maze_se_mouse_chou_131009);
        clearSound = MediaPlayer.create(activity, R.raw.maze_bgm_clear);
        
        allMediaPlayers.add(walkSound);
        allMediaPlayers.add(chouSound);
        allMediaPlayers.add(clearSound);
    }

    public static void onPause() {
        // An IllegalStateException from a player in the wrong state is printed and swallowed, so
        // pausing the activity cannot crash on audio.
        try {
            pauseSoundAndMusic();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onResume() {
        try {
            restartSceneBGM();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onDestroy() {
        stopSceneBGM();
        releaseAllMediaPlayer();
    }
    
    public static void loadStageBGM(MapData mapData, Context context) {
        // Releases the previous track first, so only one background player is held at a time.
        if (sceneBGM != null) {
            sceneBGM.release();
            sceneBGM = null;
        }
        
        sceneBGM = new MediaPlayer();
        try {
            // AssetManager.openFd only works for assets stored uncompressed in the APK; otherwise
            // it throws and is caught as an IOException below.
            AssetFileDescriptor afd = context.getAssets().openFd("sound/" + mapData.getBgmFileName());
            sceneBGM.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Closing the descriptor is safe once setDataSource has returned.
            afd.close();
            sceneBGM.setLooping(true);
            // prepare blocks until the track is ready, so loading runs on the caller's thread.
            sceneBGM.prepare();

        } catch (IllegalArgumentException e1) {
            Log.e("loadSceneBGM", "error");
            e1.printStackTrace();
        } catch (IllegalStateException e2) {
            Log.e("loadSceneBGM", "error");
            e2.printStackTrace();
        } catch (IOException e3) {
            Log.e("loadSceneBGM", "error");
            e3.printStackTrace();
        }
    }

    public static void pauseSoundAndMusic() {
        if (sceneBGM != null && sceneBGM.isPlaying()) {
            sceneBGM.pause();
            // Rewinding to 0 makes onResume start the track from the beginning, not from where it
            // paused.
            sceneBGM.seekTo(0);
        }
    }

    public static void restartSceneBGM() {
        if (sceneBGM != null && !sceneBGM.isPlaying()) {
            sceneBGM.start();
        }
    }

    /**
     * Skips players not made yet or already released, e.g. when a second activity's destroy comes
     * after the first one's. Afterwards the fields are null, so play calls do nothing.
     */
    public static void releaseAllMediaPlayer() {
        if (walkSound != null) {
            walkSound.release();
        }
        walkSound = null;
        
        if (chouSound != null) {
            chouSound.release();
        }
        chouSound = null;
        
        if (clearSound != null) {
            clearSound.release();
        }
        clearSound = null;
        
        if (sceneBGM != null) {
            sceneBGM.release();
        }
        sceneBGM = null;
    }

    public static void playWalkSound() {
        // A repeat call while the sound is still playing is ignored rather than restarting it.
        if (walkSound != null && !walkSound.isPlaying()) {
            walkSound.start();
        }
    }
    
    public static void playChouSound() {
        if (chouSound != null && !chouSound.isPlaying()) {
            chouSound.start();
        }
    }

    public static void playClearSound() {
        if (clearSound != null && !clearSound.isPlaying()) {
            clearSound.start();
        }
    }

    public static void startSceneBGM() {
        if (sceneBGM != null && !sceneBGM.isPlaying()) {
            sceneBGM.start();
        }
    }

    public static void stopSceneBGM() {
        if (sceneBGM != null) {
            // A stopped MediaPlayer must be prepared again before it can start.
            sceneBGM.stop();
        }
    }
}
