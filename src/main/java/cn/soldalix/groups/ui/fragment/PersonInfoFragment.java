/*
 * Shows one group member's profile as text rows. show requests the group's members. handleResponse
 * adds name and role rows for the member whose id equals contact_id, then a person space row
 * unless from_person_space is set, then a memo row. onRowClick tells rows apart by their text and
 * opens the matching screen; name and role rows open nothing.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupMembersResp;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.ui.PersonMemoInfo;
import cn.soldalix.groups.ui.PersonSpace;

/**
 * 群组成员的资料：名字和身份，进入其个人空间（从个人空间打开时没有）和备注
 */
public final class PersonInfoFragment extends TextListFragment {

    /**
     * Member types in role order: the index of a type picks the entry of the person_roles array,
     * so type 4 shows the second entry.
     */
    private static final String[] ROLES = {"2", "4", "5"};

    public static PersonInfoFragment newInstance(Bundle args) {
        PersonInfoFragment f = new PersonInfoFragment();
        f.setArguments(args);
        return f;
    }

    private boolean fromPersonSpace() {
        return getArguments().getBoolean("from_person_space");
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title");
    }

    @Override
    protected void show() {
        new CategoryRepository(getActivity().getApplicationContext()).requestMembers(UserInfo.getInstance().getUserId(),
                getArguments().getString("group_number"), 0, new ResponseCallback(this));
    }

    @Override
    protected void handleResponse(NetEvent event) {
        GroupMembersResp resp = (GroupMembersResp) event.getData();
        // A missing response or member list adds no profile rows, which leaves only the link rows.
        for (TextPart member : resp != null && resp.getMembers() != null ? resp.getMembers() : new java.util.ArrayList<TextPart>()) {
            if (member.getId().equals(getArguments().getString("contact_id"))) {
                adapter.add(getString(R.string.person_name_fmt, member.getName()));
                int role = java.util.Arrays.asList(ROLES).indexOf(member.getType());
                // A type not in ROLES gives index -1 and an empty role text.
                adapter.add(getString(R.string.person_role_fmt, role >= 0 ? getResources().getStringArray(R.array.person_roles)[role] : ""));
            }
        }
        if (!fromPersonSpace()) {
            adapter.add(getString(R.string.person_space));
        }
        adapter.add(getString(R.string.person_memo));
    }

    @Override
    protected void onRowClick(int position) {
        String item = adapter.getItem(position);
        Bundle args = getArguments();
        // The row is matched by its text against the labels added in handleResponse, so the
        // position of a row does not matter here.
        if (getString(R.string.person_space).equals(item)) {
            startActivity(PersonSpace.newIntent(getActivity(), args.getString("contact_id"), args.getString("group_number"),
                    null, null, args.getString("title"), null, null));
        } else if (getString(R.string.person_memo).equals(item)) {
            startActivity(PersonMemoInfo.newIntent(getActivity(), args.getString("contact_id")));
        }
    }
}
