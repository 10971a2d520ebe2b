/*
 * Renders Route items as rows with a category badge, name, location, formatted distance, comment
 * and like counts and a thumbnail loaded with Picasso. Child views are found with findViewById on
 * every call rather than cached. A route's public flag chooses between two complete styles for the
 * text colours, backgrounds and icons.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.obj.Route;
import com.squareup.picasso.Picasso;

public class RoutesAdapter extends ArrayAdapter<Route> {

    public RoutesAdapter(Context context) {
        super(context, R.layout.list_item_route);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_route, parent, false);
        }

        TextView tvType = (TextView) v.findViewById(R.id.tvType);
        
        Route route = getItem(position);

        // The badge text comes from the route type through Globals; its background is set further
        // down by the public/non-public branch rather than here.
        tvType.setText(Globals.getCategoryDescription(getContext(), route.getRouteType()));

        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        
        tvName.setText(route.getRouteName());
        
        TextView tvLocation = (TextView) v.findViewById(R.id.tvLocation);
        
        tvLocation.setText(route.getRouteLocation());
        
        TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        
        // Converts the route's total meters into display text through Globals.formatDistance.
        tvDistance.setText(Globals.formatDistance(getContext(), route.getTotalMeters()));
        
        TextView tvComments = (TextView) v.findViewById(R.id.tvComments);
        
        // %d prints the integer counts as they are, so 12 comments shows "12".
        tvComments.setText(String.format("%d", route.getNumComments()));

        TextView tvLikes = (TextView) v.findViewById(R.id.tvLikes);

        tvLikes.setText(String.format("%d", route.getNumLikes()));

        ImageView ivFoto = (ImageView) v.findViewById(R.id.ivFoto);

        // A non-empty URL starts a Picasso load that shows the route icon both while loading and
        // on failure. Without a URL, the pending load for the row's previous route is cancelled
        // first, because it could otherwise still complete and replace the default icon.
        if(route.getImageURL() != null && route.getImageURL().length() > 0) {
            String url = route.getImageURL();
            Picasso.with(getContext())
                .load(url)
                .placeholder(R.drawable.ico_avatar_ruta)
                .error(R.drawable.ico_avatar_ruta)
                .into(ivFoto);
        }
        else {
            Picasso.with(getContext()).cancelRequest(ivFoto);
            ivFoto.setImageResource(R.drawable.ico_avatar_ruta);
        }

        ImageView ivArrow = (ImageView) v.findViewById(R.id.ivArrow);

        ImageView ivComments = (ImageView) v.findViewById(R.id.ivComments);

        ImageView ivLikes = (ImageView) v.findViewById(R.id.ivLikes);

        // Non-public routes get gray text, the road-style background on the badge and distance,
        // and the sense_pub icon variants. Public routes get the layout's colours back, their
        // category background and the normal icons, as a recycled row may have shown a non-public one.
        if(!route.getIsPublic()) {
            // The non-public branch sets the same nine properties as the public branch, so
            // switching style never leaves one of them from the other style.
            tvName.setTextColor(getContext().getResources().getColor(R.color.lightGray));
            tvLocation.setTextColor(getContext().getResources().getColor(R.color.lightGray));
            tvDistance.setTextColor(getContext().getResources().getColor(R.color.xdarkGray));
            tvDistance.setBackgroundResource(R.drawable.ico_stylo_carretera);
            ivArrow.setImageResource((R.drawable.fletxa_sense_pub));
            ivComments.setImageResource((R.drawable.ico_comentario_sense_pub));
            ivLikes.setImageResource((R.drawable.ico_cor_sense_pub));
            tvType.setBackgroundResource(R.drawable.ico_stylo_carretera);
            tvType.setTextColor(getContext().getResources().getColor(R.color.xdarkGray));
        }
        else {
            tvName.setTextColor(getContext().getResources().getColor(R.color.black));
            tvLocation.setTextColor(getContext().getResources().getColor(R.color.darkGray));
            tvDistance.setTextColor(getContext().getResources().getColor(R.color.white));
            // A colour resource is passed as the background; Android resolves it to a plain colour
            // drawable.
            tvDistance.setBackgroundResource(R.color.darkGray);
            tvType.setTextColor(getContext().getResources().getColor(R.color.white));
            // Public routes take their per-category background from Globals, keyed by route type.
            tvType.setBackgroundResource(Globals.getCategoryRouteListBgResId(route.getRouteType()));
            ivArrow.setImageResource((R.drawable.fletxa));
            ivComments.setImageResource((R.drawable.ico_comentario));
            ivLikes.setImageResource((R.drawable.ico_cor));
        }

        return v;
    }

}
