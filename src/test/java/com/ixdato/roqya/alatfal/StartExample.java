package com.ixdato.roqya.alatfal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (see README): Robolectric is the host. Starts the stand-in audio host, launches the
 * player screen, prints the rows it shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Output is discarded so a full pipe buffer cannot stall the server, and the directory is
        // relative to the test's working directory.
        Process audioHost = new ProcessBuilder("python3", "-m", "http.server", "8089", "--bind", "127.0.0.1")
                .directory(new File("stubs/audio-host")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            Host.reset();
            Host.bindCacheService();
            // Robolectric's MediaPlayer plays only the sources it is told of.
            for (String track : Host.app().getResources().getStringArray(R.array.playlist_files)) {
                // Each track gets a 1500 ms duration and zero preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(1500, 0));
            }
            // setup() drives the activity through create, start, resume and visible, so the views
            // have been laid out.
            AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
            Host.runStartedServices();

            RecyclerView list = activity.findViewById(R.id.playlist);
            System.out.println(activity.getTitle());
            // getChildCount counts only attached rows, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.description)).getText());
            }

            View screen = activity.getWindow().getDecorView();
            // If layout left width or height at 0, createBitmap throws IllegalArgumentException.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The target directory must already exist, or FileNotFoundException is thrown.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/screen.png");
        }
        finally {
            audioHost.destroy();
        }
    }
}
