/*
 * Downloads a purchased product's video over HTTP and reports progress to a listener. download
 * checks that the purchase data, signature and target file exist, then starts an AsyncTask that
 * POSTs a JSON receipt, follows redirects, and streams an "application/mp4" answer into the file
 * while publishing fractional progress. Any other answer is read whole and becomes an Error, taken
 * from the JSON "error" field when the answer is JSON. The shared status field moves from WAITING
 * through STARTED and DOWNLOADING to FINISHED, and onDownloadFinish always ends the sequence, with
 * success meaning no error was recorded.
 */
package com.valderex.care;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDownloader {

    /**
     * Written by the task as it runs: WAITING when the task is built, STARTED on the UI thread,
     * DOWNLOADING from the background thread once a 200 answer arrives, and FINISHED after the
     * background work ends, whether or not it failed.
     */
    private DownloaderStatus status;
    /**
     * Null until the first progress update, then the last fraction between 0 and 1 published by
     * the task.
     */
    private Float progress;
    private Product product;

    public DownloaderStatus getStatus() { return status; }
    public Float getProgress() { return progress; }
    public Product getProduct() { return product; }

    public ProductDownloader(Product product) {
        this.product = product;
    }

    public void download(File file, OnDownloadProgressListener listener) {

        // Returns without any listener call, so a caller waiting for onDownloadStart hears nothing
        // when a field is missing.
        if (product.getPurchaseDataSignature() == null ||
                product.getPurchaseData() == null ||
                file == null)
            return;

        try {
            DownloadVideoTask downloadTask = new DownloadVideoTask(file, listener);
            // A system property can override the endpoint, otherwise the built-in default is used.
            // The URL is built before execute, so a malformed property value is caught below and
            // only logged.
            downloadTask.execute(new URL(System.getProperty("com.valderex.care.download_url", "http://www.videoshop.example/download.php")));

        } catch (MalformedURLException e) {
            Log.d(getClass().toString(), e.getMessage());
        }

    }

    private class DownloadVideoTask extends AsyncTask<URL,Float,Void> {

        File file;
        /**
         * Set by the background thread on any failure and read in onPostExecute, where null means
         * success.
         */
        Error error;
        JSONObject receiptData;
        OnDownloadProgressListener listener;

        public DownloadVideoTask(File file, OnDownloadProgressListener listener) {
            this.file = file;
            this.listener = listener;
            status = DownloaderStatus.DOWNLOADER_STATUS_WAITING;
            // Built once up front so the same JSON serves both the declared length and the written
            // body.
            receiptData = buildReceiptData(product.getPurchaseData(),
                product.getPurchaseDataSignature());
        }

        @Override
        protected void onPreExecute() {
            status = DownloaderStatus.DOWNLOADER_STATUS_STARTED;
            listener.onDownloadStart(ProductDownloader.this);
        }

        @Override
        protected Void doInBackground(URL... url) {

            try {
                // downloadVideo always returns null, and its value only fills the AsyncTask's Void
                // result.
                return downloadVideo(url[0]);
            } catch (IOException e) {
                error = new Error(e.getMessage());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Float ... progress) {
            ProductDownloader.this.progress = progress[0];
            listener.onDownloadProgress(ProductDownloader.this, progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            status = DownloaderStatus.DOWNLOADER_STATUS_FINISHED;
            listener.onDownloadFinish(ProductDownloader.this, error == null, error);
        }

        protected Void downloadVideo(URL url) throws IOException {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file

                // setup the connection
                connection.setReadTimeout(0);
                // A timeout of 0 means wait indefinitely for both connect and read.
                connection.setConnectTimeout(0);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The declared length must equal the bytes written below. Both come from
                // toString().getBytes() with the default charset, so they agree.
                connection.setFixedLengthStreamingMode(receiptData.toString().getBytes().length);
                connection.setRequestProperty("Connection", "close");
                connection.connect();

                // write the data
                output = new BufferedOutputStream(connection.getOutputStream());
                output.write(receiptData.toString().getBytes());
                output.flush();

                // if we have to get a redirect we loop until we have a HTTP OK
                int response;
                boolean redirect = false;
                do {
                    // For 301, 302 and 303 the loop reads the Location header, opens a fresh
                    // connection with default settings and asks again. Any other non-200 code ends
                    // the loop.
                    response = connection.getResponseCode();
                    redirect = false;

                    if (response != HttpURLConnection.HTTP_OK) {
                        if (response == HttpURLConnection.HTTP_MOVED_TEMP
                                || response == HttpURLConnection.HTTP_MOVED_PERM
                                || response == HttpURLConnection.HTTP_SEE_OTHER)
                            redirect = true;
                    }

                    if (redirect) {

                        // close the old connection
                        connection.disconnect();

                        // connect to the redirected url
                        String newUrl = connection.getHeaderField("Location");
                        url = new URL(newUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                    }
                } while (redirect);

                // A non-200 answer becomes the error using the server's response message, and the
                // finally block still disconnects and closes the streams.
                if (response != HttpURLConnection.HTTP_OK) {
                    Log.d(getClass().toString(), connection.getResponseMessage());
                    error = new Error(connection.getResponseMessage());
                    return null;
                }

                status = DownloaderStatus.DOWNLOADER_STATUS_DOWNLOADING;

                // download the file
                input = connection.getInputStream();
                String responseType = connection.getContentType();

                // Only an exact "application/mp4" is saved. A JSON type carrying parameters such
                // as a charset still matches the startsWith check below.
                if (!responseType.equals("application/mp4")) {

                    byte[] body = readToEnd(input);

                    if (responseType.startsWith("application/json")) {
                        String errorString = new String(body);
                        JSONObject errorReport = new JSONObject(errorString);
                        // getString throws when the key is missing, and the outer catch then
                        // records that exception's message instead.
                        String errorMessage = errorReport.getString("error");
                        error = new Error(errorMessage);
                    } else {
                        error = new Error("Unexpected answer: " + responseType);
                    }

                } else {

                    output = new FileOutputStream(file);

                    int read;
                    // getContentLength returns -1 when no length is announced, so the loop then
                    // runs until read reports end of stream. Example: with 10000 bytes announced,
                    // a first 2048-byte read leaves 7952 remaining and publishes 2048/10000 =
                    // 0.2048.
                    int dataLength = connection.getContentLength();
                    int bytesRemaining = dataLength;
                    byte data[] = new byte[2048];
                    while (bytesRemaining > 0 || dataLength < 0) {
                        read = input.read(data, 0, data.length);
                        // with no announced length (chunked) the video ends with the stream
                        if (read < 0 && dataLength < 0)
                            break;
                        bytesRemaining -= read;
                        // With no announced length, progress stays 0 throughout.
                        float progress = dataLength > 0 ? (float) (dataLength - bytesRemaining) / dataLength : 0;
                        publishProgress(progress);

                        output.write(data, 0, read);
                    }

                    // Set only after the whole body has been written.
                    product.setVideoUri(Uri.parse(file.getAbsolutePath()));
                }

            } catch (Exception e) {
                // JSON and I/O failures land here alike, so the listener sees them all as an Error
                // rather than an exception.
                Log.d(getClass().toString(), e.toString());
                error = new Error(e.getMessage());
            } finally {
                // Runs on every path, including the early return for a non-200 answer. An
                // IOException from close escapes to doInBackground, which records it.
                connection.disconnect();

                if (input != null)
                    input.close();

                if (output != null)
                    output.close();
            }
            return null;
        }

        /**
         * Produces {"receipt-data": [{"purchase": ..., "signature": ...}], "product_id": ...}. The
         * array is empty when either value is null, though download already refuses that case.
         */
        protected JSONObject buildReceiptData(String purchase, String signature) {

            Map<String, Object> data = new LinkedHashMap<>();
            JSONArray receiptData = new JSONArray();

            if (purchase != null && signature != null) {
                Map<String, String> receipt = new LinkedHashMap<>();
                receipt.put("purchase", purchase);
                receipt.put("signature", signature);
                receiptData.put(new JSONObject(receipt));
            }

            data.put("receipt-data", receiptData);
            data.put("product_id", product.getProductID());
            return new JSONObject(data);
        }
    }

    // reads an answer to its end: a chunked answer announces no length
    static byte[] readToEnd(InputStream input) throws IOException {
        // Buffers the whole body in memory through 2048-byte reads until read returns -1, so it
        // suits only the short non-video answers.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] data = new byte[2048];
        int read;
        while ((read = input.read(data)) != -1)
            body.write(data, 0, read);
        return body.toByteArray();
    }

    public enum DownloaderStatus {
        DOWNLOADER_STATUS_WAITING,
        DOWNLOADER_STATUS_STARTED,
        DOWNLOADER_STATUS_DOWNLOADING,
        DOWNLOADER_STATUS_FINISHED
    };

    /**
     * AsyncTask delivers these on the UI thread: start before the request, progress once per read
     * chunk, and finish once at the end.
     */
    public interface OnDownloadProgressListener {
        void onDownloadStart(ProductDownloader downloader);
        void onDownloadProgress(ProductDownloader downloader, Float progress);
        void onDownloadFinish(ProductDownloader downloader, boolean success, Error error);
    }
}
