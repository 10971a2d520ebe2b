/*
 * Lists Request items with an avatar, a sentence whose user and group names act as links, a date,
 * and accept and decline buttons. The request's type code picks the sentence template. A button
 * click shows a progress dialog on the owning RequestsFragment, points a lazily created sync
 * handler at the request, starts it and then registers it with the fragment. A click on a name
 * link builds a minimal User or Group and opens its details fragment in the hosting activity's
 * container.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevo.weride.ClickSpan;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.fragments.GroupDetailsFragment;
import com.ixtevo.weride.fragments.RequestsFragment;
import com.ixtevo.weride.fragments.UserDetailsFragment;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Request;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandlerAcceptRequest;
import com.ixtevo.weride.sync.SyncHandlerRejectRequest;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

public class RequestsAdapter extends ArrayAdapter<Request> {
    /**
     * Created on the first accept and reused for every later one; only its request ID and type are
     * replaced before each start.
     */
    private SyncHandlerAcceptRequest handlerAcceptRequest = null;
    /**
     * Same lifecycle as the accept handler, but used only for declines.
     */
    private SyncHandlerRejectRequest handlerRejectRequest = null;
    /**
     * Owning fragment: it receives the progress dialog and each started handler, and it is passed
     * into each handler's constructor.
     */
    private RequestsFragment fragment = null;

    public RequestsAdapter(Context context, RequestsFragment fragment) {
        super(context, R.layout.list_item_request);
        this.fragment = fragment;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder h;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_request, parent, false);
            h = new ViewHolder();
            h.loadView(v);
            v.setTag(h);
        } else {
            h = (ViewHolder)v.getTag();
        }

        final Request request = getItem(position);

        // With a URL, Picasso loads it and shows the avatar icon on failure; without one, the
        // cancel first stops a load still running for the row's previous request from replacing
        // the default avatar.
        if(request.getPictureUserURL() != null && request.getPictureUserURL().length() > 0) {
            String url = request.getPictureUserURL();
            Picasso.with(getContext())
                .load(url)
                .placeholder(R.drawable.loading_image)
                .error(R.drawable.ico_avatar_usuario3)
                .into(h.ivFoto);
        }
        else {
            Picasso.with(getContext()).cancelRequest(h.ivFoto);
            h.ivFoto.setImageResource(R.drawable.ico_avatar_usuario3);
        }

        h.tvRequestText.setText(request.getUserName());

        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        h.tvDate.setText(String.format("%s ", sdf.format(request.getDate())));

        // Replaces the plain name with the full type-specific sentence and turns the user and
        // group names inside it into links.
        AddTextViewLinks(h.tvRequestText, request);

        // The listeners capture this call's final request, so each reuse of a row installs new
        // listeners that act on the item now shown.
        h.btnAccept.setTag(position);
        h.btnAccept.setOnClickListener(new View.OnClickListener() {
                                           public void onClick(View arg0) {
                                               acceptRequest(request.getRequestID(), request.getTypeRequest());
                                           }
                                       }
        );

        h.btnDecline.setTag(position);
        h.btnDecline.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View arg0) {
                                                rejectRequest(request.getRequestID(), request.getTypeRequest());
                                            }
                                        }
        );

        return v;
    }

    /**
     * Order is dialog first, then the shared handler gets this request's ID and type and is
     * started, and only then is it handed to the fragment.
     */
    void acceptRequest(String requestID, String requestType) {
        fragment.setProgressDialog(Globals.showDialogWithSpinner(getContext(), R.string.sending));
        if (handlerAcceptRequest == null)
            handlerAcceptRequest = new SyncHandlerAcceptRequest(getContext(), fragment);
        handlerAcceptRequest.setRequestID(requestID);
        handlerAcceptRequest.setRequestType(requestType);
        handlerAcceptRequest.start();
        fragment.sethandlerAcceptRequest(handlerAcceptRequest);
    }

    /**
     * Mirrors acceptRequest, but uses its own handler so reject settings never overwrite the
     * accept handler's.
     */
    void rejectRequest(String requestID, String requestType) {
        fragment.setProgressDialog(Globals.showDialogWithSpinner(getContext(), R.string.sending));
        if (handlerRejectRequest == null)
            handlerRejectRequest = new SyncHandlerRejectRequest(getContext(),  fragment);
        handlerRejectRequest.setRequestID(requestID);
        handlerRejectRequest.setRequestType(requestType);
        handlerRejectRequest.start();
        fragment.sethandlerRejectRequest(handlerRejectRequest);
    }

    void AddTextViewLinks(TextView tv, Request request) {

        String text_tmp = "";
        // Codes "1", "2" and "3" each select one string resource, compared without case; any other
        // code leaves the text empty, and the replacements below then have nothing to change.
        if (request.getTypeRequest().equalsIgnoreCase("1"))
            text_tmp = getContext().getResources().getString(R.string.applicationsFriendRequestCellText);
        else if (request.getTypeRequest().equalsIgnoreCase("2"))
            text_tmp = getContext().getResources().getString(R.string.applicationsGroupInviteCellText);
        else if (request.getTypeRequest().equalsIgnoreCase("3"))
            text_tmp = getContext().getResources().getString(R.string.applicationsGroupInviteRequestCellText);

        // Literal placeholder substitution: a template "{UserName} joined {GroupName}" with user X
        // and group G becomes "X joined G"; a template without a placeholder is left unchanged.
        text_tmp = text_tmp.replace("{UserName}", request.getUserName());
        text_tmp = text_tmp.replace("{GroupName}", request.getGroupName());

        tv.setText(text_tmp);

        // Declared final so the anonymous click listeners below can refer to the request.
        final Request rq = request;

            // Links the user name to a UserDetailsFragment for a User that carries only this
            // request's user ID and name, tagged "fragment-user-details"; the adapter's context
            // must be a BaseActivity or the cast fails at click time.
            Globals.clickify(
                tv,
                request.getUserName(),
                new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick() {
                        User user = new User();
                        user.setUserID(rq.getUserID());
                        user.setUserName(rq.getUserName());
                        UserDetailsFragment frDetails = new UserDetailsFragment();
                        frDetails.setUser(user);
                        WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-user-details", true);
                    }
                }
            );

            // Links the group name to a GroupDetailsFragment for a Group built from the request's
            // group ID, name and public flag, under the same BaseActivity requirement.
            Globals.clickify(
                tv,
                request.getGroupName(),
                new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick() {
                        Group group = new Group();
                        group.setGroupID((rq.getGroupID()));
                        group.setGroupName(rq.getGroupName());
                        group.setIsPublic(rq.getGroupIsPublic());
                        GroupDetailsFragment frDetails = new GroupDetailsFragment();
                        frDetails.setGroup(group);
                        WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-group-details", true);
                    }
                }
            );

        // Link colour and Globals.stripUnderlines are applied last, after both clickify calls have
        // added their links.
        tv.setLinkTextColor(getContext().getResources().getColor(R.color.blue));

        Globals.stripUnderlines(tv);

    }


    /**
     * Caches the avatar, text, date and both buttons of one row so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {

        public ImageView ivFoto;
        public TextView tvRequestText;
        public TextView tvDate;
        public Button btnAccept;
        public Button btnDecline;

        private void loadView(View v) {
            ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
            tvRequestText = (TextView) v.findViewById(R.id.tvRequestText);
            tvDate = (TextView)v.findViewById(R.id.tvDate);
            btnAccept = (Button)v.findViewById(R.id.btnAccept);
            btnDecline = (Button)v.findViewById(R.id.btnDecline);
        }
    }

}
