// Stand-in for the pull-to-refresh library class com.handmark.pulltorefresh.library.PullToRefreshListView (from
// the project's customised copy of the library, which also kept a section index). Own code written from the
// callers (Views/PullToRefreshListView.java, GenericViews/ListViewController.java, ListViewCustomAdapter), not
// the library's: a PullToRefreshBase around a ListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    /** The section index strip shown beside the list by its owner, if any. */
    private LinearLayout sectionIndex = null;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = attrs == null ? new ListView(context) : new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    /**
     * Ready when the list is empty or its first row is fully in view at the top.
     */
    @Override
    protected boolean isReadyForPull() {
        ListView listView = getRefreshableView();
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        if (listView.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = listView.getChildAt(0);
        return first == null || first.getTop() >= listView.getPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /**
     * The section index strip last handed to setSectionIndex (null when none is shown). The list
     * only keeps it so its owner can find and remove it on a reload.
     */
    public LinearLayout getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(LinearLayout sectionIndex) {
        this.sectionIndex = sectionIndex;
    }
}
