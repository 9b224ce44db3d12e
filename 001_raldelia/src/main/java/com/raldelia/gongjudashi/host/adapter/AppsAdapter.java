/*
 * Shows one page of a shared app list in an AdapterView. setAppItems stores the whole list and a
 * page index, and getCount, getItem and getView all shift positions by pagePosition times
 * MainActivity.APPS_COUNT_IN_PAGE. Item views are inflated once, their icons sized from the screen
 * width, and reused through a ViewHolder tag.
 */
package com.raldelia.gongjudashi.host.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelia.gongjudashi.R;
import com.raldelia.gongjudashi.host.MainActivity;
import com.raldelia.gongjudashi.host.bean.AppItem;

import java.util.List;

public class AppsAdapter extends BaseAdapter {

    List<AppItem> mItems;
    private int pagePosition;
    Context mContext;
    public LayoutInflater mInflater;
    public AppsAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }
    
    public void setAppItems(List<AppItem> items,int pageIndex){
        mItems = items;
        this.pagePosition = pageIndex;
    }

    @Override
    public int getCount() {
        // Items left from this page's start, clamped to 0..APPS_COUNT_IN_PAGE; if that constant
        // were 20 with 45 items, page 2 gives 45-40=5 and page 3 gives -15, clamped to 0.
        int count = mItems == null ? 0 : mItems.size()-pagePosition*MainActivity.APPS_COUNT_IN_PAGE;

        if (count > MainActivity.APPS_COUNT_IN_PAGE) {   
            count = MainActivity.APPS_COUNT_IN_PAGE;
        } else if(count <= 0) {
            count = 0;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Turns the in-page position into an index into the whole list; getItemId still returns
        // the in-page position.
        position = pagePosition*MainActivity.APPS_COUNT_IN_PAGE + position;
        return mItems.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        position = pagePosition*MainActivity.APPS_COUNT_IN_PAGE + position;
        if (convertView != null) {
            mViewHolder = (ViewHolder) convertView.getTag();
        }else {
            convertView = mInflater.inflate(R.layout.app_item,null);
            mViewHolder = new ViewHolder();
            mViewHolder.name = (TextView)convertView.findViewById(R.id.name);
            mViewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mViewHolder.icon.getLayoutParams();
            // Reading display metrics needs mContext to be an Activity; the icon becomes a square
            // one fifth of the screen width, e.g. 1080 px wide gives 216 px.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
            params.height = dm.widthPixels/5;
            params.width = dm.widthPixels/5;
            mViewHolder.icon.setLayoutParams(params);
            convertView.setTag(mViewHolder);
        }
        mViewHolder.name.setText(mItems.get(position).name);
        mViewHolder.icon.setImageDrawable(mItems.get(position).icon);
        return convertView;
    }
    private class ViewHolder{
        TextView name;
        ImageView icon;
    }
    /**
     * Shared across calls and reassigned on every getView, so it only points at the row being
     * bound.
     */
    private ViewHolder mViewHolder;
}
