/*
 * Binds Group items to rows of a groups list that mixes real groups with marker entries. A
 * marker's group ID stands for a separator or a suggested-groups header. getView inflates a fresh
 * row on every call and ignores convertView, so each row starts from its layout's defaults. Real
 * groups get name, city, member count, category label and colour, avatar, and icons for private,
 * silenced, live and owned groups. Suggested groups also get a blue background.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.obj.Group;
import com.squareup.picasso.Picasso;

public class GroupsAdapter extends ArrayAdapter<Group> {

	public GroupsAdapter(Context context) {
		super(context, R.layout.list_item_group);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is never recycled. Branches below that change a view in only one case, such as
		// the silenced icon or the separator, rely on the layout default for the other case.
		View v = vi.inflate(R.layout.list_item_group, parent, false);
		
		Group group = getItem(position);

		RelativeLayout cellContainer = (RelativeLayout) v.findViewById(R.id.groupCellContainer);
		// For marker entries the group row inflated above is discarded, and a separator or header
		// layout is returned with no data bound.
		if (group.getGroupID().equals("separator")) {
			v = vi.inflate(R.layout.list_item_group_separator, parent, false);
		}

		else if (group.getGroupID().equals("suggested_groups_header")) {
			v = vi.inflate(R.layout.list_item_suggested_group_header, parent, false);
		}

		else {
			
			
			// If suggested group change background
			if(group.isSuggested()) {
				cellContainer.setBackgroundColor(v.getResources().getColor(R.color.suggestedGroupBlue));
				
				// Last suggested group hide the separator
				if(group.isLastSuggested()){
					View separator = v.findViewById(R.id.cellSeparator);
					separator.setVisibility(View.INVISIBLE);
				}
					
			} 
			
			TextView tvName = (TextView) v.findViewById(R.id.tvName);
			tvName.setText(group.getGroupName());
	
			TextView tvLocation = (TextView) v.findViewById(R.id.tvLocation);
			tvLocation.setText(group.getCity());
	
			TextView tvMembers = (TextView) v.findViewById(R.id.tvMembers);
			tvMembers.setText(Globals.getSpannableButtonLeftImg(getContext(), R.drawable.ico_miembros, String.format("%d", group.getNumMembers())));
	
			TextView tvCategory = (TextView) v.findViewById(R.id.tvCategory);
			tvCategory.setText(Globals.getCategoryDescription(getContext(), group.getCategoryID()));
			// The label text and its background both come from the group's category ID through
			// Globals.
			tvCategory.setBackgroundResource(Globals.getCategoryImageResId(group.getCategoryID()));
			
			
			// PRIVATE or silenced ICO
			ImageView ivPrivate = (ImageView) v.findViewById(R.id.ivPrivate);
			ImageView ivSilenced = (ImageView) v.findViewById(R.id.ivSilenced);
	
			
			ivPrivate.setVisibility(group.getIsPublic() ? View.GONE : View.VISIBLE);
			
			// The silenced icon is only updated for public groups, where only the value 1 shows
			// it. Private groups keep the layout's default.
			if (group.getIsPublic()) {
				if (group.getSilenced() == 1)
					ivSilenced.setVisibility(View.VISIBLE);
				else
					ivSilenced.setVisibility(View.GONE);	
			}
			
			
			// LIVE GROUP
			ImageView ivWeSpot = (ImageView) v.findViewById(R.id.ivWeSpot);
			ivWeSpot.setVisibility(group.getIsActive() ? View.VISIBLE : View.GONE);
			
			ImageView ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
			if (group.getPictureURL() != null && group.getPictureURL().length()>0) {
				String url = group.getPictureURL();
				// The group avatar is shown while loading, on error, and when there is no URL.
				Picasso.with(getContext()).load(url).placeholder(R.drawable.ico_avatar_grupo).error(R.drawable.ico_avatar_grupo).into(ivFoto);
			} else {
				ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
			}
			
			TextView tvMyGroup = (TextView) v.findViewById(R.id.tvMyGroup);
			tvMyGroup.setBackgroundResource(R.drawable.bg_textview_roundcorners_only_bottom);
			// Shown only for groups the user owns. The label comes from R.string.myGroup,
			// upper-cased.
			tvMyGroup.setVisibility(group.getIsOwner() ? View.VISIBLE : View.GONE);
			tvMyGroup.setText(getContext().getString(R.string.myGroup).toUpperCase());
				
		}
		return v;
	}
}
