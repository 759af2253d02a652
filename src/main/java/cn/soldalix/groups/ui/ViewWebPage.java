package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;

/** 网页 */
public class ViewWebPage extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String title, String url) {
        return new Intent(context, ViewWebPage.class).putExtra("title", title).putExtra("url", url);
    }

    public static void setFromApp(Intent intent) {
        intent.putExtra("from_app", true);
    }

    public static void setNoShare(Intent intent) {
        intent.putExtra("no_share", true);
    }

    public static void setGroupNumber(Intent intent, String groupNumber) {
        intent.putExtra("group_number", groupNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
    }
}
