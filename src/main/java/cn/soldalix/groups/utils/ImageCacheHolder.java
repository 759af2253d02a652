package cn.soldalix.groups.utils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import android.widget.ImageView;

import cn.soldalix.groups.MGApp;

/**
 * 图片缓存：Universal Image Loader，图片缓存在内存和磁盘
 */
public final class ImageCacheHolder {

    private static ImageCacheHolder sInstance;

    private ImageCacheHolder() {
    }

    public static synchronized ImageCacheHolder getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCacheHolder();
        }
        return sInstance;
    }

    /** 初始化后的 ImageLoader */
    public static synchronized ImageLoader getImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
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
        getImageLoader().loadImage(imageUrl, null);
    }

    /** 显示本地图片（文件路径或 URI） */
    public static void displayLocalImage(ImageView view, String localUri) {
        getImageLoader().displayImage(localUri.contains("://") ? localUri : "file://" + localUri, view);
    }
}
