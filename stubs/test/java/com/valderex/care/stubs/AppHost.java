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
import android.os.IBinder;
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
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static BillingStandIn billing;
    public static StoreServer store;
    private static final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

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
        bind(billing);
        int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
        // AsyncTask's work waits here, to run one task after another on a background thread
        tasks.clear();
        // Background work queued here runs only when runTask or settle is called, unlike Android's
        // AsyncTask executor, which starts it on its own.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    /* Binds this service as the Play Store's billing service */
    public static void bind(IBinder service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), service);
    }

    public static ProductListActivity launch() throws InterruptedException {
        ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        settle();
        return activity;
    }

    /* Runs the next AsyncTask's background work on a background thread; false when none waits */
    public static boolean runTask() throws InterruptedException {
        Runnable task = tasks.poll();
        if (task != null) {
            Thread thread = new Thread(task);
            thread.start();
            thread.join();
        }
        return task != null;
    }

    /* Runs the background work and what it hands to the main looper until nothing is left */
    public static void settle() throws InterruptedException {
        do {
            shadowOf(getMainLooper()).idle();
        } while (runTask());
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
