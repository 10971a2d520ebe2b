/*
 * Shows a list of Moto entries, each with make, model, year and an optional photo that Picasso
 * loads. In selectable mode the row also gets a background that marks the default moto, a text
 * area that reports its position to the listening UserMotosFragment, and a button that opens a
 * MotoDataFragment for that moto. A tapped photo opens full size through Globals.showImage. Rows
 * as a whole are never enabled, so all clicks come from the inner views.
 */
package com.ixtevo.weride.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.fragments.MotoDataFragment;
import com.ixtevo.weride.fragments.UserMotosFragment;
import com.ixtevo.weride.obj.Moto;
import com.squareup.picasso.Picasso;

public class UserMotosAdapter extends ArrayAdapter<Moto> {
    /**
     * Picks the row layout both at construction and at each inflation in getView.
     */
    private boolean hasArrows = false;
    private UserMotosFragment frg_listener = null;

    /**
     * One shared listener serves every row. It reads the Moto from the tapped view's tag, which
     * getView sets only when the moto has a photo URL.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if ( v.getTag()!=null) {
                Moto m = (Moto) v.getTag();
                if (m.getPictureURL()!= null && m.getPictureURL().length() > 0) {
                    Globals.showImage((BaseActivity) getContext(), m.getPictureURL());
                }
            }
        }
    };

    public UserMotosAdapter(Context context, boolean arrows) {
        super(context, getLayoutResId(arrows));
        hasArrows = arrows;
    }

    public boolean isHasArrows() {
        return hasArrows;
    }

    public void setHasArrows(boolean hasArrows) {
        this.hasArrows = hasArrows;
    }

    public UserMotosFragment getFrg_listener() {
        return frg_listener;
    }

    public void setFrg_listener(UserMotosFragment frg_listener) {
        this.frg_listener = frg_listener;
    }

    private static int getLayoutResId(boolean arrows) {
        return arrows ? R.layout.list_item_user_moto_selectable : R.layout.list_item_user_moto;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root layout parameters of the item layout are not
            // applied against the list.
            v = vi.inflate(getLayoutResId(hasArrows), null);
        }

        final Moto moto = getItem(position);

        TextView tvMake = (TextView) v.findViewById(R.id.tvMake);
        tvMake.setText(moto.getMake());

        TextView tvModel = (TextView) v.findViewById(R.id.tvModel);
        tvModel.setText(moto.getModel());

        TextView tvYear = (TextView) v.findViewById(R.id.tvYear);
        tvYear.setText(moto.getYear());

        // The clickable containers and the button exist only in the selectable layout, so these
        // lookups are done only in that mode.
        if (hasArrows) {
            // The background is set in both branches because a recycled row may still carry the
            // other moto's default highlight.
            if (moto.getIsDefault()) {
                RelativeLayout lMotoContainer = (RelativeLayout) v.findViewById(R.id.lMotoContainer);
                lMotoContainer.setBackgroundResource(R.drawable.barra_mis_motos_select);
            } else {
                RelativeLayout lMotoContainer = (RelativeLayout) v.findViewById(R.id.lMotoContainer);
                lMotoContainer.setBackgroundResource(R.drawable.barra_mis_motos_act);
            }

            RelativeLayout lTextContainer = (RelativeLayout) v.findViewById(R.id.lTextContainer);
            // A final copy of the position is kept so the click callback reports the row it was
            // bound to.
            final int pos = position;
            lTextContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on setFrg_listener having been called before any click in selectable
                    // mode.
                    frg_listener.doItemClick(pos);
                }
            });

            Button btnViewMoto = (Button) v.findViewById(R.id.btnViewMoto);
            btnViewMoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewMoto(moto);
                }
            });
        }

        ImageView ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
        // Assumes getPictureURL never returns null here, unlike the null check in
        // imageClickListener.
        if (moto.getPictureURL().length()>0){

            String photoURL = moto.getPictureURL();
            Picasso
                    .with(getContext())
                    .load(photoURL)
                    .placeholder(R.drawable.loading_image)
                    .error(R.drawable.ico_avatar_moto)
                    .into(ivFoto);

            ivFoto.setTag(moto);
            ivFoto.setOnClickListener(imageClickListener);
        }else{
            // The pending load is cancelled first so a request started for this recycled view's
            // earlier moto can't replace the default avatar later. Clearing the tag and the
            // listener stops a tap from opening the old moto's photo.
            Picasso.with(getContext()).cancelRequest(ivFoto);
            ivFoto.setImageResource(R.drawable.ico_avatar_moto);
            ivFoto.setTag(null);
            ivFoto.setOnClickListener(null);
        }

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false leaves list-level selection off. The row's own child views still receive
        // taps.
        return false;
    }

    /**
     * Both getContext and the listener are used here: the context must be a BaseActivity, and the
     * listener supplies the user shown with the moto. The new fragment replaces the content of
     * profile_realtabcontent under the tag "fragment-moto-data".
     */
    private void ViewMoto(Moto m) {
        MotoDataFragment frDetails = new MotoDataFragment();
        frDetails.setMoto(m);
        frDetails.setUser(frg_listener.getUser());
        WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.profile_realtabcontent, frDetails, "fragment-moto-data", true);
    }
}
