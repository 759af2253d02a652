/*
 * Screen for publishing a contract message. The user enters a name and an optional whole-number
 * amount, and picks a start and end date with one shared date picker. onViewCreated wires the
 * inputs and sets default dates. onClick opens the picker and records in pickingEnd which date is
 * being edited, and onDatePicked writes the picked date back. send checks the fields and packs
 * them as CompactData JSON into the message extra. It then saves a draft and a local copy, and
 * either hands attachments to the background sender or submits directly before finishing.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.model.ClassDetail;
import cn.soldalix.groups.logic.transport.data.CompactData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.DateUtils;
import cn.soldalix.groups.utils.DraftStore;
import cn.jalrovo.gz.zdhp.R;

import java.util.Date;

/**
 * 发布合同的界面
 */
public final class CompactPublishFragment extends PublishMessageFragment implements PickerBase.OnPickListener {
    private EditText compactNameInput, compactMoneyInput;//合同名称,合同金额
    private TextView startTimeText,endTimeText;//合同签订时间,合同结束时间
    private Date startDate;//合同开始时间
    private Date endDate;//合同结束时间

    /**
     * Package-visible so CompactPickerHider can hide it; the same picker serves both the start and
     * the end date.
     */
    DatePicker datePicker;
    //是否处于结束时间
    private boolean pickingEnd;
    /**
     * 创建一个新的 实例
     *
     * @param data 参数
     * @return 实例
     */
    public static CompactPublishFragment create(Bundle data) {
        CompactPublishFragment f = new CompactPublishFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Needs onViewCreated to have run, since datePicker is dereferenced without a null check;
        // the hide happens when the post runs, not during this call.
        datePicker.post(new CompactPickerHider(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_compact;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.publish_compact_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        compactNameInput = (EditText) view.findViewById(R.id.compact_name);
        compactMoneyInput = (EditText) view.findViewById(R.id.compact_money);
        compactMoneyInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        DraftStore.setupInput(compactMoneyInput);
        View startTimeItem = view.findViewById(R.id.start_time_item);
        ((TextView) startTimeItem.findViewById(R.id.key)).setText(R.string.compact_date_title);
        startTimeText = (TextView) startTimeItem.findViewById(R.id.value);
        startTimeItem.setOnClickListener(this);
        View endTimeItem = view.findViewById(R.id.end_time_item);
        ((TextView) endTimeItem.findViewById(R.id.key)).setText(getString(R.string.compact_end_time_title));
        endTimeItem.setOnClickListener(this);
        endTimeText = (TextView) endTimeItem.findViewById(R.id.value);
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setVisibility(View.GONE);
        // Both defaults come from the current time through DateUtils, and the picker starts on the
        // start date; the labels below show the same values.
        startDate = DateUtils.toStartDate(new Date());
        endDate = DateUtils.toEndDate(new Date());
        datePicker.setDate(startDate);
        // Only the calendar date is picked here; DateUtils.formatForServer converts both dates
        // when sending.
        datePicker.setDateOnly(true);
        datePicker.setOnPickListener(this);
        getActivity();
        startTimeText.setText(DateUtils.formatDate(startDate));
        getActivity();
        endTimeText.setText(DateUtils.formatDate(endDate));
    }

    @Override
    protected int getHintRes() {
        return R.string.compact_content_hint;
    }

    @Override
    protected int getEmptyErrorRes() {
        return R.string.compact_content_empty_toast;
    }

    @Override
    protected void send() {
        String title = compactNameInput.getText().toString();
        if (StringUtils.isEmpty(title)) {
            showToast(R.string.compact_name_empty_toast);
            return;
        }
        String money = compactMoneyInput.getText().toString();
        // Checks run in order (name, start date, end date, then their order) and the first failure
        // shows its toast and stops; the amount is not parsed until after buildMessage succeeds.
        if (null == startDate) {
            showToast(R.string.compact_date_empty_toast);
            return;
        }
        if (null == endDate) {
            showToast(R.string.compact_end_time_empty);
            return;
        }
        // Date.before is strict, so equal start and end dates are accepted.
        if (endDate.before(startDate)) {
            showToast(R.string.compact_end_expire_start);
            return;
        }

        // A null message from the base class ends the send with no toast here.
        Message message = buildMessage(true);
        if (null != message) {
            CompactData compactData = new CompactData();
            compactData.setName(title);
            if (!StringUtils.isEmpty(money)){
                // The money is sent as a whole number. An empty field leaves it unset, and any
                // other text is refused.
                try {
                    // For example "1500" is stored as 1500, while "12.5", "1,000" or "3000000000"
                    // (past the int range) throw and return before anything is saved.
                    int intMoney=Integer.parseInt(money);
                    compactData.setMoney(Integer.valueOf(intMoney));
                } catch (NumberFormatException e) {
                    showToast(R.string.compact_money_error_toast);
                    return;
                }
            }
            getActivity();
            compactData.setStartDate(DateUtils.formatForServer(startDate));
            getActivity();
            compactData.setEndDate(DateUtils.formatForServer(endDate));
            // The message body comes from buildMessage; the contract fields travel only in this
            // JSON extra.
            message.setExtra(compactData.toJson());
            message.setGroupNo(getGroupNumber());

            DraftStore.saveDraft(message);
            fillGroupInfo(message);
            final MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
            String userId = UserInfo.getInstance().getUserId();
            // The returned id and group number name the local copy; on null nothing is sent and
            // the screen stays open.
            ClassDetail localMessageId = manager.saveLocalMessage(message, userId);

            if (null != localMessageId) {
                // With attachments, SendMessageProcess sends the stored copy by its local id and
                // group number; without them, submitMessage sends the message object itself.
                if (message.getAttachments() != null && !message.getAttachments().isEmpty()) {
                    SendMessageProcess.getInstance(getActivity())
                            .sendAsync(localMessageId.getId(), localMessageId.getGroupNumber(), userId);
                } else {
                    submitMessage(manager, message, userId);
                }
                finishPublish();
            }
        }
    }

    @Override
    public void hidePicker() {
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Both date rows show the picker loaded with their current date, and pickingEnd tells
        // onDatePicked which field receives the result.
        if (id == R.id.start_time_item || id == R.id.end_time_item) {
            hideSoftKeyboard();
            if (datePicker == null) {
                return;
            }
            datePicker.setVisibility(View.VISIBLE);
            if (id == R.id.start_time_item) {
                pickingEnd = false;
                datePicker.setDate(startDate);
            } else {
                pickingEnd = true;
                datePicker.setDate(endDate);
            }
        }else if (id == R.id.pick_image || id == R.id.at || id == R.id.tag || id == R.id.more || id == R.id.face) {
            if (datePicker != null) {
                datePicker.setVisibility(View.GONE);
            }
            super.onClick(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDatePicked() {
        if (datePicker != null) {
            // The start date is not compared with the end date here. For example, an end on day 5
            // and a new start on day 10 is accepted now and refused only by send. A null pick
            // still clears startDate, and send then shows the empty-date toast.
            if (!pickingEnd) {
                startDate = datePicker.getDate();
                if (null != startDate) {
                    getActivity();
                    startTimeText.setText(DateUtils.formatDate(startDate));
                }
            } else {
                Date date = datePicker.getDate();
                if (date == null) {
                    return;
                }

                // A refused end date returns before the picker is hidden, so the user can pick
                // again while endDate keeps its old value.
                if (date.before(startDate)) {
                    showToast(R.string.compact_end_expire_start);
                    return;
                }
                endDate = date;
                getActivity();
                endTimeText.setText(DateUtils.formatDate(endDate));
            }
            // Reached only after a value was stored, so the picker closes on each accepted pick.
            datePicker.setVisibility(View.GONE);
        }
    }

}
