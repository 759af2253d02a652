/*
 * Hosts a SelectCourseFragment. newIntent passes one preselected id, newIntentWithList passes
 * several with select_mode set, and two helpers add optional flags in place. onCreate forwards all
 * extras to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectCourseFragment;
import cn.jalrovo.gz.zdhp.R;

import java.util.ArrayList;

/** 选择课程 */
public class SelectCourse extends MGBaseFragmentActivity {

    /**
     * A non-empty value is wrapped in a one-element list under selected_ids_in. When
     * StringUtils.isEmpty reports it empty, that extra is left out entirely. The title goes under
     * category_name.
     */
    public static Intent newIntent(Context context, String value, String groupNumber, String title) {
        Intent intent = new Intent(context, SelectCourse.class);
        if (!StringUtils.isEmpty(value)) {
            ArrayList<String> selected = new ArrayList<String>();
            selected.add(value);
            intent.putExtra("selected_ids_in", selected);
        }
        intent.putExtra("category_name", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /**
     * selected_ids_in is set only for a non-null, non-empty list. For example, passing null gives
     * just title, select_mode and group_number. The name goes under title, and select_mode is set
     * to 2, which newIntent never sets.
     */
    public static Intent newIntentWithList(Context context, ArrayList<String> values, String groupNumber, String selectName) {
        Intent intent = new Intent(context, SelectCourse.class);
        if (values != null && !values.isEmpty()) {
            intent.putExtra("selected_ids_in", values);
        }
        intent.putExtra("title", selectName);
        intent.putExtra("select_mode", 2);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /**
     * Adds select_default to an intent from either builder, in place and before it is started.
     */
    public static void putSelectDefault(Intent intent) {
        intent.putExtra("select_default", true);
    }

    /**
     * Adds the boolean extra under the key pHomewrok, spelled exactly as written here.
     */
    public static void putPHomework(Intent intent) {
        intent.putExtra("pHomewrok", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only when there is no saved state, so recreation does not
        // duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SelectCourseFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
