/*
 * Turns the inherited member list and grid into a picker, set up from arguments read in onCreate:
 * preselected ids, ids to hide, single or multi select, which member source to load, and whether
 * to tick everyone on load. Taps go to toggleSelection, which edits selectedIds and redraws both
 * adapters; the adapters hold the same list by reference. In single-select mode the first tap
 * finishes with that member. In multi-select mode a select-all header and a confirm button appear,
 * and confirm maps selectedIds back to the loaded members and hands them to returnSelected, which
 * subclasses may override. select_type switches both the member request and its URL between
 * family, school and the parent's default.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ipipa.android.framework.ui.view.checkable.CheckableLayout;
import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.ImageCacheHolder;
import cn.soldalix.groups.utils.JsonUtils;
import cn.soldalix.groups.utils.RequestHandle;
import cn.jalrovo.gz.zdhp.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 成员选择列表
 */
public class MemberSelectFragment extends GroupMembersFragment {

    /**
     * Ids of picked members, shared by reference with both adapters, so edits show after a refresh
     * or notify. It may start from selected_ids_in and otherwise stays null until the first pick.
     */
    protected ArrayList<String> selectedIds;
    /**
     * Ids from filter_ids that filterMembers removes from the loaded list.
     */
    private ArrayList<String> filterIds;
    private boolean multiSelect;

    /**
     * From select_type: 1 loads family members, 2 loads school members, and any other value loads
     * the parent's list. requestMembers and getUrl both branch on it.
     */
    private int selectType = 0;

    /**
     * Set only in multi-select mode by onMembersLoaded; refreshSelectAll and the header tap work
     * against it.
     */
    private List<TextPart> allMembers;
    /**
     * Mirrors the header checkbox and is passed to returnSelected as selectAll.
     */
    private boolean allSelected = false;
    private View selectAllLayout;
    private CheckBox selectAllCheckBox;
    private TextView selectAllText;

    /**
     * From the select_all argument; when true, onMembersLoaded ticks every loaded member.
     */
    private boolean selectAllOnLoad = false;

