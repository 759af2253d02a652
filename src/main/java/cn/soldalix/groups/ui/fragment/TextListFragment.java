/*
 * Base for screens that show one column of strings with a title and a back button. onViewCreated
 * builds adapter and list before calling show(), so subclasses can fill rows or add header views
 * there. Item clicks are shifted past header views before they reach onRowClick. Any click that
 * reaches onClick closes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 一列文字的界面：标题、返回键，由子类填入各行
 */
abstract class TextListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected ArrayAdapter<String> adapter;
    protected ListView list;

    protected abstract String getTitle();

    /** 填入各行 */
    protected abstract void show();

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.category_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DialogUtils.setTitle(this, getTitle());
        DialogUtils.setupBackButton(view, this);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        show();
    }

    /** 点了第 position 行 */
    protected void onRowClick(int position) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracting the header count makes positions match adapter indexes. For example, with
        // one search-bar header, the first data row arrives as 0.
        onRowClick(position - list.getHeaderViewsCount());
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
