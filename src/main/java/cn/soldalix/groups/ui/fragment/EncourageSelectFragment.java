/*
 * Lets the user pick people to encourage, either one by one in the inherited member grid or by
 * ticking whole class groups, and then opens PublishEvaluation with them. Class groups come from
 * GroupMemberLoader under loader id 1 and are shown in a second grid inflated from a ViewStub.
 * Group ticks live in selectedGroupIds, apart from the parent's selectedIds. Confirming with
 * groups ticked sends a group-members request, and handleResponse merges the answer with the
 * individual picks. Without ticked groups, confirm falls through to the parent, which ends in
 * returnSelected here. The item row opens SelectClassGroup under request code 2, and an OK result
 * from it closes this page too.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ipipa.android.framework.ui.view.checkable.CheckableLayout;
import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.logic.SchoolManager;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.GroupMembersResp;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.ui.PublishEvaluation;
import cn.soldalix.groups.ui.SelectClassGroup;
import cn.soldalix.groups.ui.view.MembersGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridBaseAdapter;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.ImageCacheHolder;
import cn.jalrovo.gz.zdhp.R;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师表扬
 * <p class="note">老师表扬的所选的
 * </p>
 */
public final class EncourageSelectFragment extends MemberSelectFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Kept so that a second onCreateLoader call for id 1 reuses this loader and forces a reload
     * instead of building a new one.
     */
    private GroupMemberLoader memberLoader;
    private MembersGridView gridView;
    private EncourageGridAdapter groupGridAdapter;
    private View itemView;
    /**
     * Ids of ticked class groups; created on the first group tap and handed by reference to the
     * group grid adapter.
     */
    private ArrayList<String> selectedGroupIds;
    /**
     * Read from the message_type argument in onCreate and passed into every PublishEvaluation and
     * SelectClassGroup intent.
     */
    private String messageType;

    /**
     * Writes default_show 1 and multi_select true into the caller's bundle before attaching it.
     * args must not be null, and the page always runs multi-select, because the parent reads
     * multi_select in its onCreate.
     */
    public static EncourageSelectFragment newInstance(Bundle args) {
        EncourageSelectFragment f = new EncourageSelectFragment();
        args.putInt("default_show", 1);
        args.putBoolean("multi_select", true);
        f.setArguments(args);
        return f;
    }

    /**
     * 获取分组 grid adapter
     */
    private EncourageGridAdapter getGroupGridAdapter() {
        // Created lazily so onViewCreated and onLoadFinished share one adapter, whichever of them
        // runs first.
        if (groupGridAdapter == null ) {
            groupGridAdapter = new EncourageGridAdapter(getActivity());
        }
        return groupGridAdapter;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final List<TextPart> filterMembers(List<TextPart> s) {
        // Null or empty lists go to the parent filter. For a non-empty list the parent filter,
        // including its filter_ids exclusion, is not applied; only parts whose type is "4" are
        // kept, so five parts with two of type "4" become a list of two.
        if (s == null || s.isEmpty()) {
            return super.filterMembers(s);
        }
        List<TextPart> filteredMembers =new ArrayList<TextPart>();
        for(TextPart part : s){
            if("4".equals(part.getType())){
                filteredMembers.add(part);
            }
        }

        return filteredMembers;
    }

    @Override
    protected final void returnSelected(ArrayList<TextPart> selectedMembers, boolean selectAll) {

        // Reached from the parent's confirm; an empty selection only shows a tip and keeps the
        // page open.
        if (selectedMembers == null || selectedMembers.isEmpty()) {
            showToast(R.string.please_select_encourage_person_tip);
            return;
        }
        // Both branches build the same intent. shouldFinishBeforeStart() only decides whether the page
        // closes before or after PublishEvaluation starts.
        if(shouldFinishBeforeStart()){
            finish();
            Intent intent = PublishEvaluation.newIntent(getActivity(),groupId,groupName,groupNumber,messageType,selectedMembers);
            startActivity(intent);
        }else{
            Intent intent = PublishEvaluation.newIntent(getActivity(),groupId,groupName,groupNumber,messageType,selectedMembers);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected final void handleResponse(NetEvent r) {
        if(!isAdded()){
            return;
        }
        switch (r.getResponse().getRequestId()){
            // This answers the group-members request sent from onClick when class groups are
            // ticked.
            case CategoryRepository.REQUEST_GROUPS_MEMBERS:
                hideProgress();
                GroupMembersResp response = (GroupMembersResp) r.getData();
                // A null response or a code other than 1 shows the error dialog and leaves the
                // page open, so confirm can be tapped again.
                if(response==null||response.getCode()!=1){
                    DialogUtils.showResponseError(this,getActivity(),r,0);
                    break;
                }
                ArrayList<TextPart> respMemberList = (ArrayList<TextPart>)response.getMembers();
                // Rebuilt from selectedIds and the loaded members; it is null when nothing is
                // picked individually.
                ArrayList<TextPart> members =getSelectedMembers();
                // Four outcomes. If both lists are filled they go through mergeMembers, so picks A
                // and B plus groups returning B and C give A, B, C. If only one list is filled it
                // is passed on alone. If neither is filled, the empty-groups toast shows and the
                // page stays. Each path that opens PublishEvaluation finishes this page first.
                if(respMemberList!=null&&!respMemberList.isEmpty()){
                    if(members!=null&&!members.isEmpty()){
                        finish();
                        Intent intent = PublishEvaluation.newIntent(getActivity(),groupId,groupName,groupNumber,messageType,mergeMembers(members,respMemberList));
                        startActivity(intent);

                    }else{
                        finish();
                        Intent intent = PublishEvaluation.newIntent(getActivity(),groupId,groupName,groupNumber,messageType,respMemberList);
                        startActivity(intent);
                    }
                }else{
                    if(members!=null&&!members.isEmpty()){
                        finish();
                        Intent intent = PublishEvaluation.newIntent(getActivity(),groupId,groupName,groupNumber,messageType,members);
                        startActivity(intent);

                    }else{
                        showToast(R.string.please_select_groups_empty_members);
                    }

                }

                break;
            // Other request ids go to the parent, including the answer to the group-info request
            // sent from onActivityCreated.
            default:
                super.handleResponse(r);
                break;
        }
    }

    /**
     * 合并已选成员与分组返回的成员，已在分组成员中的不重复添加
     */
    private ArrayList<TextPart> mergeMembers(ArrayList<TextPart> firstMembers,ArrayList<TextPart> secondMembers){
        // Keeps each first-list part whose id is absent from the second list, then appends the
        // whole second list, so a shared id is taken from the group members. Example: first A, B
        // and second B, C give A, B, C. Every pair is compared, so the work grows with the product
        // of the two sizes.
        ArrayList<TextPart> members = new ArrayList<TextPart>();
        for(TextPart first:firstMembers){
            String userId = first.getId();
            boolean needExclude = false;
            for(TextPart second : secondMembers){
                if(StringUtils.equals(second.getId(),userId)){
                    needExclude = true;
                    break;
                }
            }
            if(!needExclude){
                members.add(first);
            }
        }

        members.addAll(secondMembers);

        return members;
    }




    @Override
    protected final void onErrorMessage(String msg) {

        // The message text is ignored; the dialog is built from the group name alone.
        DialogUtils.showGroupError(this, groupName);
    }

    @Override
    protected final int getLayoutResId() {
        return (R.layout.student_members);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prepareRequest runs before the group-info request, whose answer comes back through this
        // fragment's ResponseCallback to handleResponse. The loader then starts the class-group
        // query under id 1, the id that onCreateLoader and onLoadFinished match.
        prepareRequest();
        SchoolManager manager = new SchoolManager(getActivity().getApplicationContext());
        manager.loadGroupInfo(UserInfo.getInstance().getUserId(), groupNumber, new ResponseCallback(this));
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the SelectClassGroup request from onClick, and an OK result from it closes
        // this page as well. Other codes, and results that are not OK, go to the parent.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    finish();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    
    
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if(id == R.id.item){
            // Passes the same group and message type to SelectClassGroup; the result returns in
            // onActivityResult under code 2.
            Intent intent = SelectClassGroup.newIntent(getActivity(), groupId, groupNumber, groupName,messageType);
            startActivityForResult(intent, 2);
        } else if(id == R.id.title_right_img_btn){
            // With class groups ticked, confirm fetches those groups' members (REQUEST_GROUPS_MEMBERS)
            // instead of the parent's confirm. Individually picked members are merged in when the
            // answer comes back.
            if (selectedGroupIds != null && !selectedGroupIds.isEmpty()) {
                // The progress stays up until handleResponse hides it when the
                // REQUEST_GROUPS_MEMBERS answer arrives.
                prepareRequest();
                showProgress(getString(R.string.loading_more), true);
                CategoryRepository cr = new CategoryRepository(getActivity().getApplicationContext());
                cr.requestGroupsMembers(selectedGroupIds, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
                return;
            }else{
                super.onClick(v);
            }
        }else{
            super.onClick(v);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args=getArguments();
        // The arguments are set by newInstance on that path; a missing key leaves messageType
        // null.
        messageType = args.getString("message_type");
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case 1: {
                if (memberLoader == null) {
                    memberLoader = new GroupMemberLoader(getActivity(), UserInfo.getInstance().getUserId(), groupId);
                } else {
                    // The existing loader is told its content changed, so the class-group query
                    // runs again.
                    memberLoader.onContentChanged();
                }
                loader = memberLoader;
                break;
            }
        }
        return loader;
    }

    @Override
    public final synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Group taps toggle ids in selectedGroupIds, which is kept apart from the member selection in
        // selectedIds.
        if (parent == gridView){
            GroupListLoader.GroupItem item = (GroupListLoader.GroupItem) parent.getItemAtPosition(position);
            if (item != null) {
                if (selectedGroupIds == null)
                    selectedGroupIds = new ArrayList<String>();
                String memberId = item.getId();
                if (selectedGroupIds.contains(memberId)) {
                    selectedGroupIds.remove(memberId);
                } else {
                    selectedGroupIds.add(memberId);
                }

                // The adapter gets the same list object each time, so refresh redraws the new tick
                // states.
                if(groupGridAdapter!=null){
                    groupGridAdapter.setSelectedIds(selectedGroupIds);
                    gridView.refresh();
                }
            }
        }else{
            super.onItemClick(parent, view, position, id);
            
        }

       
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case 1: {
                // Loader id 1 delivers class groups. The grid and the item row are shown only when
                // at least one group came back, so an empty or null result hides both.
                ArrayList<GroupListLoader.GroupItem> gridItems = (ArrayList<GroupListLoader.GroupItem>) data;

                getGroupGridAdapter().setItems(gridItems);
                if(gridItems!=null&&!gridItems.isEmpty()){
                    gridView.setVisibility(View.VISIBLE);
                    itemView.setVisibility(View.VISIBLE);
                }else{
                    gridView.setVisibility(View.GONE);
                    itemView.setVisibility(View.GONE);
                }
                gridView.refresh();
                break;
            }
        }
    }

    /**
     * Nothing to release here; the adapter keeps the last items it was given.
     */
    @Override
    public final void onLoaderReset(Loader loader) {

    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super.onViewCreated builds the parent's views first, so the parent grid exists here. A
        // ViewStub can be inflated only once, so the result is kept in gridView.
        getGridView().initView();
        ViewStub gridStub=(ViewStub) view.findViewById(R.id.class_group_grid_view_stub);
        gridView = (MembersGridView) gridStub.inflate();
        gridView.initView();
        itemView=view.findViewById(R.id.item);
        itemView.setOnClickListener(this);
        // Both start hidden and are shown by onLoadFinished once groups exist.
        gridView.setVisibility(View.GONE);
        itemView.setVisibility(View.GONE);
        gridView.setMemberAdapter(getGroupGridAdapter());
        gridView.refresh();
        gridView.setOnItemClickListener(this);
        DialogUtils.setTitle(this,getString(R.string.encourage_title));
    }
    
    

    @Override
    protected final void onEmptySelection() {
        // The parent confirm calls this when selectedIds is empty. It never runs while class
        // groups are ticked, because that case does not reach the parent confirm.
        super.onEmptySelection();
        showToast(R.string.please_select_encourage_person_tip);
    }

    /**
     * Draws class groups as tickable cells; a cell is ticked when its id is in selectedIds, the
     * same list the fragment edits in onItemClick.
     */
    public final class EncourageGridAdapter extends MemberGridBaseAdapter {

        private LayoutInflater inflater;
        private DisplayImageOptions imageOptions;
        private ArrayList<String> selectedIds;
        private List<GroupListLoader.GroupItem> items;

        public EncourageGridAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
            // Group avatars are cached in memory and on disk, and the class-group drawable is
            // shown while loading, on failure and for an empty URI.
            imageOptions = new DisplayImageOptions.Builder()
                            .cacheInMemory(true).cacheOnDisk(true)
                            .resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
                            .showImageForEmptyUri(R.drawable.ic_class_group)
                            .showImageOnFail(R.drawable.ic_class_group)
                            .showImageOnLoading(R.drawable.ic_class_group)
                            .displayer(new ImageCacheHolder.IconDisplayer())
                            .build();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }


        @Override
        public View getView(View convertView, ViewGroup parent, int position) {
            View view;
            ViewHolder holder;
            // Cells are reused through the ViewHolder tag. The checkbox is not clickable, so taps
            // reach the grid's item click, and the CheckableLayout mirrors the checkbox state.
            if (convertView == null) {
                view = inflater.inflate(R.layout.grid_item_select, parent, false);
                holder = new ViewHolder();
                view.setTag(holder);

                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                ((CheckableLayout) view).setCheckableView(holder.checkBox);
                holder.checkBox.setClickable(false);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            GroupListLoader.GroupItem item = (GroupListLoader.GroupItem) getItem(position);
            
            if(item != null){
                holder.name.setText(StringUtils.nullToEmpty(item.getName()));
                // An empty avatar first cancels any load still pending for a reused view, so an
                // older image cannot land on this cell, and then shows the group drawable as the
                // background.
                if(StringUtils.isEmpty(item.getAvatar())){
                    ImageCacheHolder.cancelDisplay(holder.icon);
                    holder.icon.setImageDrawable(null);
                    holder.icon.setBackgroundResource(R.drawable.ic_class_group);
                }else{
                    ImageCacheHolder.loadImage(holder.icon,item.getAvatar(),imageOptions,1,null);
                }
                // A null selection list leaves every cell unticked.
                boolean checked = selectedIds != null && selectedIds.contains(item.getId());
                holder.checkBox.setChecked(checked);
            }else{
                holder.name.setText("");
                ImageCacheHolder.cancelDisplay(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
                holder.checkBox.setChecked(false);
            }
            return view;
        }

        public final class ViewHolder {
            public ImageView icon;
            public TextView name;
            public CheckBox checkBox;
        }

        public final void setSelectedIds(ArrayList<String> selectedIds) {
            this.selectedIds = selectedIds;
        }

        public final void setItems(List<GroupListLoader.GroupItem> items) {
            this.items = items;
        }
    }

    /**
     * Queries groups of type "18" whose pId is the current group and which belong to the current
     * user, leaving out rows whose status is 'd'.
     */
    static final class GroupMemberLoader extends GroupListLoader {

        private String groupId;

        public GroupMemberLoader(Context context,String userId, String groupId) {
            super(context, userId, new String[]{"18"});
            this.groupId = groupId;
        }

        @Override
        protected final void prepareQuery() {
            // Runs before the query; the three placeholders take the group id, the user id and the
            // type, in that order.
            selection = "MGroup.pId=? AND MGroup.userId=? AND MGroup.status NOT IN ('d') AND MGroup.type=?";

            selectionArgs = new String[]{groupId, userId, "18"};
        }
    }


    
}
