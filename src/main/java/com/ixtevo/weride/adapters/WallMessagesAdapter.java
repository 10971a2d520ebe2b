/*
 * Turns group wall posts into list rows and routes row taps to other screens or back to the owning
 * GroupDetailsFragment. getView recycles rows through a ViewHolder stored in the view tag and
 * resets every widget for the current message: header, date, text, optional image, counts, like
 * state, up to two comments and a read-more link. Whether the likes-and-comments panel is open is
 * kept on each GroupWallMessage through setExpanded, so a recycled row can restore it. loadLikes
 * writes a short summary of up to three likers with clickable names, and doViewLikes swaps in the
 * full list. Like, share and panel toggles are passed to the fragment by position or view.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtevo.weride.ClickSpan;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.fragments.AddWallCommentFragment;
import com.ixtevo.weride.fragments.GroupDetailsFragment;
import com.ixtevo.weride.fragments.RouteDetailsFragment;
import com.ixtevo.weride.fragments.UserDetailsFragment;
import com.ixtevo.weride.fragments.WallMessagesFragment;
import com.ixtevo.weride.obj.Comment;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.GroupWallMessage;
import com.ixtevo.weride.obj.Like;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.User;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The superclass gets only a context and a layout, so the adapter starts empty and messages must
 * be added through ArrayAdapter's own methods.
 */
public class WallMessagesAdapter extends ArrayAdapter<GroupWallMessage> {

    /**
     * Supplies the picture and name shown in the header of every row, whoever posted the message.
     */
    private Group _group = null;
    /**
     * When true, getView opens the likes-and-comments panel on every row, whatever each message's
     * expanded flag says.
     */
    private boolean _calculate = false;
    /**
     * Must be non-null by the time rows are clicked, since like, share and panel toggles call it
     * directly.
     */
    private GroupDetailsFragment _listener = null;
    /**
     * Used for strings, colours and Picasso, and cast to BaseActivity when a photo is opened.
     */
    private Context ctx = null;
	