    public static MemberSelectFragment newInstance(Bundle args) {
        MemberSelectFragment f = new MemberSelectFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Does nothing until addSelectAllHeader has built the header, which happens only in
     * multi-select mode. All-selected is decided by count: with 4 members loaded and 4 ids picked,
     * the label becomes un_select_all and the box is checked; with 3 of 4 it shows select_all,
     * unchecked. It also hands the current list to the list adapter and redraws the list.
     */
    private void refreshSelectAll() {
        if (selectAllLayout != null) {
            selectAllLayout.setVisibility(View.VISIBLE);
            if (selectedIds == null || selectedIds.isEmpty()) {
                selectAllText.setText(R.string.select_all);
                selectAllCheckBox.setChecked(false);
                allSelected = false;
            } else {
                if (selectedIds.size() == allMembers.size()) {
                    selectAllText.setText(R.string.un_select_all);
                    selectAllCheckBox.setChecked(true);
                    allSelected = true;
                } else {
                    selectAllText.setText(R.string.select_all);
                    selectAllCheckBox.setChecked(false);
                    allSelected = false;
                }
            }

            listAdapter.setSelectedIds(selectedIds);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected final RequestHandle requestMembers(long userId) {
        // Both branches pass this fragment's ResponseCallback, so the answers come back to
        // handleResponse.
        if (selectType == 1) {
            return getMemberManager().requestFamilyMembers(UserInfo.getInstance().getUserId(), groupNumber, userId,
                    new ResponseCallback(this));
        } else if (selectType == 2) {
            return getMemberManager().requestSchoolMembers(UserInfo.getInstance().getUserId(), groupNumber, userId,
                    new ResponseCallback(this));
        }
        return super.requestMembers(userId);
    }

    @Override
    protected List<TextPart> filterMembers(List<TextPart> s) {
        // Runs after the parent's filtering and removes, in place through the iterator, each
        // member whose id is in filterIds. Example: ids A, B, C with filter B leave A, C.
        List<TextPart> result = super.filterMembers(s);
        if ((result != null) && !result.isEmpty()) {
            if ((filterIds != null) && !filterIds.isEmpty()) {
                Iterator<TextPart> iterator = result.iterator();
                while (iterator.hasNext()) {
                    TextPart member = iterator.next();
                    String memberId = member.getId();
                    if (filterIds.contains(memberId)) {
                        iterator.remove();
                    }
                }
            }
        }

        return result;
    }

    /**
     * 选中或取消选中某个成员
     */
    @Override
    protected synchronized final void toggleSelection(TextPart item, View view) {
        if (item == null) {
            return;
        }

        String memberId = item.getId();
        if (StringUtils.isEmpty(memberId)) {
            return;
        }

        // In single-select mode the list is emptied first, so the check below never finds the id,
        // and a tap always selects the tapped member.
        if (!multiSelect && (selectedIds != null)) {
            selectedIds.clear();
        }

        boolean checked = false;
        if ((selectedIds != null) && (selectedIds.contains(memberId))) {
            selectedIds.remove(memberId);
        } else {
            checked = true;
            if (selectedIds == null) {
                selectedIds = new ArrayList<String>();
            }
            selectedIds.add(memberId);
        }
        // Only a visible grid is refreshed.
        if (gridAdapter != null) {
            gridAdapter.setSelectedIds(selectedIds);
            MemberGridExtGridView gridView = getGridView();
            if ((gridView != null) && (gridView.getVisibility() == View.VISIBLE)) {
                gridView.refresh();
            }
        }

        // In a visible list, the tapped row's checkbox is set directly when its tag is a list
        // ViewHolder, which avoids redrawing every row. Otherwise the whole list is notified.
        if ((listAdapter != null) && multiSelect) {
            listAdapter.setSelectedIds(selectedIds);
            ListView lv = getListView();
            if (lv != null && (lv.getVisibility() == View.VISIBLE)) {
                boolean notifyDataChanged = false;
                Object tag = view.getTag();
                if (tag instanceof BaseListAdapter.ViewHolder) {
                    BaseListAdapter.ViewHolder cTag = (BaseListAdapter.ViewHolder) tag;
                    cTag.checkBox.setChecked(checked);
                    notifyDataChanged = true;
                }
                if (!notifyDataChanged) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        // Single select ends at the first tap and returns that member as JSON under text, together
        // with the group number. Multi select only updates the header.
        if (!multiSelect) {
            Intent intent = new Intent();
            intent.putExtra("text", item.toJson());
            intent.putExtra("group_number", groupNumber);
            finishWithResult(intent);
        } else {
            refreshSelectAll();
        }
    }

    protected void returnSelected(ArrayList<TextPart> selectedMembers,
            boolean selectAll) {
        // The members are serialized before the list is cleared, so clearing does not change the
        // returned JSON. Subclasses override this to act on the selection instead of returning it.
        Intent data = new Intent();
        String json = JsonUtils.getGson().toJson(selectedMembers);
        data.putExtra("text", json);
        data.putExtra("select_all", selectAll);

        finishWithResult(data);

        selectedMembers.clear();
    }

    @Override
    protected final String getUrl() {
        if (selectType == 1) {
            return CategoryRepository.getFamilyMembersUrl(UserInfo.getInstance().getUserId(), groupNumber);
        } else if (selectType == 2) {
            return CategoryRepository.getSchoolMembersUrl(UserInfo.getInstance().getUserId(), groupNumber);
        }
        return super.getUrl();
    }

    @Override
    protected void handleResponse(NetEvent r) {
        // The parent handles the response first. The family and school members are member
        // lists and are passed on here as well.
        super.handleResponse(r);
        if (!isAdded()) {
            return;
        }

        switch (r.getResponse().getRequestId()) {
            case CategoryRepository.REQUEST_FAMILY_MEMBERS:
            case CategoryRepository.REQUEST_SCHOOL_MEMBERS:
                handleMembersResponse(r);
                break;
        }
    }

    @Override
    protected final void onMembersLoaded(List<TextPart> s) {
        super.onMembersLoaded(s);
        if (multiSelect) {
            allMembers = s;

            // With select_all set, each loaded id is added once, and ids that are already present
            // are skipped.
            if (selectAllOnLoad && (allMembers != null)
                    && !allMembers.isEmpty()) {
                if (selectedIds == null) {
                    selectedIds = new ArrayList<String>();
                }

                for (TextPart textPart : allMembers) {
                    String memberId = textPart.getId();
                    if (!selectedIds.contains(memberId)) {
                        selectedIds.add(memberId);
                    }
                }
                if (gridAdapter != null) {
                    gridAdapter.setSelectedIds(selectedIds);
                    listAdapter.notifyDataSetChanged();
                }
            }
            refreshSelectAll();
        }
    }

    @Override
    protected final void addSelectAllHeader() {
        if (multiSelect) {
            View headerView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.select_all_view, getListView(), false);
            selectAllLayout = headerView.findViewById(R.id.group);
            selectAllLayout.setOnClickListener(this);
            selectAllCheckBox = (CheckBox) headerView
                    .findViewById(R.id.checkbox);
            selectAllText = (TextView) headerView.findViewById(R.id.text);
            selectAllText.setText(R.string.select_all);
            selectAllLayout.setVisibility(View.GONE);
            DialogUtils.setBackground(selectAllLayout,
                    R.drawable.bg_input_line_divider_none);
            getListView().addHeaderView(headerView, null, false);
        }
    }

    @Override
    protected final void onDataCleared() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // When nothing is picked, the onEmptySelection hook runs and confirm stops.
            if ((selectedIds == null) || selectedIds.isEmpty()) {
                onEmptySelection();
                return;
            }

            List<TextPart> members = getMembers();
            if ((members == null) || members.isEmpty()) {
                return;
            }

            // Works on a copy of the loaded members. The result follows list order, not picking
            // order, and ids with no loaded member are dropped. If no id matches, nothing is
            // returned and the page stays open.
            ArrayList<TextPart> allMemebers = new ArrayList<TextPart>();
            allMemebers.addAll(members);
            ArrayList<TextPart> selectedMembers = null;

            for (TextPart member : allMemebers) {
                String memberId = member.getId();
                if (selectedIds.contains(memberId)) {
                    if (selectedMembers == null) {
                        selectedMembers = new ArrayList<TextPart>();
                    }
                    selectedMembers.add(member);
                }
            }
            allMemebers.clear();

            if ((selectedMembers != null) && !selectedMembers.isEmpty()) {
                returnSelected(selectedMembers, allSelected);
            }
        } else if (id == R.id.group) {
            // Header tap: when everything is selected the list is cleared; otherwise each loaded
            // id not yet present is added. A newly created list is handed to the grid adapter here
            // and to the list adapter by refreshSelectAll.
            if (allSelected) {
                if (selectedIds != null) {
                    selectedIds.clear();
                }
            } else {
                if (selectedIds == null) {
                    selectedIds = new ArrayList<String>();
                    if (gridAdapter != null) {
                        gridAdapter.setSelectedIds(selectedIds);
                    }
                }
                if ((allMembers != null) && !allMembers.isEmpty()) {
                    for (TextPart textPart : allMembers) {
                        String memberId = textPart.getId();
                        if (!selectedIds.contains(memberId)) {
                            selectedIds.add(memberId);
                        }
                    }
                }
            }
            refreshSelectAll();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Every key is optional; without arguments the page is single-select with no filter and
        // uses the parent's member request.
        if (args != null) {
            if (args.containsKey("selected_ids_in")) {
                selectedIds = args.getStringArrayList("selected_ids_in");
            }

            if (args.containsKey("filter_ids")) {
                filterIds = args.getStringArrayList("filter_ids");
            }

            multiSelect = args.getBoolean("multi_select", false);

            selectType = args.getInt("select_type", 0);

            selectAllOnLoad = args.getBoolean("select_all", false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Picked ids are cleared together with the view.
        if (selectedIds != null) {
            selectedIds.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kept until here: onCreate does not run again when only the view is made again.
        if (filterIds != null) {
            filterIds.clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (multiSelect) {
            // Only multi-select shows the confirm image, wired to onClick. Single select hides the
            // button because a tap returns at once.
            DialogUtils.setTitleRightImage(getView(), R.drawable.ic_ok, this);
        } else {
            view.findViewById(R.id.title_right_img_btn).setVisibility(
                    View.GONE);
        }
    }

    @Override
    protected final BaseGridAdapter createGridAdapter() {
        // The adapter receives the current selection list, which may still be null;
        // toggleSelection hands it the list again on every tap.
        gridAdapter = new MemberGridAdapter(getActivity(), UserInfo.getInstance()
                .getUserId(), multiSelect);
        gridAdapter.setSelectedIds(selectedIds);
        return gridAdapter;
    }

    @Override
    protected final BaseListAdapter createListAdapter() {
        listAdapter = new MemberListAdapter(getActivity());
        listAdapter.setMultiSelect(multiSelect);
        if (multiSelect) {
            listAdapter.setSelectedIds(selectedIds);
        }

        return listAdapter;
    }

    @Override
    protected final List<HeaderItem> getHeaderItems() {
        // No extra header items are added to this list.
        return null;
    }

    /**
     * Hook for a confirm with nothing picked; it does nothing here.
     */
    protected void onEmptySelection() {
    }

    private MemberGridAdapter gridAdapter;
    private MemberListAdapter listAdapter;

    /**
     * Grid cells with a non-clickable checkbox mirrored by the CheckableLayout; a cell is ticked
     * when its id is in the shared selection list.
     */
    final class MemberGridAdapter extends BaseGridAdapter {

        private ArrayList<String> selectedIds;
        private boolean multiSelect;

        public MemberGridAdapter(Context context, String userId,
                boolean multiSelect) {
            super(context, userId);
            this.multiSelect = multiSelect;
        }

        @Override
        public final View getView(View view, ViewGroup parent, int position) {
            View v;
            GridViewHolder holder;
            if (view == null) {
                v = getInflater().inflate(R.layout.grid_item_select, parent, false);
                holder = new GridViewHolder();
                v.setTag(holder);

                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                ((CheckableLayout) v).setCheckableView(holder.checkBox);
                holder.checkBox.setClickable(false);
            } else {
                v = view;
                holder = (GridViewHolder) v.getTag();
            }

            TextPart item = (TextPart) getItem(position);

            if (item != null) {
                holder.name.setText(StringUtils.nullToEmpty(item.getName()));
                ImageCacheHolder.loadAvatar(holder.icon, item.getAvatar());

                boolean checked = (selectedIds != null)
                        && selectedIds.contains(item.getId());
                if (checked) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                holder.name.setText("");
                ImageCacheHolder.cancelDisplay(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
                holder.checkBox.setChecked(false);
            }
            return v;
        }

        public final class GridViewHolder extends BaseGridAdapter.ViewHolder {
            public CheckBox checkBox;
        }

        public final void setSelectedIds(ArrayList<String> selectedIds) {
            this.selectedIds = selectedIds;
        }
    }

    final class MemberListAdapter extends BaseListAdapter {

        private ArrayList<String> selectedIds;

        public MemberListAdapter(Context context) {
            super(context);
        }

        @Override
        protected final void bindItem(TextPart textPart, BaseListAdapter.ViewHolder aTag) {
            // Checkboxes show only in multi-select mode and only for parts that have an id; every
            // other row hides its checkbox.
            if (isMultiSelect() && textPart != null && textPart.getId() != null) {
                boolean checked = (selectedIds != null)
                        && selectedIds.contains(textPart.getId());
                aTag.checkBox.setChecked(checked);
                aTag.checkBox.setVisibility(View.VISIBLE);
            } else {
                aTag.checkBox.setVisibility(View.GONE);
            }
        }

        @Override
        protected final boolean isItemSelectable(int position, int itemViewType) {
            // Only rows of view type 1 that hold a part with a non-null id can be picked.
            if (itemViewType == 1) {
                TextPart t = (TextPart) getItem(position);
                if (t != null && t.getId() != null) {
                    return true;
                }
            }
            return false;
        }

        public final void setSelectedIds(ArrayList<String> selectedIds) {
            this.selectedIds = selectedIds;
        }
    }

    protected final ArrayList<TextPart> getSelectedMembers() {
        // Matches ids the same way the confirm path does, but returns null rather than an empty
        // list when nothing is picked, nothing is loaded or no id matches. The encourage subclass
        // uses it to merge individual picks with group members.
        if ((selectedIds == null) || selectedIds.isEmpty()) {
            return null;
        }

        List<TextPart> members = getMembers();
        if ((members == null) || members.isEmpty()) {
            return null;
        }

        ArrayList<TextPart> allMemebers = new ArrayList<TextPart>();
        allMemebers.addAll(members);
        ArrayList<TextPart> selectedMembers = null;

        for (TextPart member : allMemebers) {
            String memberId = member.getId();
            if (selectedIds.contains(memberId)) {
                if (selectedMembers == null) {
                    selectedMembers = new ArrayList<TextPart>();
                }
                selectedMembers.add(member);
            }
        }
        allMemebers.clear();

        return selectedMembers;
    }
}
