/*
 * Maps each expression string to the drawable at the same index in DRAWABLES, so both arrays must
 * keep the same length and order. Size computes the on-screen face size.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;

import cn.jalrovo.gz.zdhp.R;

/**
 * 表情：表情文字（如 "[微笑]"）和它的图片
 */
public final class FaceResources {

    public static final String[] EXPRESSIONS = {"[微笑]", "[大笑]", "[流泪]", "[赞]"};

    private static final int[] DRAWABLES = {R.drawable.face_0, R.drawable.face_1, R.drawable.face_2, R.drawable.face_3};

    private FaceResources() {
    }

    /** 表情文字的图片，不是表情时为 0 */
    public static int getDrawable(String expression) {
        for (int i = 0; i < EXPRESSIONS.length; i++) {
            if (EXPRESSIONS[i].equals(expression)) {
                return DRAWABLES[i];
            }
        }
        return 0;
    }

    /** 表情在文字中的大小（像素） */
    public static final class Size {

        private final int pixels;

        private Size(int pixels) {
            this.pixels = pixels;
        }

        public static Size fromContext(Context context) {
            // This is 20 dp rounded to pixels: at density 1.5, 20 * 1.5 + 0.5 = 30.5, which is
            // cast to 30.
            return new Size((int) (20 * context.getResources().getDisplayMetrics().density + 0.5f));
        }

        public int getPixels() {
            return pixels;
        }
    }
}
