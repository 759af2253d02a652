/*
 * Grid that shows a MemberGridAdapter's items, then, once enableExtItems has been called, one
 * extra cell for each MODE_ADD or MODE_DELETE bit set in mode. The inner BaseAdapter asks
 * gridAdapter for item cells and extProvider for extra cells. onItemClick turns a click into an
 * OnItemActionListener call with action 2 for an item, 0 for the add cell and 1 for the delete
 * cell. setMode and refresh redraw the grid.
 */
package cn.soldalix.groups.ui.view.membergrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * 在各项之后可带“添加”（模式位 1）和“删除”（模式位 2）两格的网格
 */
public class MemberGridExtGridView extends GridView implements MemberGrid, AdapterView.OnItemClickListener {

    /** 创建“添加”（MODE_ADD）或“删除”（MODE_DELETE）格 */
    public interface ExtProvider {
        View createExtView(int mode, ViewGroup parent);
    }

    public static final int MODE_ADD = 1;
    public static final int MODE_DELETE = 2;

    private MemberGridAdapter gridAdapter;
    private ExtProvider extProvider;
    private OnItemActionListener actionListener;
    private boolean extEnabled;
    private int mode;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            int count = gridAdapter != null ? gridAdapter.getItemCount() : 0;
            // Only bits 1 and 2 add cells, so bit 4 does not: 5 items with mode 3 give 7 cells,
            // and with mode 6 give 6.
            return count + (extEnabled ? Integer.bitCount(mode & (MODE_ADD | MODE_DELETE)) : 0);
        }

        @Override
        public Object getItem(int position) {
            return position < gridAdapter.getItemCount() ? gridAdapter.getItemAt(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Types are 0 for items and MODE_ADD or MODE_DELETE for extra cells, all below 3, so
            // recycled views only return to cells of their own type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return position < gridAdapter.getItemCount() ? 0 : extMode(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == 0) {
                return gridAdapter.createItemView(convertView, parent, position);
            }
            // A recycled extra view is reused as it is, and its view type guarantees it matches
            // this cell.
            return convertView != null ? convertView : extProvider.createExtView(type, parent);
        }
    };

    public MemberGridExtGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    /** 第 position 格的附加格：先“添加”后“删除” */
    private int extMode(int position) {
        int index = position - gridAdapter.getItemCount();
        // With 5 items and mode 3, position 5 is the add cell and 6 the delete cell; without the
        // add bit, position 5 is the delete cell.
        return index == 0 && (mode & MODE_ADD) != 0 ? MODE_ADD : MODE_DELETE;
    }

    public void setExtProvider(ExtProvider provider) {
        this.extProvider = provider;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    /** 每行四格 */
    public void initView() {
        setNumColumns(4);
    }

    public void enableExtItems() {
        extEnabled = true;
    }

    public void setGridAdapter(MemberGridAdapter gridAdapter) {
        this.gridAdapter = gridAdapter;
        // Attached before setAdapter, so getGridMode already answers while the first cells are
        // drawn.
        gridAdapter.attach(this);
        setAdapter(adapter);
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
        refresh();
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionListener == null) {
            return;
        }
        if (position < gridAdapter.getItemCount()) {
            actionListener.onItemAction(this, position, 2, view, gridAdapter.getItemAt(position));
        } else {
            actionListener.onItemAction(this, position, extMode(position) == MODE_ADD ? 0 : 1, view, null);
        }
    }

    /** 在 ScrollView 中显示全部行 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size
        // that fits; AT_MOST with that size lets GridView measure every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
