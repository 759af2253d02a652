/*
 * Runs a screen for composing and sending one message to a group: text with faces, mentions and
 * topics, a grid of picked images, and recorded audio clips. Group identity and message type come
 * from the fragment arguments in onCreate, and onViewCreated wires the editor, the image grid and
 * a footer whose three panels (face 0, apps 1, record 2) are inflated on first show and keep the
 * toolbar buttons' selected state in sync through the panel callbacks. The member, topic and image
 * pickers report back through onActivityResult, and insertPosition carries the index of a typed
 * trigger character so it can be removed once the picked text lands. send turns the editor state
 * into a Message, saves a draft and a local record, then either queues an attachment upload or
 * sends directly before closing the screen. Subclasses can change the layout, hint, title,
 * empty-content rule and error text through the protected hooks.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ipipa.android.framework.util.KeyboardUtils;
import cn.ipipa.android.framework.util.Logger;
import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.model.AppEntry;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.MediaFile;
import cn.soldalix.groups.logic.provider.model.ClassDetail;
import cn.soldalix.groups.logic.transport.data.Attachment;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.SelectTopic;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AppsEntryPanel;
import cn.soldalix.groups.ui.view.AppsEntryViewPager;
import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.FacePanel;
import cn.soldalix.groups.ui.view.FaceResources;
import cn.soldalix.groups.ui.view.LongPressRecordImageButton;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.OnKeyboardChangeListener;
import cn.soldalix.groups.ui.view.TitleFormatter;
import cn.soldalix.groups.ui.view.TopicHelper;
import cn.soldalix.groups.ui.view.membergrid.MemberGrid;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.BackPressHandler;
import cn.soldalix.groups.utils.ConfirmDialog;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.utils.FilePathUtils;
import cn.soldalix.groups.utils.ImageCacheHolder;
import cn.soldalix.groups.utils.JsonUtils;
import cn.jalrovo.gz.zdhp.R;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布消息的Fragment
 */
