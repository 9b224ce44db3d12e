/*
 * Binds FreeApp entries to rows inflated from recommend_item. Rows are recycled through a
 * ViewHolder stored as the view's tag. getView sets the mViewHolder field, and fillItem then
 * writes the name, description, icon and "new" marker through it. Icons come first from a fixed
 * package-to-drawable map, then from the entry's icon URL, and otherwise fall back to the launcher
 * icon.
 */
package com.raldelia.lib.recommend;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldelia.lib.R;
import com.raldelia.lib.asyncimage.AsyncImageView;
import com.raldelia.lib.recommend.bean.FreeApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendAdapter extends BaseAdapter {

	private Activity mContext;
	private ViewHolder mViewHolder;
	private LayoutInflater mInflater;
	private List<FreeApp> mFreeApps;
	/**
	 * Packages listed here always get a bundled drawable, even if the entry also has an icon URL.
	 */
	private Map<String, Integer> mPnameToIconId = new HashMap<String, Integer>();

	public RecommendAdapter(Activity c) {
		mContext = c;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initMap();
	}

	private void initMap() {
		mPnameToIconId.put("com.raldelia.appHider", R.drawable.icon_app_hider);
		mPnameToIconId.put("com.raldelia.phoneHelper", R.drawable.icon_phone_helper);
		mPnameToIconId.put("com.raldelia.taskmanager", R.drawable.icon_task_manager);
		mPnameToIconId.put("com.raldelia.notes", R.drawable.icon_diary);
		mPnameToIconId.put("cx.myNote", R.drawable.icon_note);
		mPnameToIconId.put("com.raldelia.appLocker", R.drawable.icon_applocker);
		mPnameToIconId.put("com.raldelia.imageLocker", R.drawable.icon_imagelocker);
		mPnameToIconId.put("com.raldelia.gongjudashi", R.drawable.icon_tools_in_one);
		mPnameToIconId.put(RecommendActivity.PNAME_MORE, R.drawable.recommend_icon_more);
	}

	/**
	 * Keeps the caller's list by reference; the caller must then call notifyDataSetChanged, as
	 * RecommendActivity does.
	 */
	public void setList(List<FreeApp> list) {
		mFreeApps = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is not reached before setList.
		return mFreeApps == null ? 0 : mFreeApps.size();
	}

	@Override
	public Object getItem(int position) {
		return mFreeApps == null ? null : mFreeApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			// A reused row already carries its holder; only new rows pay for the findViewById
			// lookups.
			mViewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.recommend_item, null);
			mViewHolder = new ViewHolder();
			mViewHolder.root = convertView.findViewById(R.id.recommend_root);
			mViewHolder.icon = (AsyncImageView) convertView.findViewById(R.id.recommend_icon);
			mViewHolder.prompIcon = (ImageView) convertView.findViewById(R.id.recommend_prompt_icon);
			mViewHolder.name = (TextView) convertView.findViewById(R.id.recommend_name);
			mViewHolder.desc = (TextView) convertView.findViewById(R.id.recommend_desc);
			convertView.setTag(mViewHolder);

		}
		// fillItem writes through the mViewHolder field, which has just been set to this row's
		// holder.
		fillItem(mFreeApps.get(position), mViewHolder, position);
		return convertView;
	}

	private void fillItem(FreeApp app, ViewHolder viewHolder, int position) {
		if (app != null) {
			// A null name or description leaves whatever text a recycled row already showed.
			if (app.name != null) {
				mViewHolder.name.setText(app.name);
			}

			if (app.desc != null) {
				mViewHolder.desc.setText(app.desc);
			}

			// Example: pName "com.raldelia.notes" shows icon_diary; an unlisted package with a
			// non-empty iconUrl loads from the URL; with neither, the row gets ic_launcher.
			if (mPnameToIconId.containsKey(app.pName)) {
				mViewHolder.icon.recycleBitmap();
				mViewHolder.icon.setImageResource(mPnameToIconId.get(app.pName));
			} else {
				if (app.iconUrl != null && !"".equals(app.iconUrl)) {
					mViewHolder.icon.setUrl(app.iconUrl);
				} else {
					mViewHolder.icon.setImageResource(R.drawable.ic_launcher);
				}
			}

			// Set in both branches because a recycled row may still show the previous entry's
			// marker.
			if (app.isNew) {
				viewHolder.prompIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.prompIcon.setVisibility(View.GONE);
			}
		}

	}

	private class ViewHolder {
		View root;
		AsyncImageView icon;
		ImageView prompIcon;
		TextView name;
		TextView desc;

	}

}
