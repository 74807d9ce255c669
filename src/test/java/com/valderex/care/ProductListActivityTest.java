/*
 * Drives ProductListActivity under Robolectric against the store server and billing service that
 * AppHost builds fresh before each test. Rows are read as "title | description | cost" strings
 * built from fresh adapter views. AsyncTask work waits in AppHost's queue, so a test can run it
 * all with settle() or step through it stage by stage with runTask and the main looper. The tests
 * cover listing, caching, errors, filtering, searching, playing, buying, downloading, deleting by
 * swipe and the contact links. Started intents are checked through Robolectric shadows.
 */
package com.valderex.care;

import static android.os.Looper.getMainLooper;
import static com.valderex.care.stubs.AppHost.billing;
import static com.valderex.care.stubs.AppHost.launch;
import static com.valderex.care.stubs.AppHost.rowText;
import static com.valderex.care.stubs.AppHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valderex.care.stubs.AppHost;
import com.valderex.care.stubs.BillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class ProductListActivityTest {

    /**
     * The cost part is left open: bundled rows end here, while store rows append a price,
     * "Download", "Waiting" or "Downloading", and a downloaded row again has nothing.
     */
    private static final String BUNDLED_1 = "Morning Stretch | Gentle movement to start the day (00:05) | ";
    private static final String BUNDLED_2 = "Peaceful Garden | A walk through a quiet garden (00:06) | ";
    private static final String BUNDLED_3 = "Sleep Waves | Slow waves to drift off to (00:07) | ";
    private static final String FOREST_WALK = "Forest Walk | Mindful steps under the trees (00:04) | ";
    private static final String OCEAN_BREATH = "Ocean Breath | Breathing with the tide (00:05) | ";
    private static final String NIGHT_RAIN = "Night Rain | Soft rain for a restful night (00:06) | ";

    /**
     * Replaced on every start(), so a test that starts twice works on the second activity.
     */
    private ProductListActivity activity;
    private ListView list;

    @Before
    public void prepare() throws Exception {
        // Each test gets a new server, billing service, URL properties and empty task queue, so
        // purchases from one test never reach another.
        AppHost.prepare();
    }

    private void start() throws InterruptedException {
        activity = launch();
        list = activity.findViewById(R.id.list);
    }

    /**
     * Reads rows through getView with no recycled view, so the strings follow the adapter's data
     * rather than what is drawn.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(rowText(list, i));
        }
        return rows;
    }

    private void tap(int position) {
        // The row's position also serves as its id in the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private File videoFile(String id) {
        // Mirrors the app's download location, with dots in the id turned into underscores:
        // "store.ocean_breath" becomes videos/store_ocean_breath.mp4.
        return new File(activity.getFilesDir(), "videos/" + id.replace('.', '_') + ".mp4");
    }

    private AlertDialog dialog() {
        // Returns the latest dialog of the run, so tests expecting a second dialog reset
        // ShadowDialog first.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void browseListsBundledThenPricedStoreProducts() throws Exception {
        start();
        // Bundled videos come first in fixed order, then store products with the prices the
        // billing service reports.
        assertEquals(Arrays.asList(BUNDLED_1, BUNDLED_2, BUNDLED_3,
                FOREST_WALK + "$2.99", OCEAN_BREATH + "$1.99", NIGHT_RAIN + "$0.99"), rows());
        File files = activity.getFilesDir();
        assertTrue(new File(files, "products.json").exists());
        assertTrue(new File(files, "images/store_forest_walk.png").exists());
    }

    @Test
    public void ownedProductsComeFromTheCacheBeforeTheServerAnswers() throws Exception {
        // Purchasing before start makes billing report the product as owned from the first query.
        billing.purchase("store.night_rain");
        start();
        assertEquals(NIGHT_RAIN + "Download", rowText(list, 5));

        // A second activity starts without settling: one background task and the main looper show
        // the bundled rows plus the owned product from disk; the unowned store products appear
        // only after settle, giving six rows.
        activity = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
        shadowOf(getMainLooper()).idle();
        AppHost.runTask();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(BUNDLED_1, BUNDLED_2, BUNDLED_3, NIGHT_RAIN + "Download"), rows());
        settle();
        assertEquals(6, list.getCount());
    }

    @Test
    public void productListErrorIsShown() throws Exception {
        // the Play Store reports a purchase that the store's server did not see issued
        BillingStandIn otherStore = new BillingStandIn(RuntimeEnvironment.getApplication(), new HashMap<>());
        otherStore.purchase("store.forest_walk");
        AppHost.bind(otherStore);
        start();
        assertEquals("Error downloading product list", shadowOf(dialog()).getTitle().toString());
        assertEquals("Invalid receipt", shadowOf(dialog()).getMessage().toString());
        // After the error only the bundled rows remain.
        assertEquals(Arrays.asList(BUNDLED_1, BUNDLED_2, BUNDLED_3), rows());
    }

    @Test
    public void jsonCategoriesMapToTheFourCategories() throws Exception {
        start();
        // Four products alike except for their category, so each position shows one mapping.
        String json = "{\"products\":["
                + product(1) + "," + product(2) + "," + product(3) + "," + product(7) + "]}";
        List<Product> products = ((ProductListAdapter) list.getAdapter()).productsFromJSONString(json);
        assertEquals(Product.ProductCategory.PRODUCT_CATEGORY_CARE_CHANNEL, products.get(0).getCategory());
        assertEquals(Product.ProductCategory.PRODUCT_CATEGORY_GUIDED_IMAGERY, products.get(1).getCategory());
        assertEquals(Product.ProductCategory.PRODUCT_CATEGORY_NIGHTTIME, products.get(2).getCategory());
        assertEquals(Product.ProductCategory.PRODUCT_CATEGORY_ALL, products.get(3).getCategory());
    }

    /**
     * The id is reused across products, since only the parsed category is checked.
     */
    private static String product(int category) {
        return "{\"product_id\":\"sleep_waves\",\"title\":\"t\",\"subtitle\":\"s\",\"category\":" + category
                + ",\"duration\":1,\"size\":1,\"md5\":\"\",\"tags\":[]}";
    }

    @Test
    public void drawerFiltersByCategory() throws Exception {
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each category filter keeps one bundled and one store product and sets the activity title
        // to its name.
        nav.getMenu().performIdentifierAction(R.id.filter_care, 0);
        assertEquals("C.A.R.E. Channel", activity.getTitle().toString());
        assertEquals(Arrays.asList(BUNDLED_1, FOREST_WALK + "$2.99"), rows());
        nav.getMenu().performIdentifierAction(R.id.filter_guided_imagery, 0);
        assertEquals(Arrays.asList(BUNDLED_2, OCEAN_BREATH + "$1.99"), rows());
        nav.getMenu().performIdentifierAction(R.id.filter_nighttime, 0);
        assertEquals("Nighttime", activity.getTitle().toString());
        assertEquals(Arrays.asList(BUNDLED_3, NIGHT_RAIN + "$0.99"), rows());
        // The all filter brings back all six rows.
        nav.getMenu().performIdentifierAction(R.id.filter_all, 0);
        assertEquals(6, list.getCount());
    }

    @Test
    public void onlyPurchasedCheckboxShowsOwnedProducts() throws Exception {
        billing.purchase("store.ocean_breath");
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The checkbox is the menu item's action view; performClick toggles it and the filter with
        // it.
        CheckBox checkbox = (CheckBox) nav.getMenu().findItem(R.id.filter_purchased).getActionView();
        checkbox.performClick();
        assertTrue(checkbox.isChecked());
        // The owned product shows "Download" because it is owned but not yet on the phone.
        assertEquals(Arrays.asList(OCEAN_BREATH + "Download"), rows());
        checkbox.performClick();
        assertEquals(6, list.getCount());
    }

    @Test
    public void searchMatchesTitleSubtitleAndTags() throws Exception {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The match ignores case: "Walk" finds Forest Walk by its title and Peaceful Garden by
        // "walk" in its subtitle; "relax" appears in no shown text, so Peaceful Garden must match
        // on a tag.
        search.setQuery("Walk", false);
        assertEquals(Arrays.asList(BUNDLED_2, FOREST_WALK + "$2.99"), rows());
        search.setQuery("relax", false);
        assertEquals(Arrays.asList(BUNDLED_2), rows());
        // An empty query restores all six rows.
        search.setQuery("", false);
        assertEquals(6, list.getCount());
    }

    private List<HashMap<String, String>> startedVideos(VideoActivity.PlayAction action) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next one
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // The play action travels as its ordinal; -1 means the extra was missing.
        assertEquals(action.ordinal(), intent.getIntExtra(VideoActivity.PLAY_ACTION, -1));
        // Each map holds an "id" and a "uri" entry.
        return (List<HashMap<String, String>>) intent.getSerializableExtra(VideoActivity.VIDEO_LIST);
    }

    @Test
    public void tappingABundledRowPlaysItsVideo() throws Exception {
        start();
        tap(0);
        List<HashMap<String, String>> videos = startedVideos(VideoActivity.PlayAction.PLAY_ACTION_ONCE);
        assertEquals(1, videos.size());
        assertEquals("morning_stretch", videos.get(0).get("id"));
        // Bundled videos are played from the app's raw resources.
        assertEquals("android.resource://com.valderex.care/" + R.raw.morning_stretch, videos.get(0).get("uri"));
    }

    private List<String> playedFromMenu(int item, VideoActivity.PlayAction action) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(item, 0);
        List<String> ids = new ArrayList<>();
        for (HashMap<String, String> video : startedVideos(action)) {
            ids.add(video.get("id"));
        }
        return ids;
    }

    @Test
    public void shufflePlaysEveryListedVideoOnThePhoneOnce() throws Exception {
        start();
        List<String> ids = playedFromMenu(R.id.action_shuffle, VideoActivity.PlayAction.PLAY_ACTION_ONCE);
        // Shuffle order varies, so the ids are compared as a set and the size check rules out
        // repeats; only the three bundled videos are on the phone.
        assertEquals(new HashSet<>(Arrays.asList("morning_stretch", "peaceful_garden", "sleep_waves")), new HashSet<>(ids));
        assertEquals(3, ids.size());
    }

    @Test
    public void loopPlaysEveryListedVideoOnThePhoneOverAndOver() throws Exception {
        start();
        // Loop keeps the list's order.
        assertEquals(Arrays.asList("morning_stretch", "peaceful_garden", "sleep_waves"),
                playedFromMenu(R.id.action_loop, VideoActivity.PlayAction.PLAY_ACTION_LOOP));
    }

    @Test
    public void buyingStartsTheBuyIntentAndOnlyAPurchaseOwns() throws Exception {
        start();
        tap(3);
        // Tapping an unowned store product starts the buy intent with request code 1001.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A cancelled purchase leaves the row priced.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, billing.unpaid());
        settle();
        assertEquals(FOREST_WALK + "$2.99", rowText(list, 3));

        activity.onActivityResult(1001, Activity.RESULT_OK, billing.purchase("store.forest_walk"));
        // "Waiting" shows as soon as the purchase result arrives, before any background work runs.
        assertEquals(FOREST_WALK + "Waiting", rowText(list, 3));
        settle();
        assertTrue(videoFile("store.forest_walk").exists());
    }

    @Test
    public void downloadShowsProgressWritesTheVideoAndThenPlaysIt() throws Exception {
        billing.purchase("store.ocean_breath");
        start();
        tap(4);
        assertEquals(OCEAN_BREATH + "Waiting", rowText(list, 4));
        // Steps through by hand: the main looper, one background task on its own thread, then one
        // main-looper task, which the next assertion expects to be the first progress update.
        shadowOf(getMainLooper()).idle();
        AppHost.runTask();
        shadowOf(getMainLooper()).runOneTask();
        assertEquals(OCEAN_BREATH + "Downloading", rowText(list, 4));
        ProgressBar progress = list.getAdapter().getView(4, null, list).findViewById(R.id.progress);
        long size = new File("stubs/store/store.ocean_breath.mp4").length();
        // The first update is expected after 2048 bytes: for a 204800-byte file, 2048 / 204800 *
        // 100 rounds to 1.
        assertEquals(Math.round(2048f / size * 100), progress.getProgress());
        settle();

        File video = videoFile("store.ocean_breath");
        assertEquals(size, video.length());
        // Once the file is complete the cost part is empty.
        assertEquals(OCEAN_BREATH, rowText(list, 4));
        tap(4);
        // A downloaded video plays from its file's absolute path.
        assertEquals(video.getAbsolutePath(), startedVideos(VideoActivity.PlayAction.PLAY_ACTION_ONCE).get(0).get("uri"));
    }

    @Test
    public void refusedDownloadShowsTheServersError() throws Exception {
        start();
        // The product id is real but the signature is one the server never issued.
        Intent refused = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"store.forest_walk\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "not issued");
        activity.onActivityResult(1001, Activity.RESULT_OK, refused);
        settle();
        // The dialog shows the server's own error message.
        assertEquals("Error downloading video", shadowOf(dialog()).getTitle().toString());
        assertEquals("No purchase of this video was found", shadowOf(dialog()).getMessage().toString());
        assertFalse(videoFile("store.forest_walk").exists());

        // the same error with a charset in its content type, then an answer that is neither JSON nor video
        AppHost.store.jsonType = "application/json; charset=utf-8";
        // Without this reset, dialog() could return the previous dialog and hide a missing one.
        ShadowDialog.reset();
        activity.onActivityResult(1001, Activity.RESULT_OK, refused);
        settle();
        assertEquals("No purchase of this video was found", shadowOf(dialog()).getMessage().toString());
        // A text/html answer still gives the download error title; its message is not checked.
        AppHost.store.jsonType = "text/html";
        ShadowDialog.reset();
        activity.onActivityResult(1001, Activity.RESULT_OK, refused);
        settle();
        assertEquals("Error downloading video", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void answersWithoutAnnouncedLengthAreReadToTheirEnd() throws Exception {
        // The server then sends answers with no announced length; list, images and video must
        // still arrive whole.
        AppHost.store.chunked = true;
        billing.purchase("store.ocean_breath");
        start();
        assertEquals(OCEAN_BREATH + "Download", rowText(list, 4));
        assertTrue(new File(activity.getFilesDir(), "images/store_forest_walk.png").exists());
        tap(4);
        settle();
        assertEquals(new File("stubs/store/store.ocean_breath.mp4").length(), videoFile("store.ocean_breath").length());
    }

    @Test
    public void tooLittleSpaceShowsNotEnoughSpace() throws Exception {
        billing.purchase("store.ocean_breath");
        start();
        // 100 blocks with none free leaves no room for the download.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
        tap(4);
        settle();
        assertEquals("Not enough space", shadowOf(dialog()).getTitle().toString());
        // The row stays ready to download.
        assertEquals(OCEAN_BREATH + "Download", rowText(list, 4));
    }

    private void swipe(int position) {
        // Touches 10 px below the row's top, drags from x 10 through 200 to 10 px short of the
        // right edge and releases there, well past half the width; idling one second lets the
        // slide-out animation end.
        float y = list.getChildAt(position).getY() + 10;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipingADownloadedRowDeletesItsVideo() throws Exception {
        billing.purchase("store.ocean_breath");
        billing.purchase("store.night_rain");
        start();
        File ocean = videoFile("store.ocean_breath");
        File rain = videoFile("store.night_rain");
        ocean.getParentFile().mkdirs();
        Files.copy(new File("stubs/store/store.ocean_breath.mp4").toPath(), ocean.toPath());
        // The 10-byte file does not match the product's size, unlike the full copy.
        Files.write(rain.toPath(), new byte[10]);
        // Starting again makes the list look for the videos already on the phone.
        start();
        // found again when the list loads only when its size matches
        assertEquals(OCEAN_BREATH, rowText(list, 4));
        assertEquals(NIGHT_RAIN + "Download", rowText(list, 5));

        // Swiping bundled row 0 and the undownloaded row 5 must change nothing; only row 4 loses
        // its file and returns to "Download".
        swipe(0);
        swipe(5);
        swipe(4);
        assertFalse(ocean.exists());
        assertEquals(OCEAN_BREATH + "Download", rowText(list, 4));
        assertNotNull(((Product) list.getItemAtPosition(0)).getVideoUri());
        assertTrue(rain.exists());
    }

    @Test
    public void contactItemsOpenTheirPages() throws Exception {
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each contact item opens an ACTION_VIEW intent with the page at the same index.
        int[] items = { R.id.nav_facebook, R.id.nav_linkedin, R.id.nav_email, R.id.nav_web };
        String[] pages = { "https://www.facebook.com/examplecompany", "https://www.linkedin.com/company/0000000",
                "mailto:info@wellnessvideos.example?subject=C.A.R.E. At Home Android App", "http://www.wellnessvideos.example" };
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], intent.getDataString());
        }

        // Once a package with this name is installed, the first item opens an app-specific page
        // URI instead of the web page.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        nav.getMenu().performIdentifierAction(R.id.nav_facebook, 0);
        assertEquals("fb://page/000000000000000", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
