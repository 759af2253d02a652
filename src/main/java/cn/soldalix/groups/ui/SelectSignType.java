/*
 * Hosts CategoryFragment to pick a sign-in type, passing the group number, a fixed parent id and
 * the currently chosen type.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CategoryFragment;

/** 选择签到类型，返回 category_id 和 category_name */
public class SelectSignType extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupNumber, String signTypeId, String signTypeName) {
        Intent intent = new Intent(context, SelectSignType.class);
        intent.putExtra("group_number", groupNumber);
        // The same parent_id goes with every intent, as a String extra rather than a number.
        intent.putExtra("parent_id", "1033");
        intent.putExtra("category_id", signTypeId);
        // The current choice travels as category_id and category_name; either may be null.
        intent.putExtra("category_name", signTypeName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, CategoryFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
