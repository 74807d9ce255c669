/*
 * Shows the product catalogue in a list backed by ProductListAdapter and starts playback of
 * downloaded videos. Tapping a row plays its video once when it is on disk, and otherwise hands
 * the position to the adapter; swiping a row away deletes its video file. The navigation drawer
 * sets the category filter and the purchased-only toggle, and search text narrows the list. The
 * menu plays every listed downloaded video, in order on a loop or shuffled once. All playback goes
 * through selectedProducts, which packs id and uri pairs into an Intent for VideoActivity.
 */
package com.valderex.care;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ProductListActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    private ProductListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Every handler below reads products through this adapter, so it must exist before the
        // list, swipe and filter handlers are wired.
        adapter = new ProductListAdapter(this);

        ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(adapter);

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                Product product = adapter.getItem(position);
                                // Only downloaded, non-bundled videos can be swiped away, so
                                // bundled content and rows without a file stay put.
                                return (!product.getBundled() && product.getVideoUri() != null);
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                // Positions arrive highest first. Each product keeps its row and
                                // only loses its file and uri, and the adapter is refreshed once
                                // after all of them.
                                for (int position : reverseSortedPositions) {
                                    Product product = adapter.getItem(position);
                                    Uri videoUri = product.getVideoUri();
                                    // The stored uri was made from an absolute file path, so its
                                    // path maps back to the file to delete.
                                    File videoFile = new File(videoUri.getPath());
                                    videoFile.delete();
                                    product.setVideoUri(null);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });

        listView.setOnTouchListener(touchListener);
        // The scroll listener comes from the same touch listener, so swiping and scrolling stay
        // coordinated.
        listView.setOnScrollListener(touchListener.makeScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Product product = (Product)parent.getItemAtPosition(position);
                // A product with a uri already has its video; without one the adapter decides what
                // the tap does.
                if (product.getVideoUri() != null) {
                    selectedProduct(product, VideoActivity.PlayAction.PLAY_ACTION_ONCE);
                }
                else {
                    adapter.itemSelected(position, ProductListActivity.this);
                }
            }
        });

        // setup the navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // handle the purchase state checkbox
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        final MenuItem onlyPurchased = navigationView.getMenu().findItem(R.id.filter_purchased);
        // The purchased filter is a checkbox shown as the item's action view. Clicking the box is
        // routed through the drawer handler, so both paths toggle the filter the same way.
        CheckBox checkbox = (CheckBox)onlyPurchased.getActionView();
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductListActivity.this.onNavigationItemSelected(onlyPurchased);
            }
        });

        // select all by default
        NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
        nav.setNavigationItemSelectedListener(this);
        nav.setCheckedItem(R.id.filter_all);
        // setCheckedItem only marks the item, so this direct call is what applies the "all" filter
        // and sets the title at startup.
        onNavigationItemSelected(nav.getMenu().findItem(R.id.filter_all));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 1001 go to the adapter; other request codes are ignored.
        if (requestCode == 1001) {
            adapter.finishedPurchase(resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product_list, menu);

        final MenuItem myActionMenuItem = menu.findItem( R.id.action_search);
        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The filter follows each keystroke. Submit does nothing further and returns true,
                // so the search view takes no action of its own.
                adapter.setFilterString(newText);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_shuffle:
                shuffleVideos();
                break;
            case R.id.action_loop:
                loopVideos();
                break;
            // The search item's work is done by its action view, so selecting it only reports the
            // event as handled.
            case R.id.action_search:
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void loopVideos() {

        List<Product> products = new ArrayList<>();
        // Uses the adapter's current rows, so the active filters and search text decide what
        // plays.
        for(int i = 0; i < adapter.getCount(); i++) {
            products.add(adapter.getItem(i));
        }
        selectedProducts(products, VideoActivity.PlayAction.PLAY_ACTION_LOOP);
    }

    private void shuffleVideos() {

        List<Product> products = new ArrayList<>();
        for(int i = 0; i < adapter.getCount(); i++) {
            products.add(adapter.getItem(i));
        }

        // Seeding with the nanosecond clock gives a different order on each press, and the
        // shuffled list plays once.
        long seed = System.nanoTime();
        Collections.shuffle(products, new Random(seed));
        selectedProducts(products, VideoActivity.PlayAction.PLAY_ACTION_ONCE);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes for every item, including the checkbox toggle.
        drawer.closeDrawer(GravityCompat.START);

        switch(item.getItemId()) {

            case R.id.filter_all:
            {
                setTitle(item.getTitle());
                adapter.setFilterCategory(Product.ProductCategory.PRODUCT_CATEGORY_ALL);
            }
            break;

            case R.id.filter_care:
            {
                setTitle(item.getTitle());
                adapter.setFilterCategory(Product.ProductCategory.PRODUCT_CATEGORY_CARE_CHANNEL);
            }
            break;

            case R.id.filter_guided_imagery:
            {
                setTitle(item.getTitle());
                adapter.setFilterCategory(Product.ProductCategory.PRODUCT_CATEGORY_GUIDED_IMAGERY);
            }
            break;

            case R.id.filter_nighttime:
            {
                setTitle(item.getTitle());
                adapter.setFilterCategory(Product.ProductCategory.PRODUCT_CATEGORY_NIGHTTIME);
            }
            break;

            case R.id.filter_purchased:
            {
                CheckBox cb = (CheckBox)item.getActionView();
                // Flips the item's checked state, then mirrors it onto the checkbox and the
                // filter. Example: an unchecked item is tapped, the item and checkbox both become
                // checked, and setFilterPurchased(true) is called.
                item.setChecked(!item.isChecked());
                cb.setChecked(item.isChecked());
                adapter.setFilterPurchased(cb.isChecked());
            }
            break;

            case R.id.nav_facebook:
            {
                Intent browserIntent;
                try {
                    // getPackageInfo throws when the Facebook app is not installed, so the catch
                    // falls back to opening the page in a browser.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                }
                catch (Exception ex) {
                    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplecompany"));
                }
                startActivity(browserIntent);
                FlurryAgent.logEvent("User visited Facebook");
            }
            break;

            case R.id.nav_linkedin:
            {
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.linkedin.com/company/0000000")
                );
                startActivity(browserIntent);
                FlurryAgent.logEvent("User visited LinkedIn");
            }
            break;

            case R.id.nav_email:
            {
                Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@wellnessvideos.example?subject=C.A.R.E. At Home Android App"));
                startActivity(emailIntent);
            }
            break;

            case R.id.nav_web:
            {
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://www.wellnessvideos.example")
                );
                startActivity(browserIntent);
                FlurryAgent.logEvent("User visited website");
            }
            break;
        }

        // Every item counts as handled, including ids with no matching case.
        return true;
    }

    private void selectedProduct(Product product, VideoActivity.PlayAction action) {
        List<Product> products = new ArrayList<>();
        products.add(product);
        selectedProducts(products, action);
    }

    /**
     * Products without a video are skipped. If none remain, no activity is started and the press
     * does nothing.
     */
    private void selectedProducts(List<Product> products, VideoActivity.PlayAction action) {

        // add the videos to a list
        List<HashMap<String,String>> videos = new ArrayList<>();
        for (Product product : products) {
            if (product.getVideoUri() != null) {
                HashMap<String, String> videoData = new HashMap<>();
                videoData.put("id", product.getProductID());
                videoData.put("uri", product.getVideoUri().toString());
                videos.add(videoData);
            }
        }

        // play the videos we have already downloaded
        if(videos.size() > 0) {
            Intent intent = new Intent(this, VideoActivity.class);
            // The action travels as its ordinal, which VideoActivity turns back into a PlayAction.
            intent.putExtra(VideoActivity.PLAY_ACTION, action.ordinal());
            // The list of HashMaps goes out as a Serializable extra. Each entry carries the "id"
            // and "uri" keys that VideoActivity reads.
            intent.putExtra(VideoActivity.VIDEO_LIST, (Serializable)videos);
            startActivity(intent);
        }
    }
}