	public WallMessagesAdapter(Context context, Group group, GroupDetailsFragment frg) {
		super(context, R.layout.list_item_wall_message);
        ctx = context;
		_group = group;
		_listener = frg;
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHolder h = null;
        View view = convertView;
        if (view == null) {
        	LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	v = vi.inflate(R.layout.list_item_wall_message, parent, false);
        	h = new ViewHolder();
        	h.loadView(v);
        	v.setTag(h);
        } else {
        	v = convertView;
        	h = (ViewHolder)v.getTag();
        }
        final GroupWallMessage wall_message = getItem(position);
        
        // The default avatar goes in first, so a recycled row never keeps another group's picture
        // while Picasso loads or when the URL is empty.
        h.ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
        final String url = _group.getPictureURL();
        if (url != null && url.length() > 0) {
    		Picasso.with(ctx).load(url).into(h.ivFoto);	
        }
        h.tvName.setText(_group.getGroupName());
        
        // The pattern gives a two-digit day, a two-digit month and a four-digit year. The same
        // formatter is reused below for the comment dates.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        
        if (wall_message.getCreated() != null) {
        	h.tvDate.setText(String.format("%s ", sdf.format(wall_message.getCreated())));
        }
        else {
        	// Cleared so a recycled row does not keep an older message's date.
        	h.tvDate.setText("");
        }
        h.tvMessage.setText(wall_message.getMessage());
        // The image block is shown only for a non-empty picture URL; otherwise the else branch
        // hides it.
        if (wall_message.getPicture() != null && wall_message.getPicture().length() > 0) {
    		h.lMessageImage.setVisibility(View.VISIBLE);
    		final String url_image = wall_message.getPicture();
    		
    		Picasso.with(getContext())
    			.load(url_image)
    			.placeholder(R.drawable.loading_image)
    				.error(R.drawable.error_image)
    					.into(h.ivMessageImage);	
    	// For type 1 messages, tapping the image opens route details with a Route that carries
    	// only the reference ID as its ID. Every other type opens the full-size image instead.
    	if (wall_message.getType() == 1) {
    		h.ivMessageImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Route route = new Route();
					route.setID(String.valueOf(wall_message.getRefID()));
					RouteDetailsFragment frDetails = new RouteDetailsFragment();
					frDetails.setRoute(route);
					WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-route-details", true);
				}
			});
    	} else {
	    		h.ivMessageImage.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View view) {
		    				viewFoto(url_image);
		    				}
		    		});	
	    		}
    }
	    else {
		    h.lMessageImage.setVisibility(View.GONE);
	    }
        
        // The comment count comes from getCommentsCount, while the like count is the size of the
        // likes list.
        h.tvComments.setText(String.format("(%d)", wall_message.getCommentsCount()));
        h.tvLike.setText(String.format("(%d)", wall_message.getLikes().size()));
        
        // getIsLike picks both the heart drawable and the count colour, so both are reset for
        // recycled rows.
        if (wall_message.getIsLike()) {
        	h.ivLike.setImageResource(R.drawable.wall_message_like_button_on);
        	h.tvLike.setTextColor(ctx.getResources().getColor(R.color.likePink));
        }
        else {
        	h.ivLike.setImageResource(R.drawable.wall_message_like_button_off);
        	h.tvLike.setTextColor(ctx.getResources().getColor(R.color.xlightGray));
        
        }
        // The tag is set, but the click listener below reads the captured message directly rather
        // than this tag.
        h.btnComments.setTag(Integer.valueOf(position));
        h.ivComments.setImageResource(R.drawable.wall_message_comments_button_on);
        // A final copy lets the anonymous listeners reach this row's widgets.
        final ViewHolder holder = h;
        h.btnComments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The icon is chosen from the visibility before the toggle, so a panel that is
				// about to open gets the pressed icon.
				if (holder.rlCommentsLikes.getVisibility() == View.GONE)
					holder.ivComments.setImageResource(R.drawable.wall_message_comments_button_on_press);
				else
					holder.ivComments.setImageResource(R.drawable.wall_message_comments_button_on);
				
			ToggleCommentsVisibility(holder.rlCommentsLikes, holder.vCommentsLine);
			
			// The likes text is rebuilt only when opening. The flag is then flipped so the check
			// further down restores the same state after the row is recycled.
			if(!wall_message.isExpanded())
				loadLikes(holder, wall_message);
								
			wall_message.setExpanded(!wall_message.isExpanded());
			}
		});
        
        // The panel stays hidden only when neither _calculate nor the message's expanded flag is
        // set. When it is shown, the likes text is rebuilt because the holder may still hold
        // another message's text.
        if (_calculate == false && !wall_message.isExpanded()) {
        	h.rlCommentsLikes.setVisibility(View.GONE);
        	h.vCommentsLine.setVisibility(View.GONE);
        } else {
        	h.rlCommentsLikes.setVisibility(View.VISIBLE);
        	h.vCommentsLine.setVisibility(View.VISIBLE);
        	h.ivComments.setImageResource(R.drawable.wall_message_comments_button_on_press);
        	loadLikes(h, wall_message);
        }
        
        // Both comment slots and the read-more row are hidden first, and the loop reveals one slot
        // per comment for the first two entries of getComments.
        h.rlComment1.setVisibility(View.GONE);
        h.rlComment2.setVisibility(View.GONE);
        h.rlReadMoreComments.setVisibility(View.GONE);
        for (int i = 0; i < wall_message.getComments().size() && i < 2; i++) {
        	Comment comment = wall_message.getComments().get(i);
        	if (i == 0) {
        		if(comment.getDate() != null)
        			h.tvComment1Date.setText(String.format("%s ", sdf.format(comment.getDate())));
        		else
        			h.tvComment1Date.setText("");
        		h.tvComment1User.setText(comment.getUserName());
        		h.tvComment1.setText(comment.getComment());
        		h.rlComment1.setVisibility(View.VISIBLE);
        	}
        	else if (i == 1) {
        		if(comment.getDate() != null)
        			h.tvComment2Date.setText(String.format("%s ", sdf.format(comment.getDate())));
        		else
        			h.tvComment2Date.setText("");
        		h.tvComment2User.setText(comment.getUserName());
        		h.tvComment2.setText(comment.getComment());
        		h.rlComment2.setVisibility(View.VISIBLE);
        	}       	
        }
        // This uses getCommentsCount rather than the list size; a count of 5, for example, formats
        // readMoreComments with 3.
        if (wall_message.getCommentsCount() > 2) {
        	h.rlReadMoreComments.setVisibility(View.VISIBLE);
        	h.tvReadMoreComments.setText(String.format(ctx.getString(R.string.readMoreComments), wall_message.getCommentsCount() - 2));
        	h.tvReadMoreComments.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View view) {
    				// Opens the full wall-message screen for this post, identified by its wall ID
    				// and group ID.
    				WallMessagesFragment frWallMessages = new WallMessagesFragment();
    				frWallMessages.setWallID(wall_message.getID());
    				frWallMessages.setGroupID(wall_message.getGroupID());
    	            WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frWallMessages, "fragment-wall-messages", true);
    			}
            });
        }

		h.ivWriteComment.setTag(Integer.valueOf(position));
		// Opens the add-comment screen for this post, identified by its group ID and wall ID.
		h.ivWriteComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AddWallCommentFragment frAddWallComment = new AddWallCommentFragment();
				frAddWallComment.setGroupID(wall_message.getGroupID());
				frAddWallComment.setWallID(wall_message.getID());
				WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.container
						, frAddWallComment, "fragment-add-wall-comment", true);
			}
		});

		h.btnLike.setTag(Integer.valueOf(position));
		h.btnLike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The pressed drawable appears at once; the actual like is left to the fragment,
				// which gets the row position.
				holder.ivLike.setImageResource(R.drawable.wall_message_like_button_press);
				_listener.doLike(position);
			}
		});

		h.ivShare.setTag(Integer.valueOf(position));
		h.ivShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The share button view is passed along with the position, so the fragment has a
				// view to attach its action to.
				_listener.doShare(holder.ivShare, position);
			}
		});
 
        // Runs after the plain setText of the message above, so its link handling works on text
        // that is already in place.
        Globals.TextViewLinkUrls(getContext(), h.tvMessage, wall_message.getMessage());
        return v;
	}
    
    /**
     * Builds the liker summary. With no likes it uses a fixed string with no trailing period.
     * Otherwise it lists up to three names, for example "A." for one, "A and B." for two, "A, B
     * and C." for three, and "A, B, C and " followed by morePeopleLike with {Number} as the size
     * minus 3, plus ".", for four or more.
     */
    private void loadLikes(final ViewHolder h, final GroupWallMessage wall_message) {
        String likes = "";
        String morePeopleLink = "";
        if (wall_message.getLikes().size() == 0) {
        	likes = getContext().getResources().getString(R.string.groupProfileNotLikesInWallPostMsg);
        }
        else {
        	for (int i = 0; i < wall_message.getLikes().size() && i < 3; i++) {
        		final Like like_obj = wall_message.getLikes().get(i);
        		// The first two names are joined by ", " unless the second one is also the last
        		// like, in which case " and " is used.
        		if (i < 2) {
        			if (i > 0) {
        				if (i == wall_message.getLikes().size() - 1) {
        					likes += " " + ctx.getString(R.string.and) + " " + like_obj.getUserName();
        				}
        				else {
        					likes += ", " + like_obj.getUserName();
        				}
        			}
        			else
        				likes += (like_obj.getUserName());
        		}
        		else {
	        		// With exactly three likes the third name ends the list; with more, the third
	        		// name is followed by the count of remaining people, kept in morePeopleLink
	        		// for the link step below.
	        		if (wall_message.getLikes().size() <= 3) {
	        			likes += " " + ctx.getString(R.string.and) + " " + like_obj.getUserName();
	        		}
	        		else {
	        			likes += ", " + like_obj.getUserName() + " " + ctx.getString(R.string.and) + " ";  
	        			morePeopleLink = ctx.getString(R.string.morePeopleLike).replace("{Number}", String.valueOf(wall_message.getLikes().size() - 3));
	        			likes += morePeopleLink;
	        		}
        		}
        	}
        	likes += ".";
        }
        h.tvMessageLikes.setText(likes);

        if (wall_message.getLikes().size() > 0) {
        	for (int i = 0; i < wall_message.getLikes().size() && i < 3; i++) {
        		final Like like_obj = wall_message.getLikes().get(i);
        		// Each of the first three names found in the text becomes a span that opens that
        		// user's details. Matching is by name text, so where each span lands depends on
        		// Globals.clickify.
        		if (h.tvMessageLikes.getText().toString().contains(like_obj.getUserName())) {
        			Globals.clickify(h.tvMessageLikes, like_obj.getUserName(), new ClickSpan.OnClickListener() {
        			    @Override
        			    public void onClick() {
        			        User user = new User();
        			        user.setUserID(like_obj.getUserID());
        			        user.setUserName(like_obj.getUserName());
        			        doViewUser(user);
        			    }
        			});
        		}
        	}
        }
        // The "more people" phrase becomes a link that replaces the summary with the full list.
        // Link colour is set to blue and underlines are stripped.
        if (morePeopleLink.length() > 0 && h.tvMessageLikes.getText().toString().contains(morePeopleLink)) {
			Globals.clickify(h.tvMessageLikes, morePeopleLink, new ClickSpan.OnClickListener() {
			    @Override
			    public void onClick() {
		    		doViewLikes(h, wall_message);
			    }
			});
			h.tvMessageLikes.setLinkTextColor(getContext().getResources().getColor(R.color.blue));
			Globals.stripUnderlines(h.tvMessageLikes);
		}
    }
    
    /**
     * Builds a fresh UserDetailsFragment for the user and adds the transaction under the
     * "fragment-user-details" tag.
     */
    private void doViewUser(User user) {
		UserDetailsFragment frDetails = new UserDetailsFragment();
		frDetails.setUser(user);
		WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-user-details", true);
    }
    /**
     * Lists every liker with no cap: a single like gives "A" with no period, two give "A and B.",
     * and four give "A, B, C and D." Each name is then made clickable.
     */
    private void doViewLikes(ViewHolder h, GroupWallMessage wallMessage) {
        String likesString = "";
        for (int i = 0; i < wallMessage.getLikes().size(); i++) {
        	Like like_obj = wallMessage.getLikes().get(i);
        	if (i == 0) likesString += like_obj.getUserName();
        	else if (i == wallMessage.getLikes().size() -1) likesString += " " + ctx.getString(R.string.and) + " " + like_obj.getUserName() + ".";
        	else likesString += ", " + like_obj.getUserName();
        }
    	h.tvMessageLikes.setText(likesString);
        for (int i = 0; i < wallMessage.getLikes().size(); i++) {
    		final Like like_obj = wallMessage.getLikes().get(i);
			Globals.clickify(h.tvMessageLikes, like_obj.getUserName(), new ClickSpan.OnClickListener() {
			    @Override
			    public void onClick() {
			        User user = new User();
			        user.setUserID(like_obj.getUserID());
			        user.setUserName(like_obj.getUserName());
			        doViewUser(user);
			    }
			});
        }
		h.tvMessageLikes.setLinkTextColor(getContext().getResources().getColor(R.color.blue));
		Globals.stripUnderlines(h.tvMessageLikes);        
    }

	private void viewFoto(String fotoUrl) {
		Globals.showImage((BaseActivity) ctx, fotoUrl);
	}

    /**
     * The panel and its divider line are toggled together. The listener is then told the new
     * visibility so it can recompute the maximum scroll.
     */
    private void ToggleCommentsVisibility(RelativeLayout rl, View v) {
    	if (rl.getVisibility() == View.GONE) {
    		rl.setVisibility(View.VISIBLE);
    		v.setVisibility(View.VISIBLE);
    	} else {
    		rl.setVisibility(View.GONE);
    		v.setVisibility(View.GONE);
    	}
		_listener.recalculateMaxScroll(rl, rl.getVisibility() == View.VISIBLE);
    }

    /**
     * Reports whether every row is forced to show its likes-and-comments panel.
     */
    public boolean is_calculate() {
		return _calculate;
	}

	/**
	 * Changes take effect only as rows are bound again through getView.
	 */
	public void set_calculate(boolean _calculate) {
		this._calculate = _calculate;
	}
	
	/**
	 * Registers the view for the fragment's context menu and opens it through the fragment's
	 * activity, so the fragment must be attached.
	 */
	public void Share(View view) {
		_listener.registerForContextMenu(view);
		_listener.getActivity().openContextMenu(view);
	}
    /**
     * Caches every child view lookup, so findViewById runs only once per inflated row instead of
     * on every bind.
     */
    private class ViewHolder {
    	public ImageView ivFoto;
    	public TextView tvDate;
    	public TextView tvName;
    	public TextView tvMessage;
    	public ImageView ivMessageImage;
    	public RelativeLayout btnComments;
    	public RelativeLayout btnWriteComment;
		public ImageView ivWriteComment;
		public RelativeLayout btnLike;
		public TextView tvComments;
		public View vCommentsLine;
		public ImageView ivLike;
		public TextView tvLike;
		public RelativeLayout rlCommentsLikes;
		public ImageView ivMessageLikes;
		public TextView tvMessageLikes;
		public RelativeLayout rlComment1;
		public ImageView ivFotoComment1;
		public TextView tvComment1Date;
		public TextView tvComment1User;
		public TextView tvComment1;
		public RelativeLayout rlComment2;
		public ImageView ivFotoComment2;
		public TextView tvComment2Date;
		public TextView tvComment2User;
		public TextView tvComment2;
		public RelativeLayout btnShare;
		public ImageButton ivShare;
		public ImageView ivComments;
		public RelativeLayout rlReadMoreComments;
		public TextView tvReadMoreComments;
		
		/**
		 * The container whose visibility getView toggles, separate from the ImageView that Picasso
		 * fills.
		 */
		private View lMessageImage = null;

    	/**
    	 * Each cast assumes the widget type used in list_item_wall_message. A mismatched layout
    	 * would fail here when a row is first inflated.
    	 */
    	private void loadView(View v) {
    		ivFoto = (ImageView)v.findViewById(R.id.ivFoto);
    		tvDate = (TextView)v.findViewById(R.id.tvDate);
    		tvName = (TextView)v.findViewById(R.id.tvName);
    		tvMessage = (TextView)v.findViewById(R.id.tvMessage);
    		lMessageImage = v.findViewById(R.id.lMessageImage);
    		ivMessageImage = (ImageView)v.findViewById(R.id.ivMessageImage);
    		btnComments = (RelativeLayout)v.findViewById(R.id.btnComments);
    		btnWriteComment = (RelativeLayout)v.findViewById(R.id.btnWriteComment);
    		ivWriteComment = (ImageView)v.findViewById(R.id.ivWriteComment);
    		btnLike = (RelativeLayout)v.findViewById(R.id.btnLike);
    		btnShare = (RelativeLayout)v.findViewById(R.id.btnShare);
    		tvComments = (TextView)v.findViewById(R.id.tvComments);
    		vCommentsLine = v.findViewById(R.id.vCommentsLine);
    		ivLike = (ImageView)v.findViewById(R.id.ivLike);
    		tvLike = (TextView)v.findViewById(R.id.tvLike);
    		rlCommentsLikes = (RelativeLayout)v.findViewById(R.id.rlCommentsLikes);
    		ivMessageLikes = (ImageView)v.findViewById(R.id.ivMessageLikes);
    		tvMessageLikes = (TextView)v.findViewById(R.id.tvMessageLikes);
    		rlComment1 = (RelativeLayout)v.findViewById(R.id.rlComment1);
    		ivFotoComment1 = (ImageView)v.findViewById(R.id.ivFotoComment1);
    		tvComment1Date = (TextView)v.findViewById(R.id.tvComment1Date);
    		tvComment1User = (TextView)v.findViewById(R.id.tvComment1User);
    		tvComment1 = (TextView)v.findViewById(R.id.tvComment1);
    		rlComment2 = (RelativeLayout)v.findViewById(R.id.rlComment2);
    		ivFotoComment2 = (ImageView)v.findViewById(R.id.ivFotoComment2);
    		tvComment2Date = (TextView)v.findViewById(R.id.tvComment2Date);
    		tvComment2User = (TextView)v.findViewById(R.id.tvComment2User);
    		tvComment2 = (TextView)v.findViewById(R.id.tvComment2);
    		ivShare = (ImageButton)v.findViewById(R.id.ivShare);
    		ivComments = (ImageView)v.findViewById(R.id.ivComments);
    		rlReadMoreComments = (RelativeLayout)v.findViewById(R.id.rlReadMoreComments);
    		tvReadMoreComments = (TextView)v.findViewById(R.id.tvReadMoreComments);
    		
    	}
    }

}
