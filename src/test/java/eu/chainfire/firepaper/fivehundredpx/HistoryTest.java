/*
 * Drives the history screens end to end under Robolectric. setUp starts the shared Fixture, waits
 * for ten cached images and forces three picks, so the history holds exactly three rows, kept in h
 * oldest first. Each test opens HistoryEntryListActivity or HistoryEntryDetailActivity through
 * launch(), which waits for the list fragment to load. It then uses shown() to wait for the pager
 * page of an entry and checks it, and drives the options menu through menu(). Tests that delete
 * rows, remove files or stop the server change that shared state only for their own run, since
 * tearDown rebuilds everything.
 */
package eu.chainfire.firepaper.fivehundredpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.ProcessHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private Context app;
    private Database.Helper db;
    /**
     * The manager that Fixture.download started; pick() calls getNextImage on this same instance.
     */
    private ImageManager im;
    /** History rows the pick job recorded, oldest first. */
    private Database.History[] h = new Database.History[3];
    /**
     * Ignores the result, because pick() checks the history table instead of the callback.
     */
    private static final ImageManager.OnImageListener NONE = (image, filename) -> { };

    @Before
    public void setUp() throws Exception {
        app = Fixture.setUp();
        // 10 of the 13 listed images (6 portrait, 7 landscape) hold 3 portrait ones for the picks
        im = Fixture.download(10);
        db = Database.Helper.getInstance(app);
        // Three picks in order fill h[0], h[1], h[2], so h[2] is the newest; the list tests rely
        // on this when they expect h[2 - i] at row i.
        for (int i = 0; i < h.length; i++) h[i] = pick();
    }

    @After
    public void tearDown() throws Exception {
        // its memory cache is keyed by 500px id and would hand the next test this test's bitmaps
        UIImageDownloader.getInstance().done();
        Fixture.tearDown();
    }

    /** The pick job records the picked image in the history; returns that row. */
    private Database.History pick() throws Exception {
        // getList with 0 is used here for the full count, and with 1 below for the single newest
        // row, as the assertions rely on.
        int n = Database.History.getList(db, 0).size();
        // Without the pause two picks could share a millisecond, and the newest-first order the
        // tests check would be ambiguous.
        Thread.sleep(2); // distinct "added" times
        // FLAG_FORCE asks for a pick right now; the call must return true or the test fails before
        // the history is checked.
        assertTrue(im.getNextImage(new Handler(), NONE, ImageManager.FLAG_FORCE, 0, 1));
        // Exactly one new row per pick: a missing or a doubled history record fails here.
        assertEquals(n + 1, Database.History.getList(db, 0).size());
        // The newest row is the one just recorded, thanks to the distinct added times.
        return Database.History.getList(db, 1).get(0);
    }

    /**
     * Builds the activity, optionally naming an entry through item_id, and blocks for up to 10 s
     * until the list has at least one row. A launch with an empty history therefore times out
     * here.
     */
    private HistoryEntryListActivity launch(Class<? extends HistoryEntryListActivity> c, Database.History entry) throws Exception {
        Intent i = new Intent(app, c);
        // The id travels as a string, the same form the list click puts into the detail intent in
        // selectedEntryOpensDetailActivityWithOnlyItsDetail.
        if (entry != null) i.putExtra("item_id", String.valueOf(entry.getId()));
        final HistoryEntryListActivity a = Robolectric.buildActivity(c, i).setup().get();
        // The list loads asynchronously, so without this wait getCount could still be 0 when the
        // test starts using rows.
        Fixture.waitFor(() -> list(a).getCount() > 0, 10000);
        return a;
    }

    /**
     * Both activity classes host the list fragment under the same id, so detail activities are
     * queried the same way.
     */
    private static HistoryEntryListFragment list(HistoryEntryListActivity a) {
        return (HistoryEntryListFragment) a.getSupportFragmentManager().findFragmentById(R.id.historyentry_list);
    }

    /** Waits until the pager's current page shows the entry and its image; returns that image. */
    private static Bitmap shown(HistoryEntryListActivity a, Database.History entry) throws Exception {
        final ViewPager pager = (ViewPager) a.findViewById(R.id.historyentry_detail_container);
        // A one-element array, because the lambda can only write through an effectively final
        // capture.
        final View[] page = new View[1];
        Fixture.waitFor(() -> {
            // Only the page the pager marks visible to the user counts, so a neighbouring page
            // kept alive off screen cannot satisfy the wait.
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if ((f instanceof HistoryEntryDetailFragment) && f.getUserVisibleHint() && (f.getView() != null)
                        && (((HistoryEntryDetailFragment) f).getItem() != null)
                        && (((HistoryEntryDetailFragment) f).getItem().getId() == entry.getId())) page[0] = f.getView();
            }
            // The image view is filled asynchronously, so the wait needs a drawable as well as the
            // page.
            return (page[0] != null) && (((ImageView) page[0].findViewById(R.id.image)).getDrawable() != null);
        }, 10000);
        // The pager position must equal the list position of the entry, which ties the pager order
        // to the list order.
        assertEquals(list(a).getPositionFromId(entry.getId()).intValue(), pager.getCurrentItem());
        assertEquals(entry.getTitle(), ((TextView) page[0].findViewById(R.id.detail_title)).getText().toString());
        assertEquals(entry.getAuthor(), ((TextView) page[0].findViewById(R.id.detail_author)).getText().toString());
        // Assumes the drawable is a BitmapDrawable; callers then compare its source path or bytes.
        return ((BitmapDrawable) ((ImageView) page[0].findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    private String file(Database.History entry) {
        // The image row is looked up by the entry's 500px id, not by the history id, and the path
        // of its cached full-size file is returned.
        return Database.Image.getFilename(app, Database.Image.getByIdPX(db, entry.getIdPX(), null));
    }

    /** Clicks the options-menu item with this title, as the action bar does. */
    private static void menu(HistoryEntryListActivity a, String title) {
        // A fresh RoboMenu is filled on each call, so the items reflect the activity's state at
        // that moment; clicking one dispatches it as a selection of that item.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        menu.findMenuItem(title).click();
    }

    @Test
    public void listShowsNewestFirstWithThumbnailsAndReloads() throws Exception {
        final HistoryEntryListActivity a = launch(HistoryEntryListActivity.class, null);
        final ListView lv = list(a).getListView();
        // Waits for all three rows and for the bottom row's thumbnail, because thumbnails load
        // after the rows and the bottom one is checked last.
        Fixture.waitFor(() -> (lv.getChildCount() == 3) && (((ImageView) lv.getChildAt(2).findViewById(R.id.thumb)).getDrawable() instanceof BitmapDrawable), 10000);
        for (int i = 0; i < 3; i++) {
            View row = lv.getChildAt(i);
            // Row i holds h[2 - i]: row 0 shows h[2], the newest pick, and row 2 shows h[0].
            assertEquals(h[2 - i].getId(), list(a).getIdFromPosition(i).longValue());
            assertEquals(h[2 - i].getTitle(), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            // The thumbnail must be decoded from the cached thumb file of the matching image, not
            // from the full-size file.
            assertEquals(Database.Image.getFilenameThumb(app, Database.Image.getByIdPX(db, h[2 - i].getIdPX(), null)), shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumb)).getDrawable()).getBitmap()).getCreatedFromPath());
        }

        // A pick made while the list is open must reach it without a relaunch, appearing on top as
        // row 0 of four.
        final Database.History newest = pick();
        Fixture.waitFor(() -> (list(a).getCount() == 4) && (list(a).getIdFromPosition(0) == newest.getId()), 10000);
    }

    @Test
    public void selectedEntryOpensDetailActivityWithOnlyItsDetail() throws Exception {
        HistoryEntryListActivity a = launch(HistoryEntryListActivity.class, null);
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The list-only screen offers no options-menu items; those belong to a shown entry.
        assertEquals(0, menu.size());
        ListView lv = list(a).getListView();
        // Tapping row 1, the middle entry h[1], on a phone-sized screen starts a separate detail
        // activity instead of paging in place.
        lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(HistoryEntryDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(String.valueOf(h[1].getId()), started.getStringExtra("item_id"));

        // Replays the started intent, to show that its item_id alone selects h[1].
        HistoryEntryListActivity d = Robolectric.buildActivity(HistoryEntryDetailActivity.class, started).setup().get();
        assertEquals(file(h[1]), shadowOf(shown(d, h[1])).getCreatedFromPath());
        // The detail activity keeps the list fragment but hides it, so only the pager is visible.
        assertTrue(list(d).isHidden());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPaneSelectionPagesToDetail() throws Exception {
        HistoryEntryListActivity a = launch(HistoryEntryListActivity.class, null);
        // On a two-pane screen the first row, h[2], is shown without any tap.
        assertEquals(file(h[2]), shadowOf(shown(a, h[2])).getCreatedFromPath());
        ListView lv = list(a).getListView();
        // Row 2 is h[0], the oldest entry.
        lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
        shown(a, h[0]);
        assertFalse(list(a).isHidden());
        // No activity is started: in two-pane mode the selection stays inside this screen.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void shareSendsTitleAuthorAndLink() throws Exception {
        HistoryEntryListActivity a = launch(HistoryEntryDetailActivity.class, h[1]);
        shown(a, h[1]);
        menu(a, "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, " by ", the author, a newline, then the photo's public
        // page built from its 500px id.
        assertEquals(h[1].getTitle() + " by " + h[1].getAuthor() + "\nhttp://500px.com/photo/" + h[1].getIdPX(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openOn500pxStartsViewIntent() throws Exception {
        HistoryEntryListActivity a = launch(HistoryEntryDetailActivity.class, h[0]);
        shown(a, h[0]);
        menu(a, "500px");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is built from the 500px id in the same way as the shared text.
        assertEquals("http://500px.com/photo/" + h[0].getIdPX(), view.getDataString());
    }

    /** Deletes the shown entry through the menu and waits for the list to reload. */
    private void delete(final HistoryEntryListActivity a, Database.History entry) throws Exception {
        shown(a, entry);
        menu(a, "Delete");
        // The row is gone as soon as the menu handler returns, before any list reload.
        assertNull(Database.History.getById(db, entry.getId(), null));
        // A count of 2 assumes the three rows setUp created, so this helper only fits tests that
        // have not removed any row before.
        Fixture.waitFor(() -> list(a).getCount() == 2, 10000);
    }

    @Test
    public void deleteRemovesEntryAndSelectsNext() throws Exception {
        HistoryEntryListActivity a = launch(HistoryEntryDetailActivity.class, h[1]);
        // After the middle entry h[1] is removed, the pager must move to h[0], the entry that
        // followed it in the newest-first list.
        delete(a, h[1]);
        shown(a, h[0]);
    }

    @Test
    public void deletingOnlyEntryLeavesNothingToShareOpenPinOrDelete() throws Exception {
        // Two rows are removed directly in the database, so only h[2] remains when the activity
        // starts.
        Database.History.delete(db, h[0].getId());
        Database.History.delete(db, h[1].getId());
        final HistoryEntryListActivity a = launch(HistoryEntryDetailActivity.class, h[2]);
        shown(a, h[2]);
        menu(a, "Delete");
        Fixture.waitFor(() -> list(a).getCount() == 0, 10000);
        // With the list empty, each item is still clicked; none of them may start an activity.
        for (String item : new String[] { "Share", "500px", "Pin", "Delete" }) menu(a, item);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void recreatedDetailViewShowsEntryItPagedTo() throws Exception {
        Intent i = new Intent(app, HistoryEntryDetailActivity.class).putExtra("item_id", String.valueOf(h[1].getId()));
        ActivityController<HistoryEntryDetailActivity> c = Robolectric.buildActivity(HistoryEntryDetailActivity.class, i).setup();
        shown(c.get(), h[1]);
        ((ViewPager) c.get().findViewById(R.id.historyentry_detail_container)).setCurrentItem(0);
        // After paging to position 0, which is h[2], a recreated activity must restore that page
        // and not the entry named by the intent's item_id.
        shown(c.recreate().get(), h[2]);
    }

    /** The pin dialog shown after the Pin item; checks the label names the slider's unit. */
    private static AlertDialog pinDialog(String label) throws Exception {
        // A progress dialog can come first while the image is fetched, so the wait skips it until
        // a showing non-progress dialog is the latest one.
        Fixture.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(label, ((TextView) d.findViewById(R.id.label)).getText().toString());
        return d;
    }

    @Test
    public void pinDownloadsUncachedImageThenPinsChosenOrientationForChosenHours() throws Exception {
        // a cleared cache leaves the history entry without its image
        Database.Image gone = Database.Image.getByIdPX(db, h[1].getIdPX(), null);
        // The cached file goes first, then the image row, leaving the history entry with no image
        // row at all.
        Database.Image.deleteCachedImage(app, db, gone, false);
        Database.Image.delete(db, gone.getId());
        HistoryEntryListActivity a = launch(HistoryEntryDetailActivity.class, h[1]);
        // With no cached file, the page shows an image decoded from bytes rather than from a file
        // path.
        assertNotNull(shadowOf(shown(a, h[1])).getCreatedFromBytes());
        menu(a, "Pin");
        // Pinning an image that is not cached first shows a progress dialog while it is
        // downloaded.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // The slider starts at its default of 24 hours.
        AlertDialog d = pinDialog("24 hours");
        Database.Image pinned = Database.Image.getByIdPX(db, h[1].getIdPX(), null);
        // The pin recreated the image row and wrote its file.
        assertTrue(new File(Database.Image.getFilename(app, pinned)).exists());
        CheckBox portrait = (CheckBox) d.findViewById(R.id.checkPortrait);
        CheckBox landscape = (CheckBox) d.findViewById(R.id.checkLandscape);
        // The checkbox for the image's own orientation is checked and enabled, while the other is
        // off and disabled, so this portrait image can only be pinned for portrait.
        assertTrue(portrait.isChecked() && portrait.isEnabled());
        assertFalse(landscape.isChecked() || landscape.isEnabled());
        ((SeekBar) d.findViewById(R.id.slider)).setProgress(2);
        // Slider step 2 reads 3 hours.
        assertEquals("3 hours", ((TextView) d.findViewById(R.id.label)).getText().toString());
        long before = System.currentTimeMillis();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long until = ProcessHelper.getSharedPreferences(app).getLong(Settings.PREF_PIN_PORTRAIT_UNTIL, 0);
        // The stored end must lie between the click time plus 3 h and the current time plus 3 h,
        // which allows for how long the click took.
        assertTrue((until >= before + 3 * 3600000L) && (until <= System.currentTimeMillis() + 3 * 3600000L));
        // The false argument reads the portrait pin, which names this image; the landscape pin,
        // read with true, stays 0.
        assertEquals(pinned.getId(), Settings.getPinnedImageId(app, false));
        assertEquals(0, Settings.getPinnedImageId(app, true));
    }

    @Test
    public void pinWithSevenDaysCountsDaysForCachedImage() throws Exception {
        // The seven-day purchase flag switches the slider's unit to days.
        ProcessHelper.getSharedPreferences(app).edit().putBoolean(Settings.PREF_PURCHASED_500PX_7DAYS, true).commit();
        HistoryEntryListActivity a = launch(HistoryEntryDetailActivity.class, h[0]);
        shown(a, h[0]);
        menu(a, "Pin");
        AlertDialog d = pinDialog("7 days");
        SeekBar slider = (SeekBar) d.findViewById(R.id.slider);
        slider.setProgress(0);
        // Step 0 reads 1 day.
        assertEquals("1 day", ((TextView) d.findViewById(R.id.label)).getText().toString());
        // Step 1 means 2 days, which the check below expects as 48 hours.
        slider.setProgress(1);
        long before = System.currentTimeMillis();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long until = ProcessHelper.getSharedPreferences(app).getLong(Settings.PREF_PIN_PORTRAIT_UNTIL, 0);
        assertTrue((until >= before + 48 * 3600000L) && (until <= System.currentTimeMillis() + 48 * 3600000L));
        assertEquals(Database.Image.getByIdPX(db, h[0].getIdPX(), null).getId(), Settings.getPinnedImageId(app, false));
    }

    @Test
    public void pinOfUndownloadableImageDropsItsRow() throws Exception {
        // With the cached file removed and the server stopped, the image can be neither read from
        // disk nor downloaded.
        new File(file(h[2])).delete();
        Fixture.server.stop();
        // Cleared so that Fixture.tearDown does not stop the server a second time.
        Fixture.server = null;
        HistoryEntryListActivity a = launch(HistoryEntryDetailActivity.class, h[2]);
        menu(a, "Pin");
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog must close once the download fails.
        Fixture.waitFor(() -> !progress.isShowing(), 10000);
        // The failed download removes the image row.
        assertNull(Database.Image.getByIdPX(db, h[2].getIdPX(), null));
        // No pin dialog followed: the latest dialog is still the progress one.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
    }
}
