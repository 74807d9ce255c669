/*
 * Presents a filterable list of video products and drives their purchase and download. Binding the
 * in-app billing service in the constructor starts LoadProductListTask. That task parses the
 * bundled product JSON and the cached server list, asks billing for owned items, and then starts
 * DownloadProductListTask to post purchase receipts to the server and price the products it
 * returns. Both tasks store their results in bundledProducts and serverProducts, and every filter
 * setter and task completion calls applyFilters to rebuild the visible items. Selecting a row
 * either launches a billing buy intent or starts a ProductDownloader, whose callbacks redraw rows
 * through notifyDataSetChanged.
 */
package com.valderex.care;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter's own item list holds only the filtered subset; the full data lives in the two
 * product lists below and is copied in by applyFilters.
 */
public class ProductListAdapter extends ArrayAdapter<Product> {
	/**
	 * Products parsed from the raw products resource and flagged as bundled. It is null until
	 * LoadProductListTask finishes, and applyFilters adds nothing while both lists are null, so no
	 * rows exist before then.
	 */
	private List<Product> bundledProducts;
	/**
	 * Server-side products. LoadProductListTask first sets it to the owned items found in the
	 * cache, and DownloadProductListTask later replaces it with the priced server response.
	 */
	private List<Product> serverProducts;
	/**
	 * Null until the billing connection is made and again after a disconnect. itemSelected and
	 * both list tasks call it without a null check, so they need the connection to be up.
	 */
	private IInAppBillingService iabService;
	/**
	 * The product load starts only from onServiceConnected, so no list appears until billing
	 * binds.
	 */
	ServiceConnection serviceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			iabService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iabService = IInAppBillingService.Stub.asInterface(service);
			
