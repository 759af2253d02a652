/*
 * Joins the server base URL, read anew on each call, to request paths; the file and thumbnail
 * helpers both go through buildUrl.
 */
package cn.soldalix.groups.logic.transport;

/**
 * 服务器地址：系统属性 zdhp.server 指向服务器，默认本机
 */
public final class TransportCodec {

    private TransportCodec() {
    }

    public static String getServerUrl() {
        return System.getProperty("zdhp.server", "http://127.0.0.1:8080");
    }

    /**
     * @param path 路径，有参数时为 {@link String#format} 的格式
     * @return 服务器上的完整地址
     */
    public static String buildUrl(String path, Object... args) {
        // Without args the path is not formatted, so a % stays literal; toFileUrl("42") gives
        // <base>/rest/file/42.
        return getServerUrl() + (args.length == 0 ? path : String.format(path, args));
    }

    /** 服务器上的文件的下载地址 */
    public static String toFileUrl(String remoteUri) {
        return buildUrl("/rest/file/%1$s", remoteUri);
    }

    /** 服务器上的图片的缩略图地址 */
    public static String toThumbnailUrl(String remoteUri) {
        return buildUrl("/rest/file/%1$s?thumb=1", remoteUri);
    }
}
