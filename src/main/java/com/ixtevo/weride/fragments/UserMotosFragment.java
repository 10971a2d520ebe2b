/*
 * Lists a user's motorbikes in a pull-to-refresh list, with a footer button that opens a moto-data
 * screen, and lets a tapped row become the default moto. loadData starts a SyncHandlerGetUserMotos
 * fetch unless hasObjects() is true, and the result comes back through syncDone, which fills the
 * adapter via loadMotos. doItemClick starts a SyncHandlerUpdateUserMoto, and on success syncDone
 * clears the other default in the user's list, then reloads. Both handlers report to the same
 * syncDone, which tells them apart by reference, and each handler field is reset to null once it
 * finishes or is cancelled, so the next call builds a new one.
 */
package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.adapters.UserMotosAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetUserMotos;
import com.ixtevo.weride.sync.SyncHandlerUpdateUserMoto;

import java.util.ArrayList;
import java.util.Iterator;

public class UserMotosFragment extends BaseSettingsFragment implements SyncHandlerDelegate {

    private TextView tvNoRecordsFound = null;
    private PullToRefreshListView listView = null;
    private UserMotosAdapter adapter = null;
    /**
     * Kept only while a fetch may be running; syncDone matches the reporting handler against this
     * reference before reading its motos.
     */
    private SyncHandlerGetUserMotos handlerGetUserMotos = null;
    private SyncHandlerUpdateUserMoto handlerUpdateUserMoto = null;
    /**
     * Preset through setMotos; when non-null, onResume shows these rows instead of fetching.
     */
    private ArrayList<Moto> motos = null;
    private boolean showTitle = false;

    public ArrayList<Moto> getMotos() {
        return motos;
    }
    public void setMotos(ArrayList<Moto> motos) {
        this.motos = motos;
    }
    public boolean isShowTitle() {
        return showTitle;
    }
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built only once per fragment instance, so its rows survive the view being inflated
        // again; registers this fragment as the adapter's listener.
        if (adapter == null) {
            adapter = new UserMotosAdapter(getActivity(), true);
            adapter.setFrg_listener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_motos, container,false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The ad banner is loaded only for users who are not subscribed.
        if (!UserManagerWeRide.getInstance().isUserSuscribed()) {
            LinearLayout mainContent = (LinearLayout) view.findViewById(R.id.mainContent);
            super.loadGoogleAdsBanner(mainContent, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }

        final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvNoRecordsFound = (TextView) view.findViewById(R.id.tvNoRecordsFound);
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated against the inner list for layout params but not attached; addFooterView
        // attaches it before setAdapter, an order older ListView versions require for footers.
        View mAddMoto = inflater.inflate(R.layout.list_item_add_moto, listView.getRefreshableView(), false);
        final Button btnAddMoto = (Button) mAddMoto.findViewById(R.id.btnAddMoto);
        listView.getRefreshableView().addFooterView(mAddMoto);

        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });

        btnAddMoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddMoto();
            }
        });

        if (showTitle) tvTitle.setText(R.string.myFriends);
    }

    public void onResume() {
        super.onResume();

        // Fetches only on first show, when no motos were preset and the adapter holds no rows.
        // Otherwise it shows the preset motos, if any, and redraws the rows.
        if (motos == null && adapter.getCount() == 0) {
            loadData();
            WRAnalytics.trackScreenView("And_My-motorbikes");
        } else {
            WRAnalytics.trackScreenView("And_User-motorbikes");
            if (motos != null) loadMotos(motos);
            adapter.notifyDataSetChanged();
        }
    }

    public void onPause() {
        // The fetch is cancelled only while the refresh indicator shows, but a pending update is
        // always cancelled; a cancelled handler that still reports failure raises no dialog,
        // because syncDone checks getCancelled.
        if (listView.isRefreshing()) {
            if (handlerGetUserMotos != null) {
                handlerGetUserMotos.cancel();
                handlerGetUserMotos = null;
            }
        }

        if (handlerUpdateUserMoto != null) {
            handlerUpdateUserMoto.cancel();
            handlerUpdateUserMoto = null;
        }

        super.onPause();
    }

    private void loadData() {
        if (hasObjects()) {
            // A throwaway Moto makes the adapter non-empty at the moment refreshing starts, and it
            // is removed right after.
            adapter.add(new Moto());
            listView.setRefreshing(true);
            adapter.clear();
        } else {
            if (handlerGetUserMotos == null) handlerGetUserMotos = new SyncHandlerGetUserMotos(getActivity(), this);
            if (adapter.getCount() == 0) {
                adapter.add(new Moto());
                listView.setRefreshing(true);
                adapter.clear();
            } else {
                listView.setRefreshing(true);
            }
            // Rows are cleared before the fetch starts, so the list stays empty until syncDone
            // passes the result to loadMotos.
            adapter.clear();
            handlerGetUserMotos.start();
        }
    }

    public void doItemClick(int pos){
        // Rejects positions outside the adapter's rows, such as the footer; with 3 motos, pos 3
        // does nothing.
        if (pos >= 0 && pos < adapter.getCount()) {
            Moto moto = adapter.getItem(pos);

            // Tapping a moto that is already default does nothing, so no update request is sent.
            if (!moto.getIsDefault()) {
                // The moto is marked default locally before the request; if the request fails,
                // syncDone sets the flag back to false.
                moto.setPictureURL(""); moto.setIsDefault(true);

                if (handlerUpdateUserMoto == null) handlerUpdateUserMoto = new SyncHandlerUpdateUserMoto(getActivity(), this);
                handlerUpdateUserMoto.setMoto(moto);
                handlerUpdateUserMoto.start();
            }
        }
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        // Callbacks that arrive after the fragment is detached are ignored, so the activity and
        // views are never touched then.
        if (isAdded()) {
            if (success) {
                if (handler == handlerGetUserMotos) {
                    loadMotos(handlerGetUserMotos.getMotos());
                    handlerGetUserMotos = null;
                } else if (handler == handlerUpdateUserMoto) {
                    if (hasObjects()) {
                        // Clear the previous default moto other than the one just updated
                        Iterator<Moto> iterator = user.getUserMotos().iterator();
                        while (iterator.hasNext()) {
                            Moto moto = iterator.next();
                            // The ID check skips the moto just updated, and break stops at the
                            // first other default, so at most one moto is cleared.
                            if (moto.getIsDefault() && !moto.getID().equals(handlerUpdateUserMoto.getMoto().getID())) {
                                moto.setIsDefault(false);
                                break;
                            }
                        }
                    }

                    handlerUpdateUserMoto = null;
                    // Reloads the list after the update so the rows show the new default.
                    loadData();
                }

            } else {
                // Failures caused by cancellation stay silent; any other failure shows an error
                // dialog.
                if (!handler.getCancelled()) {

                    if (handler == handlerUpdateUserMoto)
                        handlerUpdateUserMoto.getMoto().setIsDefault(false);

                    // The handler's own message is used when non-empty, else the generic
                    // connection error.
                    if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }
            // Ends the refresh indicator for every outcome, success or failure.
            listView.onRefreshComplete();
        }
    }

    /*** Private Methods ***/
    private void loadMotos(ArrayList<Moto> arr) {
        // Change notifications are off during the bulk add so the list redraws once, through the
        // explicit notifyDataSetChanged, instead of once per moto.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (Moto moto : arr) adapter.add(moto);

        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();

        // The list stays visible in both cases; only the empty-state text switches between VISIBLE
        // and GONE.
        if (adapter.getCount() == 0) {
            tvNoRecordsFound.setVisibility(TextView.VISIBLE);
            listView.setVisibility(ListView.VISIBLE);
        } else {
            listView.setVisibility(ListView.VISIBLE);
            tvNoRecordsFound.setVisibility(TextView.GONE);
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Every fragment resume triggers a full reload, unless one is already running: the first
        // show resumes twice, and two runs of the one handler would fill its list at once.
        if (!listView.isRefreshing()) loadData();
    }

    /**
     * Opens a MotoDataFragment for the same user in the profile tab container under the tag
     * "fragment-moto-data".
     */
    private void AddMoto(){
        MotoDataFragment frDetails = new MotoDataFragment();
        frDetails.setUser(user);
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, frDetails, "fragment-moto-data", true);
    }
}
