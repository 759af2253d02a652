/*
 * Reply to a file upload: a status code and a result giving the remote URI and remark of the
 * stored file. No setters exist, so only reflective deserialization fills these fields.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 文件上传的应答
 */
public class ApiResponse {

    private int status;
    private Result result;

    public int getStatus() {
        return status;
    }

    public Result getResult() {
        return result;
    }

    /** 上传的文件 */
    public static class Result {
        private String remoteUri;
        private String remark;

        public String getRemoteUri() {
            return remoteUri;
        }

        public String getRemark() {
            return remark;
        }
    }
}
