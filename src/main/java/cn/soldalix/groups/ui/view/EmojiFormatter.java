/*
 * Turns face expressions in any text into images through DraftStore.buildFaceText, at the
 * density-based size from FaceResources.Size.fromContext.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;

import cn.soldalix.groups.utils.DraftStore;

/**
 * 文字中的表情文字显示为图片
 */
final class EmojiFormatter {

    private EmojiFormatter() {
    }

    static CharSequence format(Context context, CharSequence text) {
        return DraftStore.buildFaceText(context, text.toString(), FaceResources.Size.fromContext(context));
    }
}
