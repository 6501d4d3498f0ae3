/*
 * Checks the song picker opened from the editor's music menu item against a MusicServer on the
 * loopback address: trending rows, search, previews, the store link and the chosen song. setUp
 * serves default artwork and tells ShadowMediaPlayer that both preview files last 30000 ms, so
 * previews prepare without real audio. openPicker builds the editor and the picker from the
 * editor's own intent and keeps both, which importedSong needs to hand the result back. waitFor
 * idles the main looper between polls while the app's requests run on other threads.
 */
package com.cyrotro.picplaypost.ui;

import static com.cyrotro.picplaypost.ui.MusicServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.china.R;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.controls.listview.ITuneController;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ItunesMusicActivityTest {

    /**
     * One server per test, started in setUp and stopped in tearDown; creating it points the app at
     * its URL through a system property.
     */
    MusicServer server;
    ApplicationState app;
    /**
     * Set by openPicker; importedSong reads both editor and pickerIntent, so it has to follow an
     * openPicker call.
     */
    FrameEditActivity editor;
    Intent pickerIntent;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        server = new MusicServer();
        // The default small artwork is the bytes of the word png; trendingSongsShowAsRows puts
        // MusicServer.PNG here to see a row's image drawn.
        server.put("/a60.png", "png");
        for (int i = 1; i <= 2; i++) {
            // Preview URLs p1 and p2 are reported as 30000 ms long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url + "/p" + i + ".m4a"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
        app = (ApplicationState) RuntimeEnvironment.getApplication();
        // A ratio and frame are chosen so the editor built by openPicker has a frame to edit.
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioByIndex(app, 0));
        app.setCurrentFrameIndex(0);
    }

    @After
    public void tearDown() {
        server.stop();
        // tappingARowPlaysItsPreview sets the animation scale to zero; it is set back to 1 here
        // for the tests after it.
        ValueAnimator.setDurationScale(1);
    }

    /**
     * Opens the picker from the editor's menu, as the user does, on the given trending answer.
     */
    ItunesMusicActivity openPicker(String trending) throws Exception {
        // A null answer makes the server reply 500, which the picker reports as a failed search.
        server.put("/trending", trending);
        editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.idMenuMusic);
        pickerIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Counted before the picker starts so the wait also ends on a new toast, not only on the
        // progress bar hiding.
        int toasts = ShadowToast.shownToastCount();
        ItunesMusicActivity picker = Robolectric.buildActivity(ItunesMusicActivity.class, pickerIntent).setup().get();
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE || ShadowToast.shownToastCount() > toasts);
        return picker;
    }

    ItunesMusicActivity openTrending(boolean useAll) throws Exception {
        // The items list artworkUrl100 as /aN/100x100bb.png, yet the song's artwork is fetched
        // from this 600x600 path.
        server.bodies.put("/a1/600x600bb.png", MusicServer.PNG);
        // The null between the two items is an empty entry: three entries in featuredMusic give
        // two rows.
        return openPicker("{\"useAllMusic\":" + useAll + ",\"featuredMusic\":[" + server.item(1, "One") + ",null,"
                + server.item(2, "Two") + "]}");
    }

    /**
     * A tone made by the host's ffmpeg.
     */
    File tone(int seconds) throws Exception {
        File file = tmp.newFile("tone.m4a");
        // An ffmpeg failure fails the test here through a non-zero exit code; -y overwrites the
        // empty file tmp.newFile created.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=d=" + seconds,
                "-c:a", "aac", file.getPath()).inheritIO().start().waitFor());
        return file;
    }

    /**
     * The picker's result reaches the editor, which imports the current song; returns it imported.
     */
    SongInfo importedSong() throws Exception {
        SongInfo song = app.getCurrentSongInfo();
        // The result carries no data; the editor imports the app's current song, and the wait ends
        // when the media cache's soundtrack is that same object.
        shadowOf(editor).receiveResult(pickerIntent, Activity.RESULT_OK, null);
        waitFor(() -> app.getMediaCache().getSoundtrack() == song);
        return song;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Toasts use a custom view, so the text comes from its R.id.text view.
        return text(ShadowToast.getLatestToast().getView(), R.id.text);
    }

    /**
     * Taps the row and waits until its preview plays.
     */
    static ITuneController preview(ItunesMusicActivity picker, int index) throws Exception {
        View row = picker.trendingItemContainer.getChildAt(index);
        row.performClick();
        // Each row keeps its controller in the view tag; the wait ends when loading is over and
        // the buy button takes clicks.
        ITuneController controller = (ITuneController) row.getTag();
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE && controller.buySongButton.isClickable());
        return controller;
    }

    @Test
    public void trendingSongsShowAsRows() throws Exception {
        server.bodies.put("/a60.png", MusicServer.PNG);
        ItunesMusicActivity picker = openTrending(true);
        assertEquals(2, picker.trendingItemContainer.getChildCount());
        View row = picker.trendingItemContainer.getChildAt(1);
        assertEquals("Two", text(row, R.id.idMSITextView1));
        // Artist and album are joined with " - ".
        assertEquals("Artist Two - Album Two", text(row, R.id.idMSITextView2));
        assertEquals(View.VISIBLE, picker.trendBouncyList.getVisibility());
        waitFor(() -> ((ImageView) row.findViewById(R.id.idMSIImageView)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void emptyAndFailedAnswersSaySo() throws Exception {
        ItunesMusicActivity picker = openPicker("{\"useAllMusic\":true,\"featuredMusic\":[]}");
        // Empty featuredMusic gives the first toast, so the next search waits for the count to
        // reach 2.
        assertEquals("No result found", toast());
        server.put("/search?entity=song&term=none", "{\"resultCount\":0,\"results\":[]}");
        picker.searchView.setQuery("none", true);
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE && ShadowToast.shownToastCount() == 2);
        assertEquals("No result found", toast());
        // No body is put for the "down" query, so the server answers 404 and the picker shows its
        // error toast.
        picker.searchView.setQuery("down", true);
        waitFor(() -> picker.progressBar.getVisibility() == View.GONE && ShadowToast.shownToastCount() == 3);
        assertEquals("Error Search!", toast());
        // A fresh editor and picker whose trending request gets 500.
        openPicker(null);
        assertEquals("Error Search!", toast());
    }

    @Test
    public void searchReplacesTrendingAndBackRestoresIt() throws Exception {
        ItunesMusicActivity picker = openTrending(true);
        // The space in the query is sent as +, so the server key uses that form.
        server.put("/search?entity=song&term=three+four", "{\"resultCount\":1,\"results\":[" + server.item(3, "Three") + "]}");
        // Expanding the search field hides the trending banner.
        picker.searchView.setIconified(false);
        assertEquals(View.GONE, picker.trendingBanner.getVisibility());
        picker.searchView.setQuery("three four", true);
        waitFor(() -> picker.searchItemContainer.getChildCount() == 1);
        assertEquals("Three", text(picker.searchItemContainer.getChildAt(0), R.id.idMSITextView1));
        assertEquals(View.GONE, picker.trendBouncyList.getVisibility());
        // Back goes out one level at a time: first the search results go and trending returns,
        // then with the field expanded again back brings the banner back, and only the third back
        // finishes with RESULT_CANCELED.
        picker.onBackPressed();
        assertEquals(0, picker.searchItemContainer.getChildCount());
        assertEquals(View.VISIBLE, picker.trendBouncyList.getVisibility());
        picker.searchView.setIconified(false);
        picker.onBackPressed();
        assertEquals(View.VISIBLE, picker.trendingBanner.getVisibility());
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void tappingARowPlaysItsPreview() throws Exception {
        // Frames take no time and animations end at once: the clock moves only where this test moves it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        ValueAnimator.setDurationScale(0);
        ItunesMusicActivity picker = openTrending(true);
        ITuneController first = preview(picker, 0);
        assertEquals(View.VISIBLE, first.mediaControllerLayout.getVisibility());
        assertEquals(View.VISIBLE, first.useSongButton.getVisibility());
        assertTrue(first.mediaController.isSelected());
        // A 30000 ms preview shows as 0:30; after five seconds of main-looper time the seek bar is
        // at 5 and the timer reads 0:25, so the bar counts seconds.
        assertEquals("0:30", first.timer.getText().toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(5, first.seekBar.getProgress());
        assertEquals("0:25", first.timer.getText().toString());
        // Previewing the second row closes the first row's player and makes that row tappable
        // again.
        preview(picker, 1);
        assertEquals(View.GONE, first.mediaControllerLayout.getVisibility());
        assertTrue(picker.trendingItemContainer.getChildAt(0).isClickable());
    }

    @Test
    public void buyOpensTheStorePage() throws Exception {
        ItunesMusicActivity picker = openTrending(false);
        preview(picker, 1).buySongButton.performClick();
        // Runs what the click posted to the main looper before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is the item's trackViewUrl, /store/2 for the second row.
        assertEquals(Uri.parse(server.url + "/store/2"), store.getData());
    }

    @Test
    public void usingAPreviewMakesItTheSong() throws Exception {
        byte[] tone = Files.readAllBytes(tone(3).toPath());
        // A real 3 s AAC tone is served as the first preview, so the import can later be measured
        // with ffprobe.
        server.bodies.put("/p1.m4a", tone);
        ItunesMusicActivity picker = openTrending(true);
        preview(picker, 0).useSongButton.performClick();
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        SongInfo song = app.getCurrentSongInfo();
        assertEquals("One", song.getTitle());
        assertEquals("Artist One", song.getArtist());
        assertEquals("Album One", song.getAlbum());
        // 30000 ms matches the length registered for p1 in setUp, not the tone's 3 s.
        assertEquals(101, song.getSourceType());
        assertEquals(30000, song.getLengthMs());
        assertEquals(server.url + "/a1/600x600bb.png", song.getArtworkUrl());
        assertArrayEquals(MusicServer.PNG, song.getArtwork());
        File file = new File(song.getUri().getPath());
        // With useAllMusic true the preview file itself becomes the song, saved under this fixed
        // name.
        assertEquals("CurrentProject_Music.m4a", file.getName());
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        importedSong();
        // The imported copy keeps the tone's real length, 3.0 s within 0.1.
        assertEquals(3.0, duration(song.getPath()), 0.1);
        assertTrue(new File(song.getArtworkPath()).exists());
    }

    static double duration(String path) throws Exception {
        // Prints only the container duration in seconds as bare CSV, such as 1.500000, parsed
        // after trimming the newline.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
        return Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void songImportCutsItsSection() throws Exception {
        SongInfo song = new SongInfo();
        // A 5 s tone with a 1000 ms start and a 1500 ms duration: the import keeps 1.0 s to 2.5 s.
        song.setUri(Uri.fromFile(tone(5)));
        song.setStartMs(1000);
        song.setDuration(1500);
        app.setCurrentSongInfo(song);
        // Opened only for its editor and intent; the trending request gets 500.
        openPicker(null);
        assertEquals(1.5, duration(importedSong().getPath()), 0.1);
    }

    @Test
    public void usingAServedSongDownloadsIt() throws Exception {
        // With useAllMusic false, using a song downloads /media/<trackId>.m4a instead of the
        // preview.
        server.put("/media/1.m4a", "whole song");
        ItunesMusicActivity picker = openTrending(false);
        // Removing the 600x600 artwork after the picker opens makes its request get 404, so the
        // song ends up with no artwork.
        server.bodies.remove("/a1/600x600bb.png");
        ITuneController row = preview(picker, 0);
        assertEquals(View.VISIBLE, row.useSongButton.getVisibility());
        row.useSongButton.performClick();
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        SongInfo song = app.getCurrentSongInfo();
        assertEquals("whole song", new String(Files.readAllBytes(new File(song.getUri().getPath()).toPath())));
        assertNull(song.getArtwork());
    }

    @Test
    public void aSecondSongDownloadReplacesTheFirst() throws Exception {
        server.put("/media/1.m4a", "song one").put("/media/2.m4a", "song two").bodies.put("/a2/600x600bb.png", MusicServer.PNG);
        ItunesMusicActivity picker = openTrending(false);
        ITuneController one = preview(picker, 0);
        ITuneController two = preview(picker, 1);
        // Both downloads wait on the server's threads until their latch is counted down.
        CountDownLatch songOne = server.hold("/media/1.m4a"), songTwo = server.hold("/media/2.m4a");
        one.useSongButton.performClick();
        ShadowLooper.idleMainLooper();
        two.useSongButton.performClick();
        ShadowLooper.idleMainLooper();
        // The first song arrives while the second is still on its way: it has been let go of.
        songOne.countDown();
        // About half a second of main-looper turns lets any handling of the first download run
        // before the second arrives.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        songTwo.countDown();
        waitFor(picker::isFinishing);
        SongInfo song = app.getCurrentSongInfo();
        // The later choice wins, with the artwork served for track 2.
        assertEquals("Two", song.getTitle());
        assertArrayEquals(MusicServer.PNG, song.getArtwork());
    }
}
