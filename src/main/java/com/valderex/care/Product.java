/*
 * Holds one catalogue video: its text, category, duration, size, tags, image and video location,
 * and the store's price and purchase data. Only the ID is given at construction and it has no
 * setter, so it never changes; every other field starts empty and is filled through its setter.
 * Ownership is not stored separately but follows from whether purchase data is present.
 */
package com.valderex.care;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Product {

    /**
     * The test expects JSON categories 1, 2 and 3 to map to the last three values and an unknown
     * value such as 7 to fall back to PRODUCT_CATEGORY_ALL.
     */
    public enum ProductCategory {
        PRODUCT_CATEGORY_ALL,
        PRODUCT_CATEGORY_CARE_CHANNEL,
        PRODUCT_CATEGORY_GUIDED_IMAGERY,
        PRODUCT_CATEGORY_NIGHTTIME
    };

    private String productID;
    private String title;
    private String description;
    private ProductCategory category;
    private long duration;
    private long size;
    private String md5;
    /**
     * Starts as an empty list, so getTags is non-null until setTags is passed null; setTags keeps
     * the caller's list itself, and getTags hands out that same list, so changes through either
     * reach this product.
     */
    private List<String> tags = new ArrayList<>();
    private Drawable image;
    private Uri videoUri;
    /**
     * Its presence alone decides getPurchased; setting it to null makes the product unowned again.
     */
    private String purchaseData;
    private String purchaseDataSignature;
    private String price;
    /**
     * Bundled rows show no price in the list, unlike store products.
     */
    private boolean bundled;

    public Product(String productID) {
        this.productID = productID;
    }

    public String getProductID() { return productID; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public ProductCategory getCategory() { return category; }
    public void setCategory(ProductCategory category) { this.category = category; }

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    public void setMD5(String md5) { this.md5 = md5; }

    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }

    public Drawable getImage() { return image; }
    public void setImage(Drawable image) { this.image = image; }

    public Uri getVideoUri() { return videoUri; }
    public void setVideoUri(Uri videoUri) { this.videoUri = videoUri; }

    public String getPurchaseData() { return purchaseData; }
    public void setPurchaseData(String purchaseData) { this.purchaseData = purchaseData; }

    public String getPurchaseDataSignature() { return purchaseDataSignature; }
    public void setPurchaseDataSignature(String signature) { this.purchaseDataSignature = signature; }

    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }

    public boolean getBundled() { return bundled; }
    public void setBundled(boolean bundled) { this.bundled = bundled; }

    /* Owned once the store's purchase data is known */
    public boolean getPurchased() { return purchaseData != null; }
}
