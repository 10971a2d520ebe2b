/*
 * Renders Route items for a selection list in the same row layout as the main route list, with the
 * arrow always hidden and the badge always in its category background. Only the comment and like
 * icons change with the route's public flag, so text colours and the distance label keep the
 * layout's own styling. Child views are found on every call rather than cached.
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

public class RoutesSelectAdapter extends ArrayAdapter<Route> {

    public RoutesSelectAdapter(Context context) {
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

        tvType.setText(Globals.getCategoryDescription(getContext(), route.getRouteType()));
        // The badge background is set for every route here, whether public or not.
        tvType.setBackgroundResource(Globals.getCategoryRouteListBgResId(route.getRouteType()));

        TextView tvName = (TextView) v.findViewById(R.id.tvName);

        tvName.setText(route.getRouteName());

        TextView tvLocation = (TextView) v.findViewById(R.id.tvLocation);

        tvLocation.setText(route.getRouteLocation());

        TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);

        tvDistance.setText(Globals.formatDistance(getContext(), route.getTotalMeters()));

        TextView tvComments = (TextView) v.findViewById(R.id.tvComments);

        tvComments.setText(String.format("%d", route.getNumComments()));

        TextView tvLikes = (TextView) v.findViewById(R.id.tvLikes);

        tvLikes.setText(String.format("%d", route.getNumLikes()));

        ImageView ivArrow = (ImageView) v.findViewById(R.id.ivArrow);
        // Hidden on every call, so a recycled row never shows the arrow.
        ivArrow.setVisibility(View.GONE);

        ImageView ivFoto = (ImageView) v.findViewById(R.id.ivFoto);

        // Same thumbnail rule as the main route list: the route icon while loading and on error,
        // and a cancel before the default icon when there is no URL.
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

        // Only non-public routes switch to the sense_pub icons; public routes get back the icons the
        // row was inflated with.
        if(!route.getIsPublic()) {
            // Both branches look up the same two icon views, each within its own branch.
            ImageView ivComments = (ImageView) v.findViewById(R.id.ivComments);
            ImageView ivLikes = (ImageView) v.findViewById(R.id.ivLikes);

            ivArrow.setImageResource((R.drawable.fletxa_sense_pub));
            ivComments.setImageResource((R.drawable.ico_comentario_sense_pub));
            ivLikes.setImageResource((R.drawable.ico_cor_sense_pub));
        }
        else {
            ImageView ivComments = (ImageView) v.findViewById(R.id.ivComments);
            ImageView ivLikes = (ImageView) v.findViewById(R.id.ivLikes);
            ivComments.setImageResource(R.drawable.ico_comentario);
            ivLikes.setImageResource(R.drawable.ico_cor);
        }

        return v;
    }

}
