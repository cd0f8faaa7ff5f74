// Stand-in for the ad SDK's image helper, so the app's code runs here; not the SDK.
// It hands images on to Universal Image Loader.
package com.facebook.ads;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NativeAd {

    /** An image to show; the stand-in leaves the size to the ImageView. */
    public static class Image {
        private final String url;

        public Image(String url, int width, int height) {
            this.url = url;
        }
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image == null || imageView == null) {
            return;
        }
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(
                    imageView.getContext().getApplicationContext()));
        }
        loader.displayImage(image.url, imageView);
    }
}
