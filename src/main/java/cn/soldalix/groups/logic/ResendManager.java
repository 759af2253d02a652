/*
 * Resends outgoing replies and message files that did not go out, on a background HandlerThread.
 * When a user is logged in and a network is connected, scheduleResend posts a delayed message to
 * that thread. handleMessage then reads up to 50 pending reply rows and every file row of the
 * current user, and resends them through MessageManager with this class as listener. onResponse
 * sets a reply's status to 1 when its reply-list answer arrives. One process-wide instance is
 * kept, built on the application context.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.data.ReplyData;
import cn.soldalix.groups.logic.transport.data.ReplyListResponse;

/**
 * 负责重发未成功的消息.
 */
public class ResendManager implements Handler.Callback, NetEvent.ResponseListener {

    private HandlerThread resendThread;
    private Handler resendHandler;
    private static ResendManager instance;

    private Context context;
    private MessageManager messageStore;

    /**
     * Order matters: handleMessage reads these columns by index, from 0 for rId to 10 for status.
     */
    private final String[] messageColumns = new String[]{
            "rId", "gNo", "mId",
            "content", "tuId", "tuName", "tuAvatar",
            "fuId", "fcId", "refId", "status"
    };

    private final String[] fileColumns = new String[]{
            "msgId", "gNo"
    };


    private ResendManager(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        messageStore = MessageManager.getInstance(this.context);
    }

    public static ResendManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ResendManager.class) {
                // Checked again inside the lock, so two threads racing on first use build only one
                // instance.
                if (instance == null) {
                    instance = new ResendManager(context);
                }
            }
        }

        return instance;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public final synchronized void scheduleResend() {
        // Without a user or a network, any queued retry is removed and nothing new is posted.
        if (UserInfo.getInstance().getCurrentUser() == null) {
            if (resendHandler != null) {
                resendHandler.removeMessages(0);
            }
            return;
        }

        if (!isNetworkAvailable()) {
            if (resendHandler != null) {
                resendHandler.removeMessages(0);
            }
            return;
        }

        // The Resend thread and its handler are created once, on the first call that gets past the
        // checks.
        if (resendThread == null) {
            resendThread = new HandlerThread("Resend");
            resendThread.start();
            resendHandler = new Handler(resendThread.getLooper(), this);
        }
        // Each call posts another message 0 with a 2000 ms delay, and handleMessage runs once for
        // each posted message.
        resendHandler.sendEmptyMessageDelayed(0, 2 * 1000);
    }

    @Override
    public final void onResponse(NetEvent event) {
        NetResponse response = event.getResponse();
        int requestType = response.getRequestId();
        switch (requestType) {
            case 1033: {
                ReplyListResponse respone = (ReplyListResponse) event.getData();
                if (respone != null) {
                    // The request stored in the NetResponse gives the reply id and the user whose
                    // row is updated.
                    MessageManager.ReplyRequest request = (MessageManager.ReplyRequest) response.getData();
                    DbUtils.Replies.setStatus(context, MainUris.Replies.CONTENT_URI,
                            String.valueOf(request.getReply().getId()), request.getUserId(), "1");
                }
            }
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The checks are repeated because the user or the network may have changed during the
        // delay; returning false leaves the message to the Handler's own handleMessage.
        if (UserInfo.getInstance().getCurrentUser() == null || !isNetworkAvailable()) {
            return false;
        }

        String userId = UserInfo.getInstance().getUserId();
        if (StringUtils.isEmpty(userId)) {
            return false;
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Rows with ls -14 or status d for this user are read oldest first by _id, at most 50
            // per run.
            cursor = cr.query(MainUris.Replies.CONTENT_URI,
                    messageColumns, "(ls=? OR status=?) AND userId=?",
                    new String[]{String.valueOf(-14), "d", userId}, "_id ASC LIMIT 50");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // 重发消息状态
                    String status = cursor.getString(10);
                    // Status d rows are resent from the draft stored under their rId, and skipped
                    // when no draft exists.
                    if ("d".equals(status)) {
                        String msgId = cursor.getString(0);
                        if (DraftStore.hasDraft(msgId)) {
                            messageStore.resendDraft(msgId, cursor.getString(1), cursor.getString(2), userId, this);
                        }
                        continue;
                    }

                    String messageId = cursor.getString(2);
                    // A reply without a numeric message id cannot be built and is skipped; so is
                    // one whose fuId is not a number.
                    if (StringUtils.isEmpty(messageId)) {
                        continue;
                    }

                    ReplyData replyData = new ReplyData();
                    replyData.setId(cursor.getString(0));
                    try {
                        replyData.setMsgId(Long.parseLong(messageId));
                    } catch (Exception ignored) {
                        continue;
                    }
                    replyData.setGroupNumber(cursor.getString(1));
                    replyData.setContent(cursor.getString(3)); // 回复消息

                    String tuId = cursor.getString(4);
                    // The target user is optional. A tuId that fails to parse throws before any
                    // target field is set, so none of the three is filled.
                    if (!StringUtils.isEmpty(tuId)) {
                        try {
                            // 1.tuId, 2.tuName, 3.tuAvatar
                            replyData.setToUserId(Long.parseLong(tuId));
                            replyData.setToUserName(cursor.getString(5));
                            replyData.setToUserAvatar(cursor.getString(6));
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        // fuId
                        replyData.setFromUserId(Long.parseLong(cursor.getString(7)));
                    } catch (Exception ignored) {
                        continue;
                    }
                    replyData.setFcId(cursor.getString(8)); // fcId
                    replyData.setRefId(cursor.getString(9)); // refId
                    messageStore.sendReply(replyData, userId, this);

                    // The row is marked as sending, keyed by rId, right after its request is
                    // handed to MessageManager.
                    DbUtils.Replies.markSending(context, MainUris.Replies.CONTENT_URI, cursor.getString(0), userId);
                }
            }
        } finally {
            DbUtils.closeCursor(cursor);
        }

        //文件数据
        try {
            // The cursor variable is reused; the reply cursor was already closed in the finally
            // above.
            cursor = cr.query(MainUris.MessageFiles.CONTENT_URI,
                    fileColumns, "userId=?", new String[]{userId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String mid = cursor.getString(0);
                    String groupNumber = cursor.getString(1);
                    // Every file row of the user is resent with no row limit, one message id per
                    // call.
                    messageStore.sendFiles(groupNumber, new String[]{mid}, userId, 1, null , null);
                }
            }
        } finally {
            DbUtils.closeCursor(cursor);
        }


        return true;
    }
}
