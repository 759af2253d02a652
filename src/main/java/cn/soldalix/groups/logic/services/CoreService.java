package cn.soldalix.groups.logic.services;

/**
 * 后台服务
 */
public class CoreService {

    /** 附件上传的结果 */
    public interface SendListener {
        void onSent(String userId, long localKey, long serverId, long ts);
    }
}
