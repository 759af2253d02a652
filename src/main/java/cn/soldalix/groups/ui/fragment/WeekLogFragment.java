/*
 * Publishes a week log whose title, date and message id come from the fragment arguments. send
 * requires non-empty content and titles the message with the weekday of that date. If there are no
 * attachments, it sends the message at once through MessageManager. Otherwise it stores the
 * message in submitData and uploads the attachments one at a time through AudioUploader. Each
 * upload response in handleResponse (request 768) stores the returned URL, advances currentIndex
 * and starts the next step; after the last upload the message itself is sent, and its response
 * (request 1026) closes the screen on code 1.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.ApiResponse;
import cn.soldalix.groups.logic.transport.data.ApiResult;
import cn.soldalix.groups.logic.transport.data.Attachment;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.AudioUploader;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.utils.DateUtils;
import cn.soldalix.groups.utils.DialogUtils;
import cn.ipipa.android.framework.util.StringUtils;
import cn.jalrovo.gz.zdhp.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeekLogFragment extends PublishMessageFragment {

    private String title;
    /**
     * 周志日期
     */
    private String data;
    /*
    周日志msgID
     */
    private String msgId;
    /**
     * Index of the next attachment in submitData to upload; it is reset to 0 when a chain starts
     * and after the final send.
     */
    private int currentIndex = 0;
    /**
     * Holds the message across the asynchronous upload chain, since each step is started from a
     * network response.
     */
    private Message submitData;

    public static WeekLogFragment newInstance(Bundle args) {
        WeekLogFragment f = new WeekLogFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * One step of the upload chain: with two attachments, index 0 and 1 are uploaded, and at index
     * 2, equal to the list size, the message itself is sent.
     */
    private void showKeyboard(){
        List<Attachment> attachmentList = submitData.getAttachments();
        if(currentIndex==attachmentList.size()){
            MessageManager.getInstance(getActivity().getApplicationContext()).sendMessage(submitData, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            currentIndex = 0;
        }else {
            Attachment at1 = attachmentList.get(currentIndex);
            // Only the local path is passed; the upload's response returns through
            // ResponseCallback to handleResponse.
            AudioUploader.getInstance(getActivity()).send(at1.getLocalPath(), null, null, null, new ResponseCallback(this));
        }
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected final void handleResponse(NetEvent event) {
        // Responses that arrive after the fragment is detached are ignored, so no UI is touched
        // and the chain stops.
        if (isAdded()) {
            int requestId = event.getResponse().getRequestId();
            switch (requestId) {
                case 768:
                    ApiResponse response = (ApiResponse) event.getData();
                    // Status 1 with a non-empty remote URI counts as a successful upload.
                    if (response != null && response.getStatus() == 1) {
                        ApiResponse.Result data = response.getResult();
                        if (data != null && !StringUtils.isEmpty(data.getRemoteUri())) {

                            String audioUrl = data.getRemoteUri();
                            List<Attachment> attachments = submitData.getAttachments();
                            if (attachments != null && !attachments.isEmpty()) {
                                // The URL goes on the attachment at currentIndex before the index
                                // moves on, so each result matches the upload that was started.
                                Attachment attachment = attachments.get(currentIndex);
                                if (attachment != null) {
                                    attachment.setFileUrl(audioUrl);
                                    currentIndex++;
                                    showKeyboard();
                                }
                            }
                        } else {
                            // Without a URL the chain stops with a toast and the progress is
                            // hidden; the message is not sent.
                            showToast(R.string.action_failed);
                            hideProgress();
                        }
                    } else {
                        hideProgress();
                        DialogUtils.showResponseError(this, getActivity(), event, 0);
                    }
                    break;
                case 1026:
                    hideProgress();
                    ApiResult result = (ApiResult) event.getData();
                    // Only code 1 finishes publishing; any other result just hides the progress
                    // and leaves the screen open.
                    if (result != null && result.getCode() == 1) {
                        finishPublish();
                    }
                    break;
                default:
                    super.handleResponse(event);
                    break;
            }
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.week_log_hint;
    }
    @Override
    protected int getEmptyErrorRes() {
        return R.string.week_log_empty_toast;
    }

    @Override
    protected final void send() {
        Message message = buildMessage(true);
        if (message != null) {
            // Content is required even after buildMessage succeeds; an empty body toasts and stops
            // before the draft is saved.
            if (StringUtils.isEmpty(message.getContent())) {
                showToast(getEmptyErrorRes());
                return;
            }
            // getTitle() is the default title; it stays when the date does not parse or does not
            // map to a weekday below.
            message.setTitle(getTitle());


            message.setGroupNo(getGroupNumber());
            message.setData(data);
            message.setMsgId(msgId);
            DraftStore.saveDraft(message);
            fillGroupInfo(message);

            String []weekText = getResources().getStringArray(R.array.week_array);
            getActivity();
            Date d = DateUtils.parse(data);
            if (d != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    // Calendar numbers Sunday as 1 and Monday as 2, so Monday maps to index 0. For
                    // example, Wednesday is 4, giving index 2. Sunday gives -1 and fails the range
                    // check, which leaves the argument title in place.
                    int day = c.get(Calendar.DAY_OF_WEEK) - 2;
                    if (day >= 0 && day < weekText.length) {
                        message.setTitle(getString(R.string.week_log_title_fmt, weekText[day]));
                    }
                }

            prepareRequest();
            showProgress(getString(R.string.submitting_data), false);
            List<Attachment> l = message.getAttachments();
            // With attachments, the message is held in submitData and the chain starts at index 0.
            if (l != null && !l.isEmpty()) { // 要先上传附件, 所以这里设置一个待发送状态
                submitData = message;
                currentIndex = 0;
                showKeyboard();
            } else {
                MessageManager.getInstance(getActivity().getApplicationContext()).sendMessage(message, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, as newInstance does; "title", "data" and "msg_id" are read from
        // them.
        Bundle args = getArguments();
        title = args.getString("title");
        data = args.getString("data");
        msgId = args.getString("msg_id");
    }
}
