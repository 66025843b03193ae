/*
 * Plays audio resources on a background thread. play records the latest resource path and bumps a
 * request counter, and the worker started in the constructor reads both under the same lock. For
 * each new request it builds a Player from the resource stream, sets the shared volume, then
 * realizes, prefetches and starts it. It then waits until playback ends or a newer request
 * arrives, and finally stops and closes the player. A request made before playback begins abandons
 * the current one, so only the most recent path plays.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Logger implements Runnable {
    private volatile String resourcePath = null;
    /**
     * The worker loop runs while this differs from -1; play increments it, stop sets -1.
     */
    private volatile int requestId = 0;
    private Thread worker = new Thread( this );

    /**
     * This is read once per sound just before playback starts, so a change affects the next sound,
     * not the one already playing.
     */
    public static volatile int volume = 50;

    public Logger() {
        worker.start();
    }

    /**
     * The method is synchronized so the worker never pairs one call's path with another call's id;
     * playing the same path again still replays it because the id changes.
     */
    public final synchronized void play( String path ) {
        resourcePath = path;
        ++requestId;
    }

    /**
     * Ends the worker loop once the sound playing now, if any, is cut short.
     */
    public final synchronized void stop() {
        requestId = -1;
    }

    private void sleepQuietly( long millis ) {
        try {
            Thread.sleep( millis );
        } catch( InterruptedException e ) {
        }
    }

    public final void run() {
        Player p;
        int localId, lastId;
        lastId = 0;
        while( ( requestId != -1 ) ) {
            p = null;
            localId = 0;
            String localPath;
            synchronized( this ) {
                localPath = resourcePath;
                localId = requestId;
            }
            // A changed id with a non-null path means new work, and the id comparison keeps a
            // finished sound from being replayed.
            if( ( localPath != null ) && ( lastId != localId ) ) {
                lastId = localId;
                try {
                    // Free memory before loading
                    System.gc();

                    // Create the new player
                    InputStream is = getClass().getResourceAsStream(
                            localPath );
                    String type = "audio/mpeg";
                    // Any path containing ".wav" after its first character selects the WAV type;
                    // every other path is treated as MPEG.
                    if( localPath.toLowerCase().indexOf( ".wav" ) > 0 )
                        type = "audio/x-wav";

                    p = Manager.createPlayer( is, type );

                    // Realize
                    if( localId == requestId ) {
                        // Each stage is skipped once play has been called again, and failures in
                        // realize or prefetch are ignored so that start is still attempted.
                        try {
                            p.realize();
                        } catch( Throwable t ) {
                            // Continue
                        }
                    }

                    // Set the volume
                    try {
                        VolumeControl vc = (VolumeControl) p.getControl( "VolumeControl" );
                        if( vc != null ) {
                            vc.setLevel( volume );
                        }
                    } catch( Throwable t ) {
                        // Continue
                    }

                    // Prefetch
                    if( localId == requestId ) {
                        try {
                            p.prefetch();
                        } catch( Throwable t ) {
                            // Continue
                        }
                    }

                    // Start playback
                    if( localId == requestId ) {
                        p.start();
                    }

                    // A newer request arrived meanwhile: drop this player
                    if( localId != requestId ) {
                        try {
                            p.close();
                        } catch( Throwable t ) {
                            // Continue
                        }
                        continue;
                    }
                } catch( Throwable t ) {
                    // A player that failed to start is not STARTED, so the cleanup below closes it
                    // without waiting.
                    System.gc();
                }
                if( p != null )
                    try {
                        // The loop polls every 10 ms until playback ends by itself or a newer
                        // request arrives, which cuts the current sound short.
                        while( ( localId == requestId )
                                && ( p.getState() == Player.STARTED ) )
                            sleepQuietly( 10 );
                    } catch( Throwable e1 ) {
                        // Continue
                    }
                if( p != null ) {
                    try {
                        p.stop();
                    } catch( Throwable t ) {
                        // Continue
                    }
                    try {
                        p.close();
                    } catch( Throwable t ) {
                        // Continue
                    }
                }
            } else {
                sleepQuietly( 10 );
                // While no path is set, consumed ids are marked as seen, so only a later play
                // call, which changes the id, triggers playback.
                lastId = localId;
            }
        }
    }
}
