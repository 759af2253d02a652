/*
 * Replaces inline image tags such as {/i_KEY} in message text with spans that draw a bordered
 * thumbnail and open an image viewer when tapped. replaceTags finds each tag and covers its range
 * with one ImageTagSpan and one ImageClickSpan. All click spans from one call share the same list
 * of keys. The drawable is built lazily on the first getSize call from text layout. The size comes
 * from the memory-cached bitmap, else the attachment metadata supplied by MessageProvider, else
 * the bounds of the disk-cached file, and is then scaled. When no bitmap can be obtained, a
 * transparent placeholder is drawn and ImageFailListener is given the thumbnail URL.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import cn.ipipa.android.framework.util.FileUtils;
import cn.ipipa.android.framework.util.KeyboardUtils;
import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.db.DbUtils.AttachmentEntity;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.message.media.MediaMetadata;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;
import cn.soldalix.groups.utils.ImageCacheHolder;
import cn.jalrovo.gz.zdhp.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageTagSpan extends ImageSpan implements ImageLoadingListener {

    /**
     * Matches tags like {/i_ab12}, case-insensitively; the key is the alphanumeric run between the
     * underscore and the closing brace.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("\\{/i_[a-zA-Z0-9]+\\}", Pattern.CASE_INSENSITIVE);

    /**
     * Fallback maximum width (250dp in pixels) used when ExpandTextView offers no usable max
     * width; minHeight (88dp) is the floor for the short side of small images; both are computed
     * once at class load from the application context.
     */
    private static final int maxWidth;
    private static final int minHeight;

    static {
        final MGApp app = MGApp.getInstance();
        maxWidth = KeyboardUtils.dpToPx(app, 250);
        minHeight = KeyboardUtils.dpToPx(app, 88);
    }

    /**
     * Only replaceTags fills context, key and url; getSize dereferences context, so a span must
     * come from replaceTags rather than from the bare constructor.
     */
    private Context context;

    private String key;
    private String url;
    private Drawable drawable;
    /**
     * Set on the first getSize call so that cache lookups, metadata parsing and decoding run once
     * per span; later calls reuse the drawable and its bounds.
     */
    private boolean sized;

    /**
     * Weak references, so text holding the span does not keep the provider or listener alive; if
     * either has been collected, the metadata size lookup or the failure notice is skipped.
     */
    private WeakReference<MessageProvider> providerRef;
    private WeakReference<ImageFailListener> failListenerRef;

    public ImageTagSpan() {
        // Starts without a drawable, so getDrawable returns null until getSize has run once.
        super((Drawable) null, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    /**
     * Adds spans in place and returns content itself when it is Spannable; otherwise it returns a
     * new SpannableStringBuilder copy; with no tag it returns content untouched. Keys enter
     * imageList in text order and the list is shared, so every click span sees all keys, e.g.
     * "a{/i_x}b{/i_y}" gives imageList [x, y] for both spans.
     */
    public static CharSequence replaceTags(Context context, CharSequence content,
            MessageProvider msgProvider, ImageFailListener l) {
        final Matcher matcher = TAG_PATTERN.matcher(content);
        boolean find = matcher.find();
        if (find) {
            ArrayList<String> imageList = new ArrayList<String>();
            Spannable str;
            if (content instanceof Spannable) {
                str = (Spannable) content;
            } else {
                str = new SpannableStringBuilder(content);
                content = str;
            }

            while (find) {
                String tag = matcher.group();
                int start = matcher.start();
                int end = matcher.end();
                // Takes the text between the first '_' and the last '}', e.g. "{/i_Ab3}" gives
                // "Ab3"; the thumbnail URL is derived from that key.
                String k = tag.substring(tag.indexOf("_") + 1, tag.lastIndexOf("}"));
                imageList.add(k);
                String url = TransportCodec.toThumbnailUrl(k);
                ImageTagSpan span = new ImageTagSpan();
                // The image span keeps the application context, while the click span keeps the
                // caller's context, which it later uses to start the viewer activity.
                span.context = context.getApplicationContext();
                span.key = k;
                span.url = url;
                span.providerRef = new WeakReference<MessageProvider>(msgProvider);
                span.failListenerRef = new WeakReference<ImageFailListener>(l);
                // Both spans cover the same range: the image span draws in place of the tag
                // characters and the click span makes that area tappable.
                str.setSpan(span, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new ImageClickSpan(context, imageList, k), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                find = matcher.find();
            }
        }

        return content;
    }

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

    }

    @Override
    public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public final void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public final void onLoadingCancelled(String imageUri, View view) {
    }

    /**
     * Null until the first getSize call; afterwards it is the LayerDrawable of border background
     * plus image.
     */
    @Override
    public final Drawable getDrawable() {
        return drawable;
    }

    /**
     * The first call builds the drawable and its bounds; super.getSize then measures from those
     * bounds, so the layout reserves exactly the scaled size computed here.
     */
    @Override
    public final int getSize(Paint paint, CharSequence text,
            int start, int end,
            Paint.FontMetricsInt fm) {
        if (!sized) {

            sized = true;

            ImageLoader imageLoader = null;
            Bitmap image = null;
            MemoryCache memoryCache = null;
            DiskCache diskCache = null;
            File file = null;
            Resources resources = context.getResources();
            int imageWidth = 0, imageHeight = 0;
            int borderWidth = resources.getDimensionPixelSize(R.dimen.bordered_image_border);
            // The caches are used only when storage is available; otherwise imageLoader stays null
            // and both cache steps are skipped, leaving the message metadata as the only size
            // source.
            if (FileUtils.isStorageAvailable()) {
                imageLoader = ImageCacheHolder.getImageLoader();
                memoryCache = imageLoader.getMemoryCache();
                diskCache = imageLoader.getDiskCache();
            }

            // 获取缓存图片
            if (memoryCache != null) {
                image = memoryCache.get(url);
                if (image != null && !image.isRecycled()) {
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();
                }
            }

            // 从消息记录中读取尺寸
            if (imageWidth <= 0 || imageHeight <= 0 && providerRef != null) {
                MessageProvider provider = providerRef.get();
                if (provider != null) {
                    // Looks up the attachment by image key; parsed metadata is stored back on the
                    // attachment so its JSON is parsed only once.
                    AttachmentEntity attachment = provider.findMessage(key);
                    if (attachment != null) {
                        MediaMetadata mediaMetadata = (MediaMetadata) attachment.getCachedMetadata();
                        if (mediaMetadata == null) {
                            String json = attachment.getMetadataJson();
                            if (!StringUtils.isEmpty(json)) {
                                mediaMetadata = MediaMetadata.fromJson(json);
                                attachment.setCachedMetadata(mediaMetadata);
                            }
                        }
                        if (mediaMetadata != null) {
                            MediaMetadata.MediaSize size = mediaMetadata.getSize();
                            if (size != null) {
                                imageWidth = size.getWidth();
                                imageHeight = size.getHeight();
                            }
                        }
                    }
                }
            }

            // 尝试从磁盘缓存获取图片
            if ((image == null || image.isRecycled()) && diskCache != null) {
                // Reached only when no live bitmap came from memory; file is non-null only here,
                // which guarantees imageLoader is non-null when the file is loaded later.
                file = DiskCacheUtils.findInCache(url, diskCache);
                if (file != null && file.exists()) {
                    // 未得到宽和高度
                    if (imageWidth <= 0 || imageHeight <= 0) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        // 只读取图片尺寸大小
                        BitmapFactory.decodeFile(file.getPath(), opts);
                        imageWidth = opts.outWidth;
                        imageHeight = opts.outHeight;
                    }
                }
            }

            // 按显示尺寸缩放图片
            int mw;
            // A spec of -1, or a spec whose size is 0, falls back to maxWidth.
            int mwSpec = ExpandTextView.getMaxWidthSpec();
            if (mwSpec != -1) {
                int min = View.MeasureSpec.getSize(mwSpec);
                mw = min > 0 ? min : maxWidth;
            } else {
                mw = maxWidth;
            }
            // Scaling, traced with mw 600 and minHeight 264: 1000x500 becomes 600x300; 200x50
            // becomes 1056x264; 60x200 becomes 264x880; a portrait image whose width exceeds
            // minHeight keeps its size. Integer division truncates.
            if (imageWidth > 0 && imageHeight > 0) {
                if (imageWidth >= imageHeight && imageWidth >= mw) {
                    imageHeight = imageHeight * mw / imageWidth;
                    imageWidth = mw;
                } else if (imageWidth >= imageHeight && imageHeight <= minHeight) {
                    imageWidth = imageWidth * minHeight / imageHeight;
                    imageHeight = minHeight;
                } else if (imageWidth < imageHeight && imageWidth <= minHeight) {
                    imageHeight = imageHeight * minHeight / imageWidth;
                    imageWidth = minHeight;
                }
            }
            // An unknown size collapses to 1x1 so that the bounds below are never zero or
            // negative.
            if (imageWidth <= 0) {
                imageWidth = 1;
            }
            if (imageHeight <= 0) {
                imageHeight = 1;
            }

            // 缩放显示
            if ((image == null || image.isRecycled()) && file != null && file.exists()) {
                // 若还未读取到图片, 而且地址文件存在, 则加载图片
                image = imageLoader.loadImageSync(String.format("file://%s", file.getPath()),
                        new ImageSize(imageWidth, imageHeight));
            }
            if (image != null && !image.isRecycled()) {
                drawable = new BitmapDrawable(context.getResources(), image);
            } else {
                // 设置透明占位图片
                drawable = context.getResources().getDrawable(R.drawable.transparent);
                // The listener receives the thumbnail URL.
                if (failListenerRef != null) {
                    ImageFailListener l = failListenerRef.get();
                    if (l != null) {
                        l.onImageFailed(url);
                    }
                }
            }

            // 设置占位
            Rect bounds = new Rect(0, 0, imageWidth, imageHeight);
            Rect imageBounds = new Rect(bounds);
            imageBounds.set(borderWidth, borderWidth, imageBounds.right - borderWidth, imageBounds.bottom - borderWidth);
            drawable.setBounds(imageBounds);
            // Layer order matters: the border background is drawn first and the image on top.
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{context.getResources().getDrawable(R.drawable.bg_bordered_image), drawable});
            layerDrawable.setBounds(bounds);
            drawable = layerDrawable;
        }

        return super.getSize(paint, text, start, end, fm);
    }

    /**
     * On tap, opens the image viewer over every key from the same text, starting at this span's
     * key.
     */
    public static final class ImageClickSpan extends ClickableSpan {

        private Context context;
        private ArrayList<String> imageList;
        private String key;

        private ImageClickSpan(Context context, ArrayList<String> imageList, String key) {
            this.context = context;
            this.imageList = imageList;
            this.key = key;
        }

        @Override
        public final void onClick(View v) {
            if (imageList == null || imageList.isEmpty()) {
                return;
            }

            final ImageLoadCallback callback = (ImageLoadCallback) v.getTag(R.id.tag_on_tag_click_listener);
            // 代理实现
            if (callback != null) {

            } else {
                // Picks the first position whose key equals this span's key, or 0 when none does;
                // with duplicate keys such as [x, y, x] and key x, the index is 0.
                int index = 0;
                if (imageList != null && !imageList.isEmpty()) {
                    for (int i = 0; i < imageList.size(); i++) {
                        String image = imageList.get(i);
                        if (StringUtils.nullToEmpty(key).equals(image)) {
                            index = i;
                            break;
                        }
                    }
                }
                ArrayList<ViewImagesFragment.Image> images = new ArrayList<ViewImagesFragment.Image>();
                for (String s : imageList) {
                    ViewImagesFragment.Image image = new ViewImagesFragment.Image();
                    image.setKey(s);
                    images.add(image);
                }

                Intent intent = ViewImages.createIntent(context, images, index);
                intent = ViewImages.setOption(intent, true);
                intent = ViewImages.withDefaults(intent);
                context.startActivity(intent);
            }
        }
    }

    public interface ImageLoadCallback {
    }

    /**
     * Called with the thumbnail URL of an image for which no bitmap could be obtained.
     */
    public interface ImageFailListener {
        void onImageFailed(String key);
    }

    public interface MessageProvider {

        /**
         * 根据关键字查找消息记录
         *
         * @param k 关键字
         * @return 符合条件的消息
         */
        AttachmentEntity findMessage(String k);
    }
}
