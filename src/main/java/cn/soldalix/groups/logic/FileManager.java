/*
 * Resolves a file name inside the audio folder, which MGApp creates on demand; the file itself is
 * not created.
 */
package cn.soldalix.groups.logic;

import cn.soldalix.groups.MGApp;

import java.io.File;

/**
 * 下载文件的位置
 */
public final class FileManager {

    private FileManager() {
    }

    /** 语音目录中名为 name 的文件 */
    public static File getFile(String name) {
        return new File(MGApp.getAudioDir(), name);
    }
}
