/*
 * The host's part, standing in for the phone: Robolectric runs the app here. prepare() starts the
 * store server stand-in and points the app's two URL settings at it, binds the billing stand-in as
 * the Play Store would, and tells Robolectric the phone's free space (this machine's); settle()
 * lets the app's background tasks finish. start() is the app's start: it opens ProductListActivity,
 * prints its rows and saves a screenshot to target/screen.png.
 * Run it with: mvn -q test -Dtest=AppHost
 */
package com.valderex.care.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valderex.care.ProductListActivity;
import com.valderex.care.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static BillingStandIn billing;
    private static StoreServer store;
    private static ThreadPoolExecutor tasks;

    public static void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (store != null) {
            store.stop();
        }
        store = new StoreServer(new File("stubs/store"));
        billing = new BillingStandIn(app, store.prices());
        String base = store.start(billing);
        System.setProperty("com.valderex.care.products_url", base + "/products.php");
        System.setProperty("com.valderex.care.download_url", base + "/download.php");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
        // AsyncTask's work runs on one background thread, as on the phone, where settle() can see it
        tasks = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    public static ProductListActivity launch() {
        ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        settle();
        return activity;
    }

    /* Waits for the background tasks and runs what they hand to the main looper, until both are idle */
    public static void settle() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (tasks.getCompletedTaskCount() == tasks.getTaskCount() && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalStateException("the app's background tasks did not finish");
    }

    public static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.description)).getText() + " | "
                + ((TextView) row.findViewById(R.id.cost)).getText();
    }

    @Test
    public void start() throws Exception {
        prepare();
        ProductListActivity activity = launch();
        ListView list = activity.findViewById(R.id.list);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(rowText(list, i));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