			/* Convert to a list of products up-front */
			try {
				// The task must start after the assignment above, because loadProductList calls
				// getPurchases on iabService.
				LoadProductListTask task = new LoadProductListTask();
				task.execute();
			} catch (Exception ex) {
				
			}
		}
	};
	/**
	 * Active downloaders, at most one per product. downloadProduct checks this list before adding,
	 * the finish callback removes the entry, and getView searches it to draw progress.
	 */
	private List<ProductDownloader> downloads;
	private boolean filterPurchased;
	private String filterTag;
	private Product.ProductCategory filterCategory;
	private boolean filterDownloaded;

	/**
	 * Starts with an empty item list, empty filter text and the ALL category. The resource id -1
	 * is never inflated because getView inflates its own row layout.
	 */
	public ProductListAdapter(Context context) {
		super(context, -1, new ArrayList<Product>());
		
		downloads = new ArrayList<ProductDownloader>();
		filterTag = "";
		filterCategory = Product.ProductCategory.PRODUCT_CATEGORY_ALL;
		
		/* Connect in-app billing service */
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the store app's billing service; Android 5.0 and
		// later throw on implicit service intents.
		serviceIntent.setPackage("com.android.vending");
		getContext().bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
	}

	public boolean filterPurchased() {
		return filterPurchased;
	}
	/**
	 * Each setter re-runs applyFilters, so the visible list reflects the new value at once.
	 */
	public void setFilterPurchased(boolean filter) {
		filterPurchased = filter;
		applyFilters();
	}
	
	public Product.ProductCategory getFilterCategory() {
		return filterCategory;
	}
	public void setFilterCategory(Product.ProductCategory category) {
		filterCategory = category;
		applyFilters();
	}
	
	public String getFilterString() {
		return filterTag;
	}
	public void setFilterString(String tag) {
		filterTag = tag;
		applyFilters();
	}
	
	/**
	 * Unbinds only while iabService is set; after onServiceDisconnected it is null, so no unbind
	 * is attempted.
	 */
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		
		/* Disconnect in-app billing service */
		if (iabService != null) {
			getContext().unbindService(serviceConn);
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks, then parses the text. read returns -1
	 * at the end, and a zero-length read just loops again. Closing the stream is left to the
	 * caller.
	 */
	protected ArrayList<Product> productsFromInputStream(InputStream inputStream) throws InvalidProductsResponseException, IOException {
		Reader reader = new InputStreamReader(inputStream, "UTF-8");        
		int nRead;
		int bufferLen = 1024;
		char[] buffer = new char[bufferLen];
		StringBuffer bufferString = new StringBuffer();
		
	    do {
	    	nRead = reader.read(buffer, 0, bufferLen);
	    	if (nRead > 0) {
	    		bufferString.append(buffer, 0, nRead);
	    	}
	    } while (nRead != -1);
	    
	    return productsFromJSONString(bufferString.toString());
	}
	
	/**
	 * Expects a JSON object with an optional status and a products array. A missing status counts
	 * as 0; any other value throws with the error text. Every product needs product_id, title,
	 * subtitle, category, duration, size, md5 and tags. A missing key raises JSONException, which
	 * discards the whole list rather than the one product, and an empty list is returned.
	 */
	protected ArrayList<Product> productsFromJSONString(String data) throws InvalidProductsResponseException {
		ArrayList<Product> products;
		
		try {
		    JSONObject jsonData = new JSONObject(data);
		    int status = jsonData.has("status") ? jsonData.getInt("status") : 0; 
			if (status != 0) {
				throw new InvalidProductsResponseException(jsonData.getString("error"));
			}
			JSONArray jsonProducts = jsonData.getJSONArray("products");
			products = new ArrayList<Product>(jsonProducts.length());
			for (int i = 0; i < jsonProducts.length(); i++) {
				/* Extract basic info */
				JSONObject jsonProduct = jsonProducts.getJSONObject(i);
				Product p = new Product(jsonProduct.getString("product_id"));
				p.setTitle(jsonProduct.getString("title"));
				p.setDescription(jsonProduct.getString("subtitle"));
				// Codes 1 to 3 map to the three categories. Any other number, such as 0 or 7,
				// becomes ALL, and such a product then shows only while the category filter is
				// ALL.
				switch (jsonProduct.getInt("category")) {
				case 1:
					p.setCategory(Product.ProductCategory.PRODUCT_CATEGORY_CARE_CHANNEL);
					break;
				case 2:
					p.setCategory(Product.ProductCategory.PRODUCT_CATEGORY_GUIDED_IMAGERY);
					break;
				case 3:
					p.setCategory(Product.ProductCategory.PRODUCT_CATEGORY_NIGHTTIME);
					break;
				default:
					p.setCategory(Product.ProductCategory.PRODUCT_CATEGORY_ALL);
					break;
				}
				p.setDuration(jsonProduct.getLong("duration"));
				p.setSize(jsonProduct.getInt("size"));
				p.setMD5(jsonProduct.getString("md5"));
				JSONArray jsonTags = jsonProduct.getJSONArray("tags");
				List<String> tags = new ArrayList<String>(jsonTags.length());
				for (int j = 0; j < jsonTags.length(); j++) {
					tags.add(jsonTags.getString(j));
				}
				p.setTags(tags);
			
				/* Load the image. */
				File dir = new File(getContext().getFilesDir(), "images");
				// The cache name is the lower-cased ID with dots turned into underscores, so ID
				// Care.Rain becomes care_rain.png. DownloadProductImageTask writes to the same
				// name.
				String filename = p.getProductID().toLowerCase().replace('.', '_') + ".png";
				File file = new File(dir, filename);
				if (file.exists()) {
					/* We have a cached image. Use it. */
					Drawable image = Drawable.createFromPath(file.getAbsolutePath());
					p.setImage(image);
				} else {
					Resources res = getContext().getResources();
				    // The bundled drawable name keeps the ID as lower case plus _small, so ID Rain
				    // looks for rain_small. getIdentifier returns 0 when no such resource exists.
				    filename = p.getProductID().toLowerCase() + "_small";
				    int resid = res.getIdentifier(filename, "drawable", getContext().getPackageName());
					if (resid > 0) {
						/* We have a bundled image. */
						Drawable image = res.getDrawableForDensity(resid, DisplayMetrics.DENSITY_DEFAULT);
						p.setImage(image);
					} else {
						/* We need to download an image and cache it. */
						URL imageURL = new URL(jsonProduct.getString("small_preview_url"));
						DownloadProductImageTask task = new DownloadProductImageTask(this, p);
						task.execute(imageURL);
						/* Placeholder */
						Drawable image = res.getDrawableForDensity(R.drawable.placeholder, DisplayMetrics.DENSITY_DEFAULT);
						p.setImage(image);
					}
				}
				
				/* Look for a saved video */
				dir = new File(getContext().getFilesDir(), "videos");
				filename = p.getProductID().toLowerCase().replace('.', '_');
				file = new File(dir, filename + ".mp4");
				// A saved video counts only when its byte length equals the size from the JSON. A
				// partial file of 5,000,000 bytes against a size of 5,242,880 is ignored, and the
				// raw resource lookup runs instead.
				if (file.exists() && file.length() == p.getSize()) {
					Uri videoUri = Uri.fromFile(file);
				    p.setVideoUri(videoUri);
				} else {
					Resources res = getContext().getResources();
					// The raw resource name is the same underscore form used for the saved file,
					// without the extension.
					int resid = res.getIdentifier(filename, "raw", getContext().getPackageName());
					/* If it exists, use the raw resource. Otherwise it will be null. */
					if (resid > 0) {
						// Builds an android.resource URI from the package name and the numeric
						// resource id; a product with neither a file nor a resource keeps a null
						// video URI.
						Uri videoUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resid);
					    p.setVideoUri(videoUri);
					}	
				}
				
				/* Add the product to the collection */
				products.add(p);
			}
		} catch (JSONException | MalformedURLException ex) {
			products = new ArrayList<Product>();
		}
		
		return products;
	}
	
	/**
	 * Rebuilds the adapter contents from bundled products first, then server products, keeping
	 * those that pass all four tests. clear and each add notify observers. A product present in
	 * both lists is added twice, since nothing removes duplicates.
	 */
	protected void applyFilters() {
		clear();

		String filterString = filterTag.toLowerCase();
		List<Product> eligibleProducts = new ArrayList<Product>();
		if (bundledProducts != null) {
			eligibleProducts.addAll(bundledProducts);
		}
		if (serverProducts != null) {
			eligibleProducts.addAll(serverProducts);
		}
		Iterator<Product> iter = eligibleProducts.iterator();
		while (iter.hasNext()) {
		    Product product = iter.next();
		    // Empty filter text passes every product; otherwise a substring match in the title,
		    // the description or any tag is enough.
		    boolean stringTest = (filterTag.length() == 0 || product.getTitle().toLowerCase().contains(filterString) || product.getDescription().toLowerCase().contains(filterString) || productContainsTag(product, filterString));
			boolean purchasedTest = (!filterPurchased || product.getPurchased());
			boolean categoryTest = (filterCategory == Product.ProductCategory.PRODUCT_CATEGORY_ALL || product.getCategory() == filterCategory);
			boolean downloadedTest = (!filterDownloaded || product.getVideoUri() != null);
			if (stringTest && purchasedTest && categoryTest && downloadedTest) {
				add(product);
			}
		}
	}
	
	/**
	 * Returns true at the first tag that contains testTag as a substring, and false for an empty
	 * tag list.
	 */
	protected boolean productContainsTag(Product p, String testTag) {
		boolean containsTag = false;
		for (String tag : p.getTags()) {
			containsTag = tag.contains(testTag);
			if (containsTag) {
				break;
			}
		}
		return containsTag;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		View rowView = convertView;

		/* Inflate a new row if there is none to reuse */
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_layout, parent, false);
		}

		/* Retrieve the item */
		Product product = getItem(position);
		ProductDownloader downloader = null;
		for (ProductDownloader dl : downloads) {
			if (dl.getProduct().equals(product)) {
				downloader = dl;
				break;
			}
		}
		
		/* Set values */
		TextView titleView = (TextView)rowView.findViewById(R.id.title);
		titleView.setText(product.getTitle());
		View progressContainer = rowView.findViewById(R.id.progress_container);
		ProgressBar progressBar = (ProgressBar)rowView.findViewById(R.id.progress);
		TextView costView = (TextView)rowView.findViewById(R.id.cost);

		/* Indicators etc */
		if (!bundledProducts.contains(product)) {
			if (downloader != null) {
				switch (downloader.getStatus()) {
				case DOWNLOADER_STATUS_WAITING:
						progressContainer.setVisibility(View.INVISIBLE);
						progressBar.setIndeterminate(true);
						progressBar.setProgress(0);
						costView.setText("Waiting");
					break;
				case DOWNLOADER_STATUS_STARTED:
						progressContainer.setVisibility(View.VISIBLE);
						progressBar.setIndeterminate(false);
						progressBar.setProgress(0);
						costView.setText("Waiting");
					break;
				case DOWNLOADER_STATUS_DOWNLOADING:
						progressContainer.setVisibility(View.VISIBLE);
						progressBar.setIndeterminate(false);
						// Progress is treated as a fraction of one: 0.374 rounds to 37 on the
						// default 0 to 100 bar.
						progressBar.setProgress(Math.round(downloader.getProgress() * 100));
						costView.setText("Downloading");
					break;
				case DOWNLOADER_STATUS_FINISHED:
						progressContainer.setVisibility(View.INVISIBLE);
						progressBar.setIndeterminate(true);
						progressBar.setProgress(100);
						costView.setText("Complete");
					break;
				default:
					break;
				}
			} else {
					progressContainer.setVisibility(View.GONE);
				String costText;
				if (product.getPurchased()) {
					if (product.getVideoUri() != null) {
						costText = "";
					} else {
						costText = "Download";
					}
				} else {
					costText = product.getPrice();
				}
				costView.setText(costText);
			}
		} else {
				progressContainer.setVisibility(View.GONE);
			costView.setText("");
		}
		
		TextView descriptionView = (TextView)rowView.findViewById(R.id.description);
		// Duration is in seconds: 125 gives floor(2.08) = 2 minutes and 125 - 120 = 5 seconds,
		// shown as (02:05). Minutes are not capped at 59, so 3725 shows 62:05.
		long minutes = (long)Math.floor(product.getDuration() / 60D);
		long seconds = product.getDuration() - minutes * 60;
		String durationString = String.format("%s (%02d:%02d)", product.getDescription(), minutes, seconds);
		descriptionView.setText(durationString);
		ImageView iconView = (ImageView)rowView.findViewById(R.id.icon);
		iconView.setImageDrawable(product.getImage());
		
		return rowView;
	}

	/**
	 * Checks free space on the data partition first. With enough room, a purchased product starts
	 * downloading and an unpurchased one launches the billing buy flow.
	 */
	public void itemSelected(int position, Activity activity) {
		Product p = getItem(position);
		
		/* Check if we have enough space on the device. */
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Both values are widened to long before multiplying, so 4096-byte blocks times 1,000,000
		// free blocks gives about 4 GB without int overflow.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableSpace = availableBlocks * blockSize;
		
		// Compares against the product size alone, so a 300 MB product with 250 MB free shows the
		// dialog and nothing else happens.
		if (availableSpace < p.getSize()) {
			/* Not enough space to download */
			new AlertDialog.Builder(getContext())
			.setTitle("Not enough space")
			.setMessage("You do not have enough space available on internal storage to download this product. " +
			            "You need " + _bytesToHuman(p.getSize()) + " free to continue.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	/* no-op */
			    }
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		} else {
			/* We have space, continue */
			if (p.getPurchased()) {
				/* Start downloading */
				downloadProduct(p);
			} else {
				/* Purchase product */
				try {
					// Uses billing API version 3, item type inapp and no developer payload. A
					// response code other than 0 does nothing visible, and any exception is only
					// logged.
					Bundle buyIntentBundle = iabService.getBuyIntent(3, getContext().getPackageName(), p.getProductID(), "inapp", null);
					if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						// Request code 1001 identifies this purchase when the activity receives
						// its result; finishedPurchase takes that result code and intent.
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
					}
				} catch (Exception ex) {
					Log.d(getClass().toString(), ex.toString());
				}
			}
		}
	}
	
	/**
	 * Formats with at most two decimals and drops trailing zeros, so 1.5 gives 1.5 and 2.0 gives
	 * 2.
	 */
	private String _floatForm(double d) {
	       return new DecimalFormat("#.##").format(d);
	}
	/**
	 * Picks the largest binary unit that does not exceed size: 1023 gives 1023 bytes, 1536 gives
	 * 1.5 Kb and 5,242,880 gives 5 Mb.
	 */
	private String _bytesToHuman(long size) {
		  long Kb = 1024;
		  long Mb = Kb * 1024;
		  long Gb = Mb * 1024;
		  long Tb = Gb * 1024;
		  long Pb = Tb * 1024;
		  long Eb = Pb * 1024;
		 
		  if (size <  Kb)                 return _floatForm(        size     ) + " bytes";
		  if (size >= Kb && size < Mb)    return _floatForm((double)size / Kb) + " Kb";
		  if (size >= Mb && size < Gb)    return _floatForm((double)size / Mb) + " Mb";
		  if (size >= Gb && size < Tb)    return _floatForm((double)size / Gb) + " Gb";
		  if (size >= Tb && size < Pb)    return _floatForm((double)size / Tb) + " Tb";
		  if (size >= Pb && size < Eb)    return _floatForm((double)size / Pb) + " Pb";
		  if (size >= Eb)                 return _floatForm((double)size / Eb) + " Eb";
		 
		  return "???";
	}
	
	/**
	 * RESPONSE_CODE defaults to 0, so a missing extra counts as success when the result is
	 * RESULT_OK. Only serverProducts is searched, so a bundled product ID finds no match, and a
	 * JSON error is only logged.
	 */
	public void finishedPurchase(int resultCode, Intent data) {
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			/* Success: purchased */
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String purchaseDataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			try {
				JSONObject purchaseObject = new JSONObject(purchaseData);
				String productID = purchaseObject.getString("productId");
				for (Product p : serverProducts) {
					if (p.getProductID().equals(productID)) {
						/* Update product data */
						p.setPurchaseData(purchaseData);
						p.setPurchaseDataSignature(purchaseDataSignature);
						/* Download */
						downloadProduct(p);
						break;
					}
				}
			} catch (Exception ex) {
				Log.d(getClass().toString(), ex.getMessage());
			}
		}
	}
	
	/**
	 * Ignores the request if a downloader for an equal product is already in downloads. The target
	 * path uses the same underscore naming as the saved-video check, so a finished file is found
	 * on the next load when its length matches the size.
	 */
	private void downloadProduct(Product p) {
		boolean isDownloading = false;
		for (ProductDownloader pd : downloads) {
			if (pd.getProduct().equals(p)) {
				isDownloading = true;
				break;
			}
		}
		if (!isDownloading) {
			File dir = new File(getContext().getFilesDir(), "videos");
			// mkdirs returns false when the directory already exists, hence the isDirectory
			// fallback; if neither holds, nothing is downloaded and no error is shown.
			if (dir.mkdirs() || dir.isDirectory()) {
				String filename = p.getProductID().toLowerCase().replace('.', '_');
				File file = new File(dir, filename + ".mp4");
				
				/* Create a downloader and start downloading */
				ProductDownloader downloader = new ProductDownloader(p);
				downloads.add(downloader);
				downloader.download(file, new ProductDownloader.OnDownloadProgressListener() {
					@Override
					public void onDownloadStart(ProductDownloader downloader) {
						/* Rebuild list to show download */
						notifyDataSetChanged();
					}
					@Override
					public void onDownloadProgress(ProductDownloader downloader, Float progress) {
						/* Rebuild list to update download */
						notifyDataSetChanged();
					}
					@Override
					public void onDownloadFinish(ProductDownloader downloader, boolean success, Error err) {
						// Removing the downloader first makes getView fall back to the idle row
						// state on the redraw that follows.
						downloads.remove(downloader);
						/* Rebuild list to update download */
						notifyDataSetChanged();
						
						// A failure reported with a null err shows no dialog.
						if (!success && err != null) {
							/* Download failed. Show error. */
							new AlertDialog.Builder(getContext())
							.setTitle("Error downloading video")
							.setMessage(err.getMessage())
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							        /* no-op */
							    }
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Raised when the product JSON carries a non-zero status; its message is the server's error
	 * text.
	 */
	private class InvalidProductsResponseException extends Exception {
		public InvalidProductsResponseException() {
		    super();
		}
		
		public InvalidProductsResponseException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	/**
	 * Fetches one product's preview image in the background and swaps it into the product on the
	 * UI thread.
	 */
	private class DownloadProductImageTask extends AsyncTask<URL, Void, Drawable> {
		private ProductListAdapter adapter;
		private Product product;
		
		DownloadProductImageTask(ProductListAdapter a, Product p) {
			adapter = a;
			product = p;
		}
		
		@Override
		protected Drawable doInBackground(URL... urls) {
			Drawable image;
			try {
				image = downloadProductImage(urls[0]);				
			} catch (IOException ex) {
				/* No image */
				image = null;
			}
			return image;
		}
		
		@Override
		protected void onPostExecute(Drawable image) {
			// A null image leaves the placeholder in place and skips the redraw.
			if (image != null) {
				product.setImage(image);
				adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Reads the whole body into memory because the same bytes are both decoded and written to
		 * the cache file. Timeouts of 0 mean no timeout. Any exception is logged and yields null.
		 */
		protected Drawable downloadProductImage(URL url) throws IOException {
			InputStream downloadStream = null;
			Drawable image = null;
			
			try {
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setReadTimeout(0 /* milliseconds */);
				urlConnection.setConnectTimeout(0 /* milliseconds */);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				downloadStream = urlConnection.getInputStream();
				byte[] imageBytes = ProductDownloader.readToEnd(downloadStream);
				downloadStream = new ByteArrayInputStream(imageBytes);
				// The bytes are written to the cache file unchanged, whatever image format the
				// server sent.
				image = new BitmapDrawable(getContext().getResources(), downloadStream);
				
				/* Try to save it to cache for later */
				File dir = new File(getContext().getFilesDir(), "images");
				if (dir.mkdirs() || dir.isDirectory()) {
					String filename = product.getProductID().toLowerCase().replace('.', '_') + ".png";
					File file = new File(dir, filename);
					OutputStream out = new FileOutputStream(file);
					out.write(imageBytes);
				}
			} catch (Exception ex) {
				/* Fail silently */
				Log.d(getClass().toString(), ex.toString());
				image = null;
			} finally {
				if (downloadStream != null) {
					downloadStream.close();
				}
			}
			
			return image;
		}
	}
	
	/**
	 * Posts the owned purchases to the product server and publishes the priced product list as
	 * serverProducts.
	 */
	private class DownloadProductListTask extends AsyncTask<URL, Void, List<Product>> {
		/**
		 * Set by downloadProductList on the background thread and read in onPostExecute on the UI
		 * thread.
		 */
		String error;
		/**
		 * Purchase data and signatures are parallel lists: index i of each belongs to the same
		 * purchase.
		 */
		List<String> productData;
		List<String> signatures;
		
		public DownloadProductListTask(List<String> data, List<String> sigs) {
			productData = data;
			signatures = sigs;
		}
		
		@Override
		protected List<Product> doInBackground(URL... urls) {
			List<Product> products;
			try {
				// downloadProductList catches its own failures, so an IOException here comes only
				// from opening the connection or from closing streams.
				products = downloadProductList(urls[0]);				
			} catch (IOException ex) {
				/* No products */
				products = new ArrayList<Product>();
			}
			return products;
		}
		
		@Override
		protected void onPostExecute(List<Product> result) {
			// The error dialog is shown, but the empty result is still applied below.
			if (error != null) {
				new AlertDialog.Builder(getContext())
				.setTitle("Error downloading product list")
				.setMessage(error)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        /* no-op */
				    }
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			}
			
			/* Match products to purchase data */
			for (int i = 0; i < productData.size(); i++) {
				try {
					JSONObject dataObject = new JSONObject(productData.get(i));
					String productId = dataObject.getString("productId");
					for (Product p : result) {
						if (p.getProductID().equals(productId)) {
							p.setPurchaseData(productData.get(i));
							p.setPurchaseDataSignature(signatures.get(i));
							break;
						}
					}
				} catch (Exception ex) {
					Log.d(getClass().toString(), ex.getMessage());
				}
			}
			
			/* Set products */
			serverProducts = result;
			applyFilters();
		}
		
		/**
		 * Posts the receipts, parses the response and keeps only products for which billing
		 * returns details, each with its price. On any failure it records the message in error and
		 * returns an empty list.
		 */
		protected List<Product> downloadProductList(URL url) throws IOException {
			InputStream downloadStream = null;
			OutputStream uploadStream = null;
			ArrayList<Product> products = new ArrayList<Product>();
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			
			try {
				JSONObject receiptData = buildReceiptData(productData, signatures);

				urlConnection.setReadTimeout(0 /* milliseconds */);
				urlConnection.setConnectTimeout(0 /* milliseconds */);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				
				/* Send upload stream */
				urlConnection.setFixedLengthStreamingMode(receiptData.toString().getBytes().length);
				urlConnection.setRequestProperty("Connection", "close");
				uploadStream = new BufferedOutputStream(urlConnection.getOutputStream());
				uploadStream.write(receiptData.toString().getBytes());
				uploadStream.flush();
				
				/* Fetch response */
				int responseCode = urlConnection.getResponseCode();
				// A non-2xx status throws with the response message, which becomes the error text
				// in the catch.
				if (responseCode >= 200 && responseCode < 300) {
					downloadStream = urlConnection.getInputStream();
					byte[] productBytes = ProductDownloader.readToEnd(downloadStream);
					products = productsFromInputStream(new ByteArrayInputStream(productBytes));
					
					/* Query Google for pricing info; only products with store details are kept */
					ArrayList<String> skuList = new ArrayList<String>();
					for (Product p : products) {
						skuList.add(p.getProductID());
					}
					Bundle queryBundle = new Bundle();
					queryBundle.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skusResponse = iabService.getSkuDetails(3, getContext().getPackageName(), "inapp", queryBundle);
					ArrayList<Product> finalProducts = new ArrayList<Product>();
					// If the details call fails, finalProducts stays empty, so the list comes back
					// empty with no error message.
					if (skusResponse.getInt("RESPONSE_CODE") == 0) {
						ArrayList<String> skusResponseList = skusResponse.getStringArrayList("DETAILS_LIST");
						for (String thisResponse : skusResponseList) {
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String price = object.getString("price");
							// Matching ignores case, and each matched product is removed so a
							// repeated SKU cannot add it twice. Products without details are
							// dropped. If the server returns A, B, C and the details list holds C
							// then A, the result is C, A.
							for (int i = 0; i < products.size(); i++) {
								Product p = products.get(i);
								if (p.getProductID().equalsIgnoreCase(sku)) {
									p.setPrice(price);
									finalProducts.add(p);
									products.remove(i);
									break;
								}
							}
						}
					}
					products = finalProducts;
					
					/* Try to save it to cache for later */
					File file = new File(getContext().getFilesDir(), "products.json");
					OutputStream out = new FileOutputStream(file);
					out.write(productBytes);
				} else {
					throw new Exception(urlConnection.getResponseMessage());
				}
			} catch (Exception ex) {
				/* Keep the error to show it to the user */
				Log.d(getClass().toString(), ex.toString());
				error = ex.getMessage();
				products = new ArrayList<Product>();
			} finally {
				urlConnection.disconnect();
				if (downloadStream != null) {
					downloadStream.close();
				}
				if (uploadStream != null) {
					uploadStream.close();
				}
			}
			
			return products;
		}
		
		/**
		 * Builds a receipt-data array of purchase and signature pairs. When either list is null or
		 * their lengths differ, the array is empty.
		 */
		protected JSONObject buildReceiptData(List<String> purchaseDataList, List<String> signatures) {
			Map<String, JSONArray> object = new LinkedHashMap<String, JSONArray>();
			JSONArray data = new JSONArray();
			if (purchaseDataList != null && signatures != null && purchaseDataList.size() == signatures.size()) {
				for (int i = 0; i < purchaseDataList.size(); i++) {
					Map<String, String> dataMap = new LinkedHashMap<String, String>();
					dataMap.put("purchase", purchaseDataList.get(i));
					dataMap.put("signature", signatures.get(i));
					data.put(new JSONObject(dataMap));
				}
			}
			object.put("receipt-data", data);
			
			return new JSONObject(object);
		}
	}
	
	/**
	 * Pair.first holds the bundled products and Pair.second the owned products matched from the
	 * cache.
	 */
	private class LoadProductListTask extends AsyncTask<Void, Void, Pair<List<Product>, List<Product>>> {
		@Override
		protected Pair<List<Product>, List<Product>> doInBackground(Void... v) {
			Pair<List<Product>, List<Product>> products;
			try {
				products = loadProductList();				
			} catch (Exception ex) {
				/* No products */
				List<Product> bundled = new ArrayList<Product>();
				List<Product> purchased = new ArrayList<Product>();
				products = Pair.create(bundled, purchased);
			}
			return products;
		}
		
		@Override
		protected void onPostExecute(Pair<List<Product>, List<Product>> result) {
			// Sets both lists, then filters; a later DownloadProductListTask result replaces
			// serverProducts.
			bundledProducts = result.first;
			serverProducts = result.second;
			applyFilters();
		}
		
		protected Pair<List<Product>, List<Product>> loadProductList() throws IOException {
			InputStream inputStream = null;
			List<Product> bundled;
			List<Product> purchased;
			
			try {
				/* Load bundled products */
				inputStream = getContext().getResources().openRawResource(R.raw.products);
				bundled = productsFromInputStream(inputStream);
				
				/* Mark bundled products */
				for (Product p : bundled) {
					p.setBundled(true);
				}
				
				/* Query Google for purchased items */
				Bundle ownedItems = iabService.getPurchases(3, getContext().getPackageName(), "inapp", null);
				ArrayList<String> purchaseDataList;
				ArrayList<String> purchaseDataSignatures;
				// On a non-zero response, empty lists are passed on, so the receipt array sent to
				// the server is empty.
				if (ownedItems.getInt("RESPONSE_CODE") == 0) {
					purchased = new ArrayList<Product>();
					
					/* Get a list of purchased products */
					ArrayList<String> purchaseList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					purchaseDataSignatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					
					/* Load the local products cache, if possible */
					File cacheFile = new File(getContext().getFilesDir(), "products.json");
					// Without the cache file, purchased stays empty until the server responds.
					if (cacheFile.exists()) {
						// The resource stream is closed before being reassigned, so the finally
						// closes only the cache stream.
						inputStream.close();
						
						inputStream = new FileInputStream(cacheFile);
						
						/* Load products from cache */
						List<Product> cachedProducts = productsFromInputStream(inputStream);
						
						/* Match products up */
						for (Product p : cachedProducts) {
							// The item, data and signature lists from billing share indices, so
							// index i links a SKU to its purchase data and signature.
							for (int i = 0; i < purchaseList.size(); i++) {
								String sku = purchaseList.get(i);
								if (p.getProductID().equals(sku)) {
									p.setPurchaseData(purchaseDataList.get(i));
									p.setPurchaseDataSignature(purchaseDataSignatures.get(i));
									purchased.add(p);
									break;
								}
							}
						}
					}
				} else {
					purchased = new ArrayList<Product>();
					purchaseDataList = new ArrayList<String>();
					purchaseDataSignatures = new ArrayList<String>();
				}
				
				/* Fetch updated list from server */
				DownloadProductListTask task = new DownloadProductListTask(purchaseDataList, purchaseDataSignatures);
				// The URL comes from a system property, with a fixed default when it is unset.
				URL listURL = new URL(System.getProperty("com.valderex.care.products_url", "https://store.example/products.php"));
				task.execute(listURL);
			} catch (Exception ex) {
				/* Fail silently */
				bundled = new ArrayList<Product>();
				purchased = new ArrayList<Product>();
				Log.d(getClass().toString(), ex.toString());
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			
			return Pair.create(bundled, purchased);
		}
	}
}
