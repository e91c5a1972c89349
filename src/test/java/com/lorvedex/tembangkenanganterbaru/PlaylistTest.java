/*
 * Tests the playlist model under Robolectric in four ways: how moving past either end behaves
 * under each repeat mode, whether shuffling keeps every item and the current one, whether a JSON
 * save and load through the app's files directory restores the list, and what each track type
 * allows. Every list is built with the same PlaylistExpander-then-build call the app uses, so the
 * expander's settings reach the playlist the same way.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist playlistOf(Playlist.RepeatMode repeatMode, String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = types[i].equals("asset") ? "track" + i + ".wav" : "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio523490/playlist_1", "Test list");
        // The repeat mode is set on the expander before expandFrom so that the built playlist
        // carries it.
        expander.repeatMode = repeatMode;
        return expander.expandFrom(files, titles, titles, types).build();
    }

    @Test
    public void repeatModesAtTheListsEnds() {
        // With OFF, both ends hold: next from the last index stays at 2, and previous from 0 stays
        // at 0.
        Playlist off = playlistOf(Playlist.RepeatMode.OFF, "asset", "asset", "asset");
        off.setCurrentIndex(2);
        off.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.moveToPrevious();
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 goes to 0, previous from 0 goes back to 2, and a
        // further previous goes to 1 with no wrap.
        Playlist all = playlistOf(Playlist.RepeatMode.ALL_TRACKS, "asset", "asset", "asset");
        all.setCurrentIndex(2);
        all.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, all.getCurrentIndex());
        all.moveToPrevious();
        assertEquals(2, all.getCurrentIndex());
        all.moveToPrevious();
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryItemAndTheCurrentTrack() {
        // All twenty items have distinct URIs, so a set of size 20 after the shuffle shows that no
        // item was lost or duplicated.
        String[] types = new String[20];
        Arrays.fill(types, "asset");
        Playlist playlist = playlistOf(Playlist.RepeatMode.OFF, types);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        // assertSame requires the identical object to stay current, not just an equal item.
        assertSame(current, playlist.getCurrentItem());
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getTrackUri(i));
        }
        assertEquals(20, uris.size());
    }

    @Test
    public void jsonRoundTripKeepsTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio523545/playlist_2", "Saved");
        expander.activityClassName = "com.lorvedex.tembangkenanganterbaru.Audio523545";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The description array ("First", "Radio") differs from the titles so that the round trip
        // can show descriptions are stored separately.
        Playlist saved = expander.expandFrom(new String[]{"track1.wav", "http://127.0.0.1/live"},
                new String[]{"One", "Live"}, new String[]{"First", "Radio"}, new String[]{"asset", "stream"}).build();
        // The current index and an edited artist are set after building, so the save has to
        // capture state that never went through the expander.
        saved.setCurrentIndex(1);
        saved.getItem(0).artist = "Artist";
        new Playlist.PlaylistLoader(saved).save(context, "round_trip.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round_trip.json");
        Playlist loaded = loader.buildPlaylist(context);
        // The loader records the modification time of the file that save wrote into the files
        // directory.
        assertEquals(new File(context.getFilesDir(), "round_trip.json").lastModified(), loader.lastModified);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals("Saved", loaded.playlistName);
        assertEquals("Audio523545", loaded.audioFolder);
        assertEquals("com.lorvedex.tembangkenanganterbaru.Audio523545", loaded.activityClassName);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        // Index 1 was built with the "stream" type, so the restored current item must still be a
        // live stream.
        assertTrue(loaded.getCurrentItem().trackType.isLiveStream());
        assertTrue(AudioItem.areSameTrack(saved.getItem(0), loaded.getItem(0)));
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals("First", loaded.getItem(0).description);
    }

    @Test
    public void trackTypesDecideWhatAnItemAllows() {
        // One item of each type: asset, downloadable url and live stream.
        Playlist playlist = playlistOf(Playlist.RepeatMode.OFF, "asset", "url", "stream");
        AudioItem asset = playlist.getItem(0);
        AudioItem file = playlist.getItem(1);
        AudioItem stream = playlist.getItem(2);
        assertTrue(asset.isLocalAsset());
        assertFalse(asset.isDownloadable() || asset.hasShareableUri());
        assertTrue(file.isDownloadable() && file.hasShareableUri());
        assertFalse(stream.isDownloadable());
        assertTrue(stream.hasShareableUri() && stream.trackType.isLiveStream());
        assertEquals(1, playlist.indexOfUri(file.uri));
        // An empty item matches nothing in the list, so the lookup gives -1.
        assertEquals(-1, playlist.indexOfItem(AudioItem.empty()));
    }
}
