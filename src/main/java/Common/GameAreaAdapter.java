/*
 * Backs a list of game areas taken from Shared.getQqsmSites(). Each row shows the area name, its
 * site and a check box. The check state lives in the static isSelected map by position rather than
 * in the row views, so recycled rows show the right state.
 */
package Common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanlavo.m.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏区列表，每行一个区名和复选框
 */
public class GameAreaAdapter extends BaseAdapter {
	/**
	 * 各行（position）是否选中；新建adapter时全部未选
	 */
	public static HashMap<Integer, Boolean> isSelected;

	private LayoutInflater mInflater;
	private List<Map<String, Object>> mSites;

	public GameAreaAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mSites = Shared.getQqsmSites();
		// Reassigning the static map resets the selection shared by every instance, so rows 0 to
		// size-1 all start false.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mSites.size(); i++) {
			isSelected.put(i, false);
		}
	}

	public int getCount() {
		return mSites.size();
	}

	public Object getItem(int position) {
		return mSites.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and given a ViewHolder tag. A recycled view reuses its
		// holder, so every field is set again below for the new position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gamearea_list, null);
			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.title);
			holder.site = convertView.findViewById(R.id.site);
			holder.cBox = convertView.findViewById(R.id.cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> site = mSites.get(position);
		holder.title.setText(site.get("gameAreaName").toString());
		holder.site.setText(site.get("site").toString());
		holder.cBox.setChecked(isSelected.get(position));
		return convertView;
	}

	public final class ViewHolder {
		public TextView title;
		public TextView site;
		public CheckBox cBox;
	}
}
