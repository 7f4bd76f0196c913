/*
 * Downloads every image URL in the source list passed in the intent and shows the images in a
 * full-screen gallery. onCreate records the screen size in static fields, then asyncDownloadImgs
 * shows a spinner and fetches the bitmaps one by one in the background. After each download it
 * rebuilds the gallery adapter, so images appear as they arrive. The post-step rebuilds it once
 * more, removes the spinner and selects the first image.
 */
package com.zenretec.communication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kszj.kwt.R;
import kszj.tools.FilePicLoad;

public class ImageGalleryActivity extends Activity {
    private ImageGallery gallery;
    /**
     * Refreshed in onCreate and again in onConfigurationChanged.
     */
    public static int screenWidth;
    public static int screenHeight;
    private ProgressDialog pdialog;
    private GalleryAdapter sa;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_gallery);
        screenWidth = this.getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
        screenHeight = this.getWindow().getWindowManager()
                .getDefaultDisplay().getHeight();
        gallery = (ImageGallery) findViewById(R.id.gallery);
        gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);

        @SuppressWarnings("unchecked")
        final ArrayList<HashMap<String, Object>> source = (ArrayList<HashMap<String, Object>>) this
                .getIntent().getSerializableExtra("source");
        // Each map in source must hold a "url" entry, read in the background loop.
        asyncDownloadImgs(source);

    }

    public void asyncDownloadImgs(
            final ArrayList<HashMap<String, Object>> source) {
        AsyncTask<Void, Integer, Bitmap> mytask = new AsyncTask<Void, Integer, Bitmap>() {

            // Sized to source and filled by index; slots not yet downloaded are still null when
            // onProgressUpdate rebuilds the adapter, so with three URLs the first update sees
            // [bm0, null, null].
            Bitmap bms[];

            @Override
            protected Bitmap doInBackground(Void... params) {

                bms = new Bitmap[source.size()];
                for (int i = 0; i < source.size(); i++) {
                    Bitmap bm = FilePicLoad.getNetBitMap(source.get(i)
                            .get("url").toString());
                    bms[i] = bm;
                    // Each finished download triggers one adapter rebuild on the main thread.
                    publishProgress(i);

                }
                // The post-step reads the bms field, not this return value.
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // A new adapter over the same array each time, so newly filled slots show up.
                sa = new GalleryAdapter(
                        ImageGalleryActivity.this, bms);
                gallery.setAdapter(sa);
                sa.notifyDataSetChanged();

                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Bitmap result) {

                sa = new GalleryAdapter(
                        ImageGalleryActivity.this, bms);
                gallery.setAdapter(sa);
                // Dismissing quits the spinner thread's Looper through the listener set in
                // showProDialog.
                if (pdialog != null) {
                    pdialog.cancel();
                    pdialog.dismiss();
                }
                sa.notifyDataSetChanged();
                // Jumps to the first image once all downloads are done.
                gallery.setSelection(0, true);
                super.onPostExecute(result);
            }

        };
        // showProDialog blocks until the spinner has shown, so pdialog is set before onPostExecute
        // runs.
        showProDialog("请稍后...");
        mytask.execute();

    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("manager", "onConfigurationChanged...");
        screenWidth = this.getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
        screenHeight = this.getWindow().getWindowManager()
                .getDefaultDisplay().getHeight();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * The spinner lives on its own looper thread; the caller waits until it shows, so the task
     * always finds it in pdialog.
     */
    public void showProDialog(final String mes) {
        final CountDownLatch shown = new CountDownLatch(1);
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // The thread needs its own Looper before the dialog is created, and the dismiss
                // listener quits that Looper.
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                pdialog = new ProgressDialog(ImageGalleryActivity.this);
                pdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        looper.quit();
                    }
                });
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdialog.setTitle("");
                pdialog.setMessage(mes);
                pdialog.setIndeterminate(false);
                pdialog.setCancelable(true);
                pdialog.show();
                // Counting down before loop matters: loop blocks until quit, so a later countDown
                // would hold the caller until dismissal.
                shown.countDown();
                Looper.loop();
            }
        });

        t.start();
        try {
            shown.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