public class PublishMessageFragment extends BaseFragment implements
        View.OnClickListener, DialogInterface.OnClickListener, FaceEditText.OnSpecialCharListener,
        MemberGrid.OnItemActionListener, DetectKeyboardFooterPanel.OnPanelInflatedListener,
        DetectKeyboardFooterPanel.PanelFilter,
        DetectKeyboardFooterPanel.OnPanelChangeListener, FacePanel.OnFaceDeleteListener,
        FacePanel.OnFaceClickListener,
        AppsEntryViewPager.OnEntryClickListener, MessageAudiosView.OnAudioDeleteListener,
        AudioRecorder.OnRecordListener,
        OnKeyboardChangeListener, BackPressHandler {

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult, so each
     * picker's result is routed to its own handling.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 2;

    private static final int REQUEST_CODE_CAMERA = 3;

    private static final int REQUEST_INSERT_TEXT_FORWARD = 4;

    private static final int REQUEST_INSERT_TEXT_TOPICS = 5;

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    /**
     * Type of message this screen composes, copied onto every built Message; onEntryClick compares
     * it with a chosen entry's type to decide whether to stay on this screen.
     */
    private String messageType;

    private FaceEditText contentEdit;
    private MemberGridExtGridView imageGrid;
    private ImageGridAdapter imageAdapter;
    /**
     * Stays null until the first recording finishes; the same list instance is handed to
     * audiosView, so it is re-sent there after every add or remove.
     */
    private ArrayList<MediaFile> audios;
    private MessageAudiosView audiosView;
    private TextView appsDesc;

    private DetectKeyboardFooterPanel footerPanel;
    private DetectKeyboardRelativeLayout keyboardLayout;
    private FacePanel facePanel;
    private AppsEntryPanel appsPanel;
    private View recordPanel;

    private View faceButton;
    private View appsButton;
    private View recordButton;

    private ConfirmDialog exitDialog;
    private ConfirmDialog discardDialog;

    /**
     * Set only when an app entry is chosen while there is content, and read when the discard
     * dialog's button is pressed to open that entry's target.
     */
    private String pendingType;
    private String pendingUrl;

    /**
     * Index of the trigger character typed into the editor that opened a picker, or -1 when the
     * picker came from a toolbar button; every finished picker result resets it to -1.
     */
    private int insertPosition = -1;

    /**
     * Lets audiosView read durations from items it holds as plain Objects; the cast relies on the
     * only list passed to it being the MediaFile list in audios.
     */
    private final class AudioDurationProvider implements MessageAudiosView.DurationProvider {
        @Override
        public final long getDuration(Object o) {
            return ((MediaFile) o).getDuration();
        }
    }

    /**
     * Backs the image grid. getImages returns the very list the adapter shows, so the fragment's
     * clear, add and remove calls on that list change the grid's data directly and only need a
     * refresh afterwards.
     */
    private final class ImageGridAdapter extends MemberGridAdapter {

        private ArrayList<Image> images;
        private LayoutInflater mInflater;

        public ImageGridAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getItemCount() {
            // Before setImages has been called the grid shows zero items instead of failing.
            return images != null ? images.size() : 0;
        }

        @Override
        public final Object getItemAt(int position) {
            // No null check: the grid asks only for positions below getItemCount, which is 0 while
            // images is null.
            return images.get(position);
        }

        public final void setImages(ArrayList<Image> images) {
            this.images = images;
        }

        public final ArrayList<Image> getImages() {
            return images;
        }

        private final class ImageViewHolder {
            public ImageView imageView;
            public ImageView deleteView;
        }

        @Override
        public final View createItemView(View v, ViewGroup container, int position) {
            ImageViewHolder viewHolder;
            if (v == null) {
                v = mInflater.inflate(R.layout.publish_message_images_grid_image_item, container, false);
                viewHolder = new ImageViewHolder();
                v.setTag(viewHolder);

                viewHolder.imageView = (ImageView) v.findViewById(R.id.image);
                viewHolder.deleteView = (ImageView) v.findViewById(R.id.del);
            } else {
                viewHolder = (ImageViewHolder) v.getTag();
            }

            Image image = (Image) getItemAt(position);

            ImageCacheHolder.displayLocalImage(viewHolder.imageView, image.getLocalUri());

            // Bit 4 of the grid mode shows the delete marks
            if ((getGridMode() & 4) != 0) {
                viewHolder.deleteView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.deleteView.setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * First call creates the adapter and attaches it to the grid; later calls swap the list and
     * refresh. The grid mode is then adjusted: an empty or null list clears bits 4, 2 and 1 when 4
     * or 2 was set; a non-empty list sets 2 and 1 only when neither 4 nor 2 is set, so an active
     * delete mode (4) survives adding images. Example: mode 0 with three images becomes 3; mode 7
     * with no images becomes 0.
     */
    private synchronized void updateImages(ArrayList<Image> images) {
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getActivity());
            imageAdapter.setImages(images);
            imageGrid.setGridAdapter(imageAdapter);
        } else {
            imageAdapter.setImages(images);
            imageGrid.refresh();
        }

        // Switch the grid's extra item flags depending on whether there are images
        int mode = imageGrid.getMode();
        if (images == null || images.isEmpty()) {
            if ((mode & 4) != 0 || (mode & 2) != 0) {
                mode &= ~4;
                mode &= ~2;
                mode &= ~1;
                imageGrid.setMode(mode);
            }
        } else {
            if ((mode & 4) == 0 && (mode & 2) == 0) {
                mode |= 2;
                mode |= 1;
                imageGrid.setMode(mode);
            }
        }
    }

    /**
     * Builds the fragment with its arguments; keys read later are group_id, group_number,
     * group_name, group_type, message_type, text, images and show_apps_panel_on_start.
     */
    public static PublishMessageFragment newInstance(Bundle args) {
        PublishMessageFragment f = new PublishMessageFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Inserts the members picked for an @ mention into the text.
     */
    private void insertForwardedText(Intent data) {
        // The result's "text" extra holds a JSON array of TextPart; a missing intent, empty
        // string, failed parse or empty array inserts nothing and clears insertPosition.
        if (data == null) {
            insertPosition = -1;
            return;
        }

        String text = data.getStringExtra("text");
        if (StringUtils.isEmpty(text)) {
            insertPosition = -1;
            return;
        }

        // The TypeToken carries the full generic type, which Gson needs to build TextPart
        // elements; a bare ArrayList class would lose the element type.
        Type type = new TypeToken<ArrayList<TextPart>>() {
        }.getType();
        ArrayList<TextPart> parts = null;
        try {
            parts = (ArrayList<TextPart>) JsonUtils.getGson().fromJson(text, type);
        } catch (Exception e) {
            Logger.error("PublishMessageFragment", "at fromJson error", e);
        }
        if (parts == null || parts.isEmpty()) {
            insertPosition = -1;
            return;
        }

        StringBuilder appender = new StringBuilder();
        // Each part needs both an id and a name to become a formatted mention; null or incomplete
        // parts are skipped, and the rest are concatenated in order.
        for (TextPart part : parts) {
            if (part == null) {
                continue;
            }
            String id = part.getId();
            String name = part.getName();
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
                continue;
            }

            appender.append(TitleFormatter.formatMention(name, id, true));
        }
        if (appender.length() > 0) {
            // Mentions go in first and the trigger character is deleted afterwards. With the caret
            // after the trigger, as after typing it, inserting at the caret leaves the trigger's
            // index unchanged: text "hi @" has '@' at 3 and caret 4, mentions are inserted at 4,
            // then deleting 3..4 removes just the '@'.
            boolean deletePositionChar = (insertPosition >= 0);

            int start = contentEdit.getSelectionStart();
            int end = contentEdit.getSelectionEnd();
            if (start == end) {
                contentEdit.getText().insert(start, appender.toString());
                if (deletePositionChar) {
                    contentEdit.getText().delete(insertPosition, insertPosition + 1);
                }
            } else {
                // A selected range is replaced by the mentions rather than kept.
                contentEdit.getText().replace(start, end, appender.toString());
                if (deletePositionChar) {
                    contentEdit.getText().delete(insertPosition, insertPosition + 1);
                }
            }

            showKeyboardDelayed();
            insertPosition = -1;
        }
    }

    /**
     * 显示键盘.
     */
    private void showKeyboard() {
        // Falls back to focusing contentEdit when the focused view is not an EditText, then asks
        // the input method to show the keyboard right away, unlike showKeyboardDelayed which posts
        // the request.
        View view = getView();
        if(null != view) {
            View focusView = view.findFocus();
            if(!(focusView instanceof EditText)) {
                if(null != contentEdit) {
                    contentEdit.requestFocus();
                    focusView = contentEdit;
                }
            }

            if(focusView instanceof EditText) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(null != imm) {
                    imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    /**
     * Hands the picker the local uris of the images already held so it can start with them
     * selected; with no images it passes a null array. The camera option is switched on, and the
     * result comes back under REQUEST_CODE_PICK_IMAGE.
     */
    private void pickImages() {
        ArrayList<String> selectPaths = null;
        ArrayList<Image> images;
        if (imageAdapter != null) {
            images = imageAdapter.getImages();
            if (images != null && !images.isEmpty()) {
                selectPaths = new ArrayList<String>();
                for (Image image : images) {
                    selectPaths.add(image.getLocalUri());
                }
            }
        }
        String[] paths = null;
        if (selectPaths != null && !selectPaths.isEmpty()) {
            paths = selectPaths.toArray(new String[selectPaths.size()]);
        }
        Intent intent = SelectImages.createIntent(getActivity(), paths);
        SelectImages.setShowCamera(intent);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * 延迟显示键盘,如果没有焦点组件,则启用输入框
     */
    private void showKeyboardDelayed() {
        // While the face panel is open the keyboard is not requested, so it does not replace the
        // panel.
        if (facePanel != null && facePanel.getVisibility() == View.VISIBLE) {
            return;
        }

        View v = getView();
        if (v != null) {
            View focusView = v.findFocus();
            if (!(focusView instanceof EditText)) {
                if (contentEdit != null) {
                    contentEdit.requestFocus();
                    focusView = contentEdit;
                }
            }
            if (focusView instanceof EditText) {
                // The show request is posted 50 ms later on the focused EditText instead of run
                // immediately.
                focusView.postDelayed(new ShowSoftInputRunnable(this), 50);
            }
        }
    }

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public final boolean handleBackPressed() {
        // The first back press closes an open footer panel. With no panel open, content triggers
        // the exit confirmation; only an empty screen returns false and lets the default back
        // handling run.
        if (footerPanel == null || !footerPanel.hideAllPanels()) {
            if (hasContent()) {
                exitDialog = DialogUtils.createExitConfirmDialog(getActivity(), this);
                exitDialog.show();
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            groupId = data.getString("group_id");
            groupNumber = data.getString("group_number");
            groupName = data.getString("group_name");
            groupType = data.getString("group_type");
            messageType = data.getString("message_type");
        }
    }

    protected int getLayoutId() {
        return R.layout.publish_message;
    }

    protected int getHintRes() {
        return R.string.publish_message_text_hint;
    }

    protected Message buildMessage(boolean checkEmptyContent) {
        // Returns null before the view is built, since both the editor and the grid are needed.
        if (contentEdit == null || imageGrid == null) {
            return null;
        }

        Editable text = contentEdit.getText();
        // Text is trimmed, so whitespace alone counts as empty here.
        String mText = text.toString().trim();
        ArrayList<Image> images = null;
        if (imageAdapter != null) {
            images = imageAdapter.getImages();
        }
        // Unless a subclass allows empty sends, blank text with no images and no audio shows the
        // empty-content error and yields null. Example: text "   " trims to "", and with no images
        // or clips nothing is built.
        if (checkEmptyContent && !isEmptySendAllowed() && mText.length() <= 0
                && (images == null || images.isEmpty()) && (audios == null || audios.isEmpty())) {
            showToastOrNothing(getEmptyErrorRes());
            return null;
        }

        Message msg = new Message();
        msg.setMsgType(messageType);

        // Only when checkEmptyContent is true are mentions decoded: ids found go into at and
        // become the notify list, and a non-null decoded string replaces the plain trimmed text as
        // the content.
        if (checkEmptyContent) {
            ArrayList<String> at = new ArrayList<String>();
            String textMessage = TitleFormatter.decodeMentions(text, at);
            if (textMessage != null) {
                mText = textMessage.trim();
            }
            if (!at.isEmpty()) {
                msg.setNotifyUserIds(at);
            }
        }
        if (mText.length() > 0) {
            msg.setContent(mText);
        }
        ArrayList<Attachment> list = null;
        // Each image's local uri is resolved to a file path; images whose path is empty or whose
        // file is gone are skipped, so the attachment list set on the message can be shorter than
        // the grid.
        if (images != null && !images.isEmpty()) {
            list = new ArrayList<Attachment>();
            String path;
            File f;
            for (Image image : images) {
                path = image.getLocalUri();
                path = FilePathUtils.getPath(getActivity(), path);
                if (!StringUtils.isEmpty(path)) {
                    f = new File(path);
                    if (f.exists()) {
                        Attachment att = new Attachment();
                        att.setFileType("photo");
                        att.setLocalPath(f.getPath());
                        att.setFileName(f.getName());
                        att.setSize(f.length());
                        list.add(att);
                    }
                }
            }
            msg.setAttachments(list);
        }

        // Topics are extracted from the final text, after any mention decoding.
        List temp = TopicHelper.extractTopics(mText);
        if (temp == null || !temp.isEmpty()) {
            msg.setTags(temp);
        }

        // 音频
        if (audios != null && !audios.isEmpty()) {
            // Audio clips are appended to the same list as the photos, so one attachment list
            // carries both kinds; each clip also records its duration.
            if (list == null) {
                list = new ArrayList<Attachment>();
            }
            String path;
            File f;
            for (MediaFile mediaFile : audios) {
                path = mediaFile.getLocalUri();
                if (!StringUtils.isEmpty(path)) {
                    f = new File(path);
                    if (f.exists()) {
                        Attachment att = new Attachment();
                        att.setFileType("audio");
                        att.setLocalPath(f.getPath());
                        att.setFileName(f.getName());
                        att.setSize(f.length());
                        att.setDuration(Long.valueOf(mediaFile.getDuration()));
                        list.add(att);
                    }
                }
            }
            msg.setAttachments(list);
        }
        return msg;
    }

    /**
     * Message shown when an empty send is refused; subclasses may point to their own text.
     */
    protected int getEmptyErrorRes() {
        return R.string.publish_message_err_empty_content;
    }

    /**
     * 是否允许发送空
     * @return 子类重写
     */
    protected boolean isEmptySendAllowed() {
        return false;
    }

    /**
     * Looks up the local group record by group number and the current user id (passed for two
     * query arguments); with no record the name and avatar are left unset.
     */
    protected void fillGroupInfo(Message msg) {
        DbUtils.GroupRecord r = DbUtils.GroupRecord.query(getActivity(), groupNumber, UserInfo
                .getInstance().getUserId(), UserInfo
                .getInstance().getUserId());
        if (r != null) {
            msg.setGroupName(r.getName());
            msg.setGroupAvatar(r.getAvatar());
        }
    }

    /**
     * Clears group name and avatar so the message handed to sendMessage carries neither, whatever
     * fillGroupInfo put there.
     */
    protected static void submitMessage(MessageManager manager, Message msg, String userId) {
        msg.setGroupName(null);
        msg.setGroupAvatar(null);
        manager.sendMessage(msg, userId, null);
    }

    protected void send() {
        // Steps run in order: build and validate, set the group number, save a draft, fill group
        // info, save locally, then dispatch. Nothing happens when building returns null, which
        // leaves the screen and its content as they are.
        Message msg = buildMessage(true);
        if (msg == null) {
            return;
        }

        msg.setGroupNo(groupNumber);
        DraftStore.saveDraft(msg);
        // Group name and avatar are filled in before saveLocalMessage, so the locally saved record
        // carries them. submitMessage clears them again before sending.
        fillGroupInfo(msg);

        MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
        String userId = UserInfo.getInstance().getUserId();
        ClassDetail detail = manager.saveLocalMessage(msg, userId);
        if (detail != null) {
            List<Attachment> attachments = msg.getAttachments();
            // A message with attachments is handed to SendMessageProcess by the saved record's id
            // and group number; a text-only message is sent directly through submitMessage.
            if (attachments != null && !attachments.isEmpty()) {
                SendMessageProcess.getInstance(getActivity()).sendAsync(detail.getId(), detail.getGroupNumber(), userId);
            } else {
                submitMessage(manager, msg, userId);
            }

            // The screen closes only when saveLocalMessage returned a record. Otherwise it stays open
            // with its content.
            finishPublish();
        }
    }

    /**
     * Closes the screen with a null result.
     */
    protected final void finishPublish() {
        finishWithResult(null);
    }

    protected boolean hasContent() {
        // Counts raw editor length, so whitespace alone counts as content, or a non-empty image
        // list. The back button, the title bar's back image and app entry clicks use this to
        // decide whether to ask before leaving.
        if (contentEdit != null && contentEdit.length() > 0) {
            return true;
        }
        if (imageAdapter != null) {
            ArrayList<Image> images = imageAdapter.getImages();
            return images != null && !images.isEmpty();
        }

        return false;
    }

    protected String getTitle() {
        return getString(R.string.publish_message_title);
    }

    protected boolean isPlainFragment() {
        // True only for an instance of exactly this class and false for any subclass;
        // onViewCreated uses it to make the content area clickable only here.
        return getClass().getName().equals(PublishMessageFragment.class.getName());
    }

    protected final String getGroupId() {
        return groupId;
    }

    protected final String getGroupNumber() {
        return groupNumber;
    }

    protected final String getGroupName() {
        return groupName;
    }

    protected final void hideSoftKeyboard() {
        // Hides the soft input for this fragment's view.
        KeyboardUtils.hideSoftInput(getActivity(), getView());
    }

    protected final String getMessageType() {
        return messageType;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The window resizes for the keyboard and asks to show it when the screen opens;
        // onActivityCreated may switch this to hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        String title = getTitle();
        if (title != null) {
            DialogUtils.setTitle(this, title);
        }

        DialogUtils.setupBackButton(view, this);
        // The right title image acts as the send button, handled in onClick.
        DialogUtils.setTitleRightImage(view, R.drawable.ic_ok, this);
        contentEdit = (FaceEditText) view.findViewById(R.id.text);
        contentEdit.setOnClickListener(this);
        contentEdit.setFaceSize(FaceResources.Size.fromContext(getActivity()));

        imageGrid = (MemberGridExtGridView) view.findViewById(R.id.image_grid);
        imageGrid.setExtProvider(new ImageGridExtProvider(this));
        imageGrid.setOnItemActionListener(this);
        imageGrid.enableExtItems();
        imageGrid.setClickable(true);

        faceButton = view.findViewById(R.id.face);
        faceButton.setOnClickListener(this);

        view.findViewById(R.id.pick_image).setOnClickListener(this);
        view.findViewById(R.id.at).setOnClickListener(this);
        view.findViewById(R.id.tag).setOnClickListener(this);

        appsButton = view.findViewById(R.id.apps);
        appsButton.setOnClickListener(this);
        recordButton = view.findViewById(R.id.record);
        recordButton.setOnClickListener(this);

        contentEdit.enableFaceInput();
        contentEdit.setOnSpecialCharListener(this);
        // Two watchers are added: one for topic text and one for mention text, in that order.
        contentEdit.addTextChangedListener(new TopicHelper.TopicTextWatcher(getActivity()));
        contentEdit.addTextChangedListener(new TitleFormatter.MentionTextWatcher(getActivity()));
        contentEdit.setHint(getHintRes());
        if (groupName != null) {
            DialogUtils.setSubTitle(this, groupName);
        }

        footerPanel = (DetectKeyboardFooterPanel) view.findViewById(R.id.panels);
        // Explicit casts pick the listener interfaces this fragment implements for the footer
        // panel.
        footerPanel.setOnPanelInflatedListener((DetectKeyboardFooterPanel.OnPanelInflatedListener) this);
        footerPanel.setOnPanelChangeListener((DetectKeyboardFooterPanel.OnPanelChangeListener) this);
        footerPanel.setPanelFilter((DetectKeyboardFooterPanel.PanelFilter) this);

        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        keyboardLayout.setOnKeyboardChangeListener(this);
        // The translucent-status-bar fix is turned off below KitKat or when the status bar is not
        // translucent, before the footer is bound to the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !isTranslucentStatusBar()) {
            keyboardLayout.disableTranslucentFix();
        }
        footerPanel.bindKeyboardLayout(keyboardLayout);
        appsDesc = (TextView) view.findViewById(R.id.apps_desc);
        View textWrapper = view.findViewById(R.id.text_wrapper);
        if (textWrapper != null) {
            textWrapper.setOnClickListener(this);
        }

        if (isPlainFragment()) {
            View content = view.findViewById(R.id.content);
            if (content != null) {
                content.setOnClickListener(this);
            }
        }

        // Recorded clips are shown here; deletions come back through onAudioDelete.
        audiosView = (MessageAudiosView) view.findViewById(R.id.audios);
        audiosView.setDurationProvider(new AudioDurationProvider());
        audiosView.setOnAudioDeleteListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Arguments fill the editor and image grid only on first creation; after recreation the
        // saved state is applied by onViewStateRestored instead.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                String text;
                if (args.containsKey("text")) {
                    text = args.getString("text");
                    if (text != null && text.length() > 0) {
                        contentEdit.setText(text);
                        CharSequence s = TitleFormatter.toDisplayText(getActivity(), text);
                        // The caret is placed at the length of toDisplayText's result instead of
                        // the raw argument's length, and at 0 when that result is null.
                        int position = s != null ? s.length() : 0;
                        contentEdit.setSelection(position);
                    }
                }
                // 添加图片
                if (args.containsKey("images")) {
                    String[] imagePathList = args.getStringArray("images");
                    if (imagePathList != null && imagePathList.length > 0) {
                        ArrayList<Image> images = new ArrayList<Image>();
                        Image image;
                        String localPath = null;
                        for (String path : imagePathList) {
                            // Paths whose file no longer exists are dropped, so the grid may start
                            // with fewer images than passed.
                            if (new File(path).exists()) {
                                localPath = path;

                                image = new Image();
                                image.setLocalUri(localPath);

                                images.add(image);
                            }
                        }
                        updateImages(images);
                    }
                }
            }
        }

        Bundle args = getArguments();
        // Read on every activity creation, including recreation: it hides the keyboard, keeps the
        // resize mode, and opens panel 1, the apps panel.
        if (args != null && args.getBoolean("show_apps_panel_on_start", false)) {
            getActivity().getWindow().setSoftInputMode(WindowManager
                    .LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            footerPanel.showPanel(1);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores text saved by onSaveInstanceState, rebuilding faces through DraftStore, and the
        // image list stored as a Serializable, which goes back through updateImages so the grid
        // mode matches.
        if (savedInstanceState != null) {
            String text = savedInstanceState.getString("state:text");
            if (text.length() > 0) {
                contentEdit.setText(DraftStore.buildFaceText(getActivity(), text,
                        FaceResources.Size.fromContext(getActivity())));
            }
            if (savedInstanceState.containsKey("state:images")) {
                ArrayList<Image> images = (ArrayList<Image>) savedInstanceState.
                        getSerializable("state:images");
                updateImages(images);
            }
        }
    }

    @Override
    public void onStop() {
        // Leaves delete mode by clearing bit 4 when the screen stops, so the grid shows no delete
        // marks on return.
        super.onStop();
        if (imageGrid != null) {
            int mode = imageGrid.getMode();
            if ((mode & 4) != 0) {
                mode &= ~4;
                imageGrid.setMode(mode);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the mention-decoded text, falling back to the raw editor text when decoding
        // returns null; the image list is saved only when present.
        Editable editable = contentEdit.getText();
        String savedText = TitleFormatter.decodeMentions(editable, null);
        if (savedText == null) {
            savedText = editable.toString();
        }
        outState.putString("state:text", savedText);

        if (imageAdapter != null) {
            ArrayList<Image> images = imageAdapter.getImages();
            if (images != null) {
                outState.putSerializable("state:images", images);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An exit dialog still showing is dismissed together with the view.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    public final boolean isPanelShown() {
        return footerPanel != null && footerPanel.hasVisiblePanel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            // A picker left without a choice inserts nothing, so no character is to be removed.
            insertPosition = -1;
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        ArrayList<Image> images;
        Image image;
        switch (requestCode) {
            // Two result shapes arrive here. capture_path appends one new photo to the current
            // list; selected_paths replaces the whole list, since the picker was seeded with the
            // current selection. Example: holding [a, b] and getting back [b, c], the list is
            // cleared and becomes [b, c] if both files exist.
            case REQUEST_CODE_PICK_IMAGE: {
                if (data == null) {
                    return;
                }
                String[] imagePathList = null;
                String localPath = null;
                if (data.hasExtra("capture_path")) {
                    localPath = data.getStringExtra("capture_path");
                    // A capture path that is empty or points to no file shows a failure message
                    // and changes nothing.
                    if (StringUtils.isEmpty(localPath) || !new File(localPath).exists()) {
                        showToastOrNothing(R.string.action_failed);
                        return;
                    }
                    // This is the adapter's own list, so adding to it already changes the grid's
                    // data before updateImages refreshes.
                    images = imageAdapter != null ? imageAdapter.getImages() : null;
                    if (images == null) {
                        images = new ArrayList<Image>();
                    }
                    image = new Image();
                    image.setLocalUri(localPath);
                    images.add(image);
                } else {
                    imagePathList = data.getStringArrayExtra("selected_paths");
                    images = imageAdapter != null ? imageAdapter.getImages() : null;
                    if (images != null) {
                        images.clear();
                    }
                    if (imagePathList != null && imagePathList.length > 0) {
                        for (String path : imagePathList) {
                            if (new File(path).exists()) {
                                localPath = path;

                                image = new Image();
                                image.setLocalUri(localPath);

                                if (images == null) {
                                    images = new ArrayList<Image>();
                                }
                                images.add(image);
                            }
                        }
                    }
                    // With no adapter yet and nothing selected there is nothing to show, so the
                    // grid adapter is not created.
                    if (imageAdapter == null && (images == null || images.isEmpty())) {
                        return;
                    }
                }
                updateImages(images);
                showKeyboardDelayed();
                break;
            }
            case REQUEST_CODE_CAMERA: {
                break;
            }
            case REQUEST_INSERT_TEXT_FORWARD: {
                insertForwardedText(data);
                break;
            }
            case REQUEST_INSERT_TEXT_TOPICS: {
                // 插入话题
                if (data == null) {
                    insertPosition = -1;
                    return;
                }

                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    insertPosition = -1;
                    return;
                }

                // The formatted topic goes in at the caret, then the trigger character is deleted.
                // Example: "a #" with '#' at 2 and caret 3; the topic is inserted at 3, then
                // deleting 2..3 removes the '#'.
                String append = TopicHelper.formatTopic(text, true);
                contentEdit.getText().insert(contentEdit.getSelectionStart(), append);

                boolean deletePositionChar = (insertPosition >= 0);
                if (deletePositionChar) {
                    contentEdit.getText().delete(insertPosition, insertPosition + 1);
                }
                // The caret moves to the end of the whole text, not just after the inserted topic.
                contentEdit.setSelection(contentEdit.length());
                showKeyboardDelayed();
                insertPosition = -1;
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button of the exit dialog routed here finishes the screen. For the discard dialog
        // only the positive button has this listener: an entry with a URL opens the web page,
        // "__share" opens the plain publish screen, and any other type opens the publish screen
        // for that type, then this screen finishes.
        if (dialog == exitDialog) {
            finish();
        } else if (dialog == discardDialog) {
            if (pendingType != null) {
                Intent r = null;
                if (!StringUtils.isEmpty(pendingUrl)) {
                    r = ViewWebPage.createIntent(getActivity(), "", pendingUrl);
                    ViewWebPage.setFromApp(r);
                    ViewWebPage.setNoShare(r);
                } else if ("__share".equals(pendingType)) {
                    r = PublishMessage.newIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                } else {
                    r = PublishMessage.newIntentWithType(getActivity(), groupId, groupNumber, groupName, groupType,
                            pendingType);
                }

                startAndFinish(r);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Toolbar and title clicks are dispatched by view id. The face branch runs only while the
        // face panel is not visible; with it open, the click falls through to the last branch,
        // which returns to the keyboard.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            if (hasContent()) {
                exitDialog = DialogUtils.createExitConfirmDialog(getActivity(), this);
                exitDialog.show();
            } else {
                finish();
            }
        } else if (id == R.id.title_right_img_btn) {
            send();
        } else if (id == R.id.pick_image) {
            pickImages();
        } else if (id == R.id.at) {
            Intent intent = GroupMembers.createIntent(getActivity(), groupId, groupNumber,
                    groupName, true, null, null);
            GroupMembers.setSelectMode(intent);
            startActivityForResult(intent, REQUEST_INSERT_TEXT_FORWARD);
        } else if (id == R.id.tag) {
            Intent intent = SelectTopic.createIntent(getActivity(), groupId, groupNumber);
            startActivityForResult(intent, REQUEST_INSERT_TEXT_TOPICS);
        } else if (id == R.id.face
                && (facePanel == null || facePanel.getVisibility() != View.VISIBLE)) {
            hideSoftKeyboard();
            footerPanel.hideAllPanels();
            footerPanel.showPanel(0);
            v.setSelected(true);
        } else if (id == R.id.apps) {
            // A second press while the apps panel is open returns to the keyboard instead of
            // reopening the panel; the record button below behaves the same way.
            if (appsPanel != null && appsPanel.getVisibility() == View.VISIBLE) {
                showKeyboard();
                return;
            }

            hideSoftKeyboard();
            footerPanel.hideAllPanels();
            footerPanel.showPanel(1);
            v.setSelected(true);
        } else if (id == R.id.record) {
            if (recordPanel != null && recordPanel.getVisibility() == View.VISIBLE) {
                showKeyboard();
                return;
            }
            hideSoftKeyboard();
            footerPanel.hideAllPanels();
            footerPanel.showPanel(2);
            v.setSelected(true);
        } else if (id == R.id.face || id == R.id.text_wrapper || (id == R.id.content && imageGrid != null)
                && (imageAdapter == null || imageAdapter.getItemCount() <= 0)) {
            // The face button with its panel already open also returns to the text input
            if (contentEdit != null) {
                if (!contentEdit.isFocused()) {
                    contentEdit.requestFocus();
                }
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(contentEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    @Override
    public final void onPanelInflated(View child, int childId) {
        // Panels are inflated from stubs on first show, so facePanel, appsPanel and recordPanel
        // stay null until then; the visibility checks elsewhere null-check them for that reason.
        if (childId == R.id.face_panel_stub) {
            facePanel = (FacePanel) child;
            facePanel.loadFaces();
            facePanel.setOnFaceDeleteListener((FacePanel.OnFaceDeleteListener) this);
            facePanel.setOnFaceClickListener((FacePanel.OnFaceClickListener) this);
        } else if (childId == R.id.apps_entry_panel_stub) {
            appsPanel = (AppsEntryPanel) child;
            AppsEntryViewPager pager = appsPanel.getPager();
            pager.setEntryAdapter(new AppEntry.AppEntryPagerAdapter());
            pager.setOnEntryClickListener(this);

            ArrayList<DbUtils.CategoryInfo> categoryInfoList;
            // Categories are queried for this group number and the current user, with "1" passed
            // as the second argument as it stands.
            categoryInfoList = CategoryRepository.queryCategories(getActivity(), groupNumber, "1",
                    UserInfo.getInstance().getUserId());

            // For group types "2" and "1" a "__share" entry is put first, but only when the query
            // returned at least one category; an empty or null list is shown as it came.
            boolean isAppendShareItem = ("2".equals(groupType) || "1".equals(groupType));
            if (isAppendShareItem) {
                if (categoryInfoList != null && categoryInfoList.size() > 0) {
                    categoryInfoList.add(0, AppEntry.create("__share",
                            getString(R.string.publish_message_normal_message), R.drawable.ic_publish_message_normal_message));
                }
            }

            appsPanel.setEntries(categoryInfoList);
        } else if (childId == R.id.record_panel_stub) {
            recordPanel = child;
            LongPressRecordImageButton recordButton = (LongPressRecordImageButton) recordPanel.findViewById(R.id.press_to_record);
            recordButton.prepare();
            recordButton.setOnRecordListener(this);
        }
    }

    @Override
    public void onKeyboardStateChanged(int newState) {
        // Keyboard state is passed on to the footer panel; before the view is built there is no
        // panel and nothing is done.
        if (footerPanel != null) {
            footerPanel.notifyKeyboardState(newState);
        }
    }

    @Override
    public final void onKeyboardLayout(boolean open, int keyboardHeight, int left, int top, int right) {
        if (footerPanel != null) {
            // Keyboard geometry is passed on to the footer panel in the same way.
            footerPanel.notifyKeyboardLayout(open, keyboardHeight, left, top, right);
        }
    }

    @Override
    public final void onEntryClick(Object info) {
        if (info == null) {
            return;
        }

        // Every entry is a CategoryInfo; AppEntry is a subtype, which is how onPanelInflated can
        // add one to the category list. An AppEntry gives only a type, a category gives a type and
        // a URL.
        DbUtils.CategoryInfo categoryInfo = (DbUtils.CategoryInfo) info;
        // With content on screen the target is remembered and a discard confirmation is shown; the
        // negative button has no listener and only closes the dialog.
        if (hasContent()) {
            if (info instanceof AppEntry) {
                pendingType = ((AppEntry) info).getEntryType();
                pendingUrl = null;
            } else {
                pendingType = categoryInfo.getType();
                pendingUrl = categoryInfo.getUrl();
            }
            discardDialog = DialogUtils.createDialog(getActivity());
            discardDialog.setMessage(getString(R.string.publish_message_discard_content_alert_msg));
            discardDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
            discardDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            discardDialog.show();
        } else {
            String type;
            String url = null;
            if (info instanceof AppEntry) {
                type = ((AppEntry) info).getEntryType();
            } else {
                type = categoryInfo.getType();
                url = categoryInfo.getUrl();
            }

            // Choosing the entry this screen already composes, or "__share" while no message type
            // is set, just returns to the keyboard. Example: messageType null and entry "__share"
            // stay here; messageType "x" and entry "__share" open the plain publish screen.
            if (!StringUtils.isEmpty(messageType) && messageType.equals(type)
                    || "__share".equals(type) && StringUtils.isEmpty(messageType)) {
                showKeyboard();
            } else {
                Intent r = null;
                if (!StringUtils.isEmpty(url)) {
                    r = ViewWebPage.createIntent(getActivity(), "", url);
                    ViewWebPage.setFromApp(r);
                    ViewWebPage.setNoShare(r);
                    ViewWebPage.setGroupNumber(r, groupNumber);
                }  else {
                    if ("__share".equals(type)) {
                        r = PublishMessage.newIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                    } else {
                        r = PublishMessage.newIntentWithType(getActivity(), groupId,
                                groupNumber, groupName, groupType,
                                categoryInfo.getType());
                    }
                }

                // Whether this screen finishes before or after starting the next one is decided by
                // shouldFinishBeforeStart.
                if (shouldFinishBeforeStart()) {
                    finish();
                    startActivity(r);
                } else {
                    startActivity(r);
                    finish();
                }
            }
        }
    }

    @Override
    public final void onPanelShown(View panel, int panelId) {
        if (panelId == 0) {
            faceButton.setSelected(true);
            appsButton.setSelected(false);
            recordButton.setSelected(false);

            appsDesc.setText(R.string.publish_message_apps);
        } else if (panelId == 1){
            faceButton.setSelected(false);
            appsButton.setSelected(true);
            recordButton.setSelected(false);

            appsDesc.setText(R.string.publish_message_select_apps);
        } else if (panelId == 2) {
            faceButton.setSelected(false);
            appsButton.setSelected(false);
            recordButton.setSelected(true);
            appsDesc.setText(R.string.publish_message_apps);
        }
    }

    @Override
    public final boolean canShowPanel(int panelId) {
        // Defers to the footer's own enabled flag for the panel; without a footer every panel is
        // allowed.
        return footerPanel != null ? footerPanel.isPanelEnabled(panelId) : true;
    }

    @Override
    public final void onPanelHidden(int panelId) {
        if (panelId == 0) {
            faceButton.setSelected(false);
        } else if (panelId == 1){
            appsButton.setSelected(false);
            appsDesc.setText(R.string.publish_message_apps);
        } else if (panelId == 2) {
            recordButton.setSelected(false);
        }
    }

    @Override
    public final void onFaceDelete() {
        FaceEditText.deleteBackward(contentEdit);
    }

    /**
     * The expression face clicked.
     * @param expression The expression string.
     */
    @Override
    public final void onFaceClick(String expression) {
        FaceEditText.insertFace(contentEdit, expression);
    }

    @Override
    public final void onAtInput(int position) {
        if (getView() == null) {
            return;
        }

        View at = getView().findViewById(R.id.at);
        if (at != null && at.getVisibility() == View.VISIBLE) {
            Intent intent = GroupMembers.createIntent(getActivity(), groupId, groupNumber, groupName, true, null, null);
            GroupMembers.setSelectMode(intent);
            startActivityForResult(intent, REQUEST_INSERT_TEXT_FORWARD);

            insertPosition = position;
        }
    }

    @Override
    public final void onTopicInput(int position) {
        if (getView() == null) {
            return;
        }

        View tag = getView().findViewById(R.id.tag);
        if (tag != null && tag.getVisibility() == View.VISIBLE) {
            startActivityForResult(SelectTopic.createIntent(getActivity(), groupId, groupNumber),
                    REQUEST_INSERT_TEXT_TOPICS);
            insertPosition = position;
        }
    }

    @Override
    public final void onRecordFinished(AudioRecorder recorder, String filePath, long duration, boolean cancel) {
        if (cancel) {
            return;
        }
        File f = new File(filePath);
        if (!f.exists() || f.length() < 1) {
            showToastOrNothing(R.string.chat_record_file_incorrect);
            return;
        }

        final MediaFile media = new MediaFile();
        media.setLocalUri(filePath);
        media.setDuration(duration);

        if (audios == null) {
            audios = new ArrayList<MediaFile>();
        }
        audios.add(media);
        audiosView.setAudios(audios, true);
    }

    @Override
    public final void onAudioDelete(Object model) {
        if (audios != null && audios.contains(model)) {
            audios.remove(model);
            if (audiosView != null) {
                audiosView.setAudios(audios, true);
            }
        }
    }

    @Override
    public final boolean onItemAction(MemberGrid grid, int position, int action, View view, Object item) {
        // Action 1 turns on delete mode (bit 4), action 0 opens the image picker, and action 2 is
        // an item click. Only a launched viewer returns true.
        if (action == 1) {
            int mode = grid.getMode();
            mode |= 4;
            grid.setMode(mode);
        } else if (action == 0) {
            pickImages();
        } else if (action == 2) {
            int mode = grid.getMode();
            // In delete mode a click removes the image, otherwise it opens the viewer
            if ((mode & 4) != 0) {
                if (imageAdapter != null) {
                    ArrayList<Image> images = imageAdapter.getImages();
                    if (images != null) {
                        // Removing from the adapter's own list removes the image from the grid.
                        // Deleting the last image clears bits 1, 2 and 4, returning the grid to
                        // its empty-state mode; otherwise a refresh redraws the rest.
                        images.remove(item);
                        if (images.size() <= 0) {
                            mode &= ~1;
                            mode &= ~2;
                            mode &= ~4;
                            grid.setMode(mode);
                        } else {
                            grid.refresh();
                        }
                    }
                }
            } else {
                ArrayList<Image> images = null;
                if (imageAdapter != null) {
                    images = imageAdapter.getImages();
                }
                if (images == null || images.isEmpty()) {
                    return false;
                }

                // Outside delete mode every held image is copied, by local uri, into the viewer's
                // list, and the viewer opens at the clicked position.
                ArrayList<ViewImagesFragment.Image> imageList = new ArrayList<ViewImagesFragment.Image>();
                ViewImagesFragment.Image image;
                for (Image i : images) {
                    image = new ViewImagesFragment.Image();
                    image.setUri(i.getLocalUri());

                    imageList.add(image);
                }

                Intent intent = ViewImages.createIntent(getActivity(), imageList, position);
                startActivity(intent);
                return true;
            }
        }
        return false;
    }
}
