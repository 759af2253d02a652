/*
 * Wraps the Universal Image Loader singleton for the app. getImageLoader initializes it on first
 * use, with memory and disk caching as the default options. Every other method goes through it, so
 * callers never handle initialization. Local paths are turned into file URIs before display.
 * Server file names become thumbnail or full URLs through TransportCodec.
 */
package cn.soldalix.groups.utils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.transport.TransportCodec;

import cn.soldalix.groups.MGApp;

/**
 * 图片缓存：Universal Image Loader，图片缓存在内存和磁盘
 */
public final class ImageCacheHolder {

    private static ImageCacheHolder sInstance;

    private ImageCacheHolder() {
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ImageCacheHolder getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCacheHolder();
        }
        return sInstance;
    }

    /** 初始化后的 ImageLoader */
    public static synchronized ImageLoader getImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
        // The check limits init to the first call, and synchronized stops two threads from both
        // initializing.
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
            loader.init(new ImageLoaderConfiguration.Builder(MGApp.getInstance()).defaultDisplayImageOptions(options).build());
        }
        return loader;
    }

    /** 图片的磁盘缓存 */
    public DiskCache getImageCache() {
        return getImageLoader().getDiskCache();
    }

    /** 预先下载图片到缓存 */
    public static void prefetch(String imageUrl) {
        // Loading with no target view only fetches the image into the caches.
        getImageLoader().loadImage(imageUrl, null);
    }

    /** 显示本地图片（文件路径或 URI） */
    public static void displayLocalImage(ImageView view, String localUri) {
        getImageLoader().displayImage(localUri.contains("://") ? localUri : "file://" + localUri, view);
    }

    /** 显示头像（服务器上的文件），没有时显示默认头像 */
    public static void loadAvatar(ImageView view, String avatar) {
        // A null or empty avatar shows the built-in default image without any request.
        if (avatar == null || avatar.length() == 0) {
            view.setImageResource(R.drawable.ic_avatar_def_2);
        } else {
            getImageLoader().displayImage(TransportCodec.toThumbnailUrl(avatar), view);
        }
    }

    /** 显示服务器上的图片，thumbnail 为 1 时显示缩略图 */
    public static void loadImage(ImageView view, String remoteUri, DisplayImageOptions options, int thumbnail,
                                 ImageLoadingListener listener) {
        // Only thumbnail 1 selects the thumbnail URL; any other value loads the full file.
        String url = thumbnail == 1 ? TransportCodec.toThumbnailUrl(remoteUri) : TransportCodec.toFileUrl(remoteUri);
        getImageLoader().displayImage(url, view, options, listener);
    }

    public static void cancelDisplay(ImageView view) {
        getImageLoader().cancelDisplayTask(view);
    }

    /** 图标：原样显示 */
    public static class IconDisplayer implements BitmapDisplayer {

        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
            // Sets the bitmap directly, with no fade or other effect.
            imageAware.setImageBitmap(bitmap);
        }
    }
}
