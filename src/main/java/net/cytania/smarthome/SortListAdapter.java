/*
 * Feeds a list of SortableContact rows, showing each name plus a catalog header only on the first
 * row of each group that shares a leading sort character. getView asks getSectionForPosition for
 * that character's code, then getPositionForSection scans from the top for the first row matching
 * it; the header shows only if that row is the current one. setItems swaps the backing list and
 * triggers a redraw.
 */
package net.cytania.smarthome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.util.sort.SortableContact;

import java.util.List;

public class SortListAdapter extends BaseAdapter implements SectionIndexer {
	private List<SortableContact> list = null;
	private Context context;
	
	public SortListAdapter(Context context, List<SortableContact> list){
		this.context = context;
		this.list = list;
	}

	public void setItems(List<SortableContact> items)
	{
		this.list = items;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int section) {
		// Linear scan from index 0, so the earliest matching row wins, and each call costs up to
		// getCount steps.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		
		// Returned when no row's uppercased first sort character equals the section code.
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the first sort character as its char code without uppercasing it.
		return list.get(position).getSortLetters().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SortableContact sortableContact = list.get(position);
		SortItemHolder sortItemHolder; 
		if (convertView == null) {
		    //导入布局并赋值给holder
			sortItemHolder = new SortItemHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.sortlistview_item, null);
			sortItemHolder.title = (TextView) convertView.findViewById(R.id.title);
			sortItemHolder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
			convertView.setTag(sortItemHolder);
		} else {
			// A recycled row reuses the holder stored in its tag, so findViewById runs only once
			// per inflated view.
			sortItemHolder = (SortItemHolder) convertView.getTag();
		}
		//根据position获取分类的首字母的char ascii值
		int section = getSectionForPosition(position);
		
		//如果当前位置等于该分类首字母的char的位置，则认为是第一次出现
		if(position == getPositionForSection(section)){
			sortItemHolder.catalog.setVisibility(View.VISIBLE);
			sortItemHolder.catalog.setText(sortableContact.getSortLetters());
		}else{
			// Hiding must be explicit because a recycled view may still show a header from an
			// earlier row.
			sortItemHolder.catalog.setVisibility(View.GONE);
		}
		
		sortItemHolder.title.setText(this.list.get(position).getName());		
		return convertView;
	}
	
	
	/**
	 * Caches a row's two TextViews and is kept in that row view's tag.
	 */
	final static class SortItemHolder {
		TextView title;
		TextView catalog;
	}
}
