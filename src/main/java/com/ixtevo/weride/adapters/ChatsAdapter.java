/*
 * Binds Chat items to chat-list rows and reuses recycled rows through a ViewHolder kept in each
 * row's tag. getView picks the avatar, title, details and icons by chat type: type 0 is drawn as a
 * group chat and any other value as a private chat. The groupId given at construction never
 * changes, and it only affects how group rows look. getLastComment supplies the details text for
 * private rows, and for group rows when groupId is positive.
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
import com.ixtevo.weride.obj.Chat;
import com.squareup.picasso.Picasso;

public class ChatsAdapter extends ArrayAdapter<Chat> {

    /**
     * Set only by the constructor. At 0 or below, group rows show city, member count and the
     * private icon instead of the last message.
     */
    private long groupId = 0;

    public ChatsAdapter(Context context, int groupId) {
        super(context, R.layout.list_item_chat);
        this.groupId = groupId;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder h;
        // A null convertView means there is no row to recycle. A row is inflated and its child
        // views are cached once in the tag, so recycled rows skip the lookups.
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_item_chat, parent, false);
            h = new ViewHolder();
            h.loadView(v);
            v.setTag(h);
        } else {
            h = (ViewHolder) v.getTag();
        }

        Chat chat = getItem(position);

        // A non-empty URL loads asynchronously. Group chats show the group avatar while loading
        // and on error; private chats show a loading image, then the user avatar on error.
        if (chat.getImageURL()!=null && chat.getImageURL().length()>0) {
            String url = chat.getImageURL();
            if (chat.getChatType() == 0) {
                Picasso.with(getContext()).load(url).placeholder(R.drawable.ico_avatar_grupo).error(R.drawable.ico_avatar_grupo).into(h.ivFoto);
            } else {
                Picasso.with(getContext()).load(url).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario3).into(h.ivFoto);
            }
        }else {
            // A recycled row may still have a load pending from its previous item. Cancelling it
            // stops a late image from replacing the fallback avatar.
            Picasso.with(getContext()).cancelRequest(h.ivFoto);
            if (chat.getChatType() == 0) {
                h.ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
            } else {
                h.ivFoto.setImageResource(R.drawable.ico_avatar_usuario3);
            }
        }

        // Each branch below sets tvMembers and ivPrivate visibility explicitly, because a recycled
        // row keeps whatever the previous item left.
        if (chat.getChatType() == 0) {

            h.tvName.setText(chat.getGroupName());
            h.tvTime.setText(Globals.formatDateChat(getContext(),chat.getTimeLastComment()));

            if (groupId<=0) { // no estem dins el grup
                h.tvDetails.setText(chat.getGroupCity());
                h.tvMembers.setText(Globals.getSpannableButtonLeftImg(getContext(), R.drawable.ico_miembros, String.format("%d", chat.getNumMembers())));
                h.tvMembers.setVisibility(View.VISIBLE);

                h.ivPrivate.setVisibility(chat.getIsPublic() ? View.GONE : View.VISIBLE);

            } else { // estem dins el grup, mostrem el ultim missatge
                h.tvDetails.setText(getLastComment(chat)); //Poso el ultim missatge
                h.tvMembers.setVisibility(View.GONE); // oculto la icona de membres
                h.ivPrivate.setVisibility(View.GONE); // oculto la icona de privat
            }

        } else { // ITEM_TYPE_CHAT_PRIVATE

            h.tvName.setText(chat.getUserName());
            h.tvDetails.setText(getLastComment(chat));
            h.tvTime.setText(Globals.formatDateChat(getContext(),chat.getTimeLastComment()));
            h.tvMembers.setVisibility(View.GONE); // oculto la icona de membres
            h.ivPrivate.setVisibility(View.GONE); // oculto la icona de privat

        }

        // Only a positive count shows the badge, so a recycled row never keeps the previous item's
        // count.
        if (chat.getNumComments()>0) {
            h.tvNotReaded.setText(String.format("%d", chat.getNumComments()));
            h.tvNotReaded.setVisibility(View.VISIBLE);
        } else {
            h.tvNotReaded.setVisibility(View.GONE);
        }

        return v;
    }


    /**
     * Falls back to Globals.getChatLastCommand when the comment is null or empty, and to "" when
     * that also gives null. Text over 70 characters keeps its first 69 plus "...": a 100-character
     * comment becomes 72 characters, while one of exactly 70 stays whole.
     */
    private String getLastComment(Chat chat){
        String lastComment = chat.getLastComment();
        if (lastComment == null || lastComment.length() == 0)
            lastComment = Globals.getChatLastCommand(chat);
        if (lastComment==null)
            lastComment = "";
        else // limitamos el tamaño del mensaje
            if (lastComment.length()>70)
                lastComment = lastComment.substring(0,69) + "...";
        return lastComment;
    }



    /*
     *
     * Implementem el patro View Holder, i aixi no probocar "stuttering"
     */
    private class ViewHolder {
        public ImageView ivFoto;
        public TextView tvName;
        public TextView tvDetails;
        public TextView tvTime;
        public TextView tvMembers;
        public ImageView ivPrivate;
        public TextView tvNotReaded;
        private void loadView(View v){
            this.ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
            this.tvName = (TextView) v.findViewById(R.id.tvName);
            this.tvDetails = (TextView) v.findViewById(R.id.tvDetails);
            this.tvTime = (TextView) v.findViewById(R.id.tvTime);
            this.tvMembers = (TextView) v.findViewById(R.id.tvMembers);
            this.ivPrivate = (ImageView) v.findViewById(R.id.ivPrivate);
            this.tvNotReaded = (TextView) v.findViewById(R.id.tvNotReaded);

        }
    }

}
