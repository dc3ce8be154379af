/*
 * Feeds an ExpandableListView with menu categories: each top-level category is a group, and its
 * subcategories are its children. A child list is found by looking up the group's category in the
 * map. Both row kinds show the category name and an icon, which Glide loads from a fixed host
 * prefix plus the category's icon path.
 */
package ru.quarorel.dpsorder.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.MenuCategory;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<MenuCategory> _listDataHeader; // header categories
	// child categories of each header category
	private Map<MenuCategory, List<MenuCategory>> _listDataChild;

	/**
	 * The list and map are kept as given, so changes made to them by the caller show up the next
	 * time the list redraws.
	 */
	public ExpandableListAdapter(Context context, List<MenuCategory> listDataHeader,
								 Map<MenuCategory, List<MenuCategory>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	/**
	 * Every header needs an entry in the child map, because the lookup result is used with no null
	 * check.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which matches hasStableIds returning false below.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final MenuCategory category = (MenuCategory) getChild(groupPosition, childPosition);

		// Rows are inflated only when there is no view to reuse; a reused row is rebound fully
		// below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item, null);
		}

		TextView text = convertView.findViewById(R.id.text);
		ImageView image = convertView.findViewById(R.id.image);

		// An empty icon path loads a transparent color, so a reused row does not keep the icon of
		// its old category.
		if (TextUtils.isEmpty(category.getIconSrc())) {
			Glide.with(_context)
					.load(android.R.color.transparent)
					.dontAnimate()
					.into(image);
		}
		else {
			// Child icons are limited to 300 by 300 pixels and fall back to no_image while loading
			// or on error.
			Glide.with(_context)
					.load("https://shop.example" + category.getIconSrc())
					.override(300, 300)
					.placeholder(R.drawable.no_image)
					.error(R.drawable.no_image)
					.dontAnimate()
					.into(image);
		}

		text.setText(category.getName());

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		MenuCategory category = (MenuCategory) getGroup(groupPosition);
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_group, null);
		}

		TextView txt = convertView.findViewById(R.id.text);
		txt.setText(category.getName());
		ImageView image = convertView.findViewById(R.id.image);
		if (TextUtils.isEmpty(category.getIconSrc())) {
			Glide.with(_context)
					.load(android.R.color.transparent)
					.into(image);
		}
		else {
			// Unlike child rows, group icons have no placeholder or error image.
			Glide.with(_context)
					.load("https://shop.example" + category.getIconSrc())
					.override(300, 300)
					.into(image);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected.
		return true;
	}
}
