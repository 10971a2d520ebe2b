/*
 * Shows a menu of ways to pick a route for a forum message and hands the chosen route to whoever
 * registered through setOnSelectedListener. Each button pushes either a route list fragment or a
 * route search fragment through WRUtils.FragmentTransition, and registers this fragment as that
 * screen's selection listener. When the pushed screen reports a route, onSelectRoute passes it
 * outward and pops the back stack, popping once more after a search. The searched flag is the only
 * state that the button handlers and that callback share, and it decides whether one or two pops
 * run.
 */
package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectRouteListener;
import com.ixtevo.weride.obj.Route;

public class AddRoutesMenuForumMessageFragment extends BaseFragment implements  OnSelectRouteListener{

    /**
     * Set when the search screen is opened and cleared in onResume; onSelectRoute reads it to
     * decide on the extra pop.
     */
    private boolean searched = false;

    /**
     * Receives the final selection. It stays null until setOnSelectedListener is called, and while
     * it is null a selection still pops screens but is passed to no one.
     */
    private OnSelectRouteListener listener = null;

    public AddRoutesMenuForumMessageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_routes_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnSearch = (Button) view.findViewById(R.id.btnSearch);
        Button btnCreate = (Button) view.findViewById(R.id.btnCreate);
        Button btnCercanas = (Button) view.findViewById(R.id.btnCercanas);
        Button btnDestacadas = (Button) view.findViewById(R.id.btnDestacadas);
        Button btnMisRutas = (Button) view.findViewById(R.id.btnMisRutas);

        btnCreate.setVisibility(View.GONE);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCreate();
            }
        });
        btnCercanas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCercanas();
            }
        });
        btnDestacadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDestacadas();
            }
        });
        btnMisRutas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMisRutas();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag drops each time this menu resumes, so a pick made from a list fragment after
        // coming back here pops only once.
        searched = false;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        WRAnalytics.trackScreenView("And_add-route-to-forum-post_routes-menu");
    }

    @Override
    public void onSelectRoute(Route route) {
        if (listener != null) {
            listener.onSelectRoute(route);
        }
        getFragmentManager().popBackStack();
        // The search screen sits on top of this menu, so it is popped as well
        if (searched) {
            getFragmentManager().popBackStack();
        }
    }

    public void setOnSelectedListener(OnSelectRouteListener listener) {
        this.listener = listener;
    }

    private void doCreate(){

        AddRoutesListForumMessageFragment frRoute = new AddRoutesListForumMessageFragment();
        // Registering this fragment routes the list's choice back through onSelectRoute and then
        // on to the outer listener.
        frRoute.setOnSelectedListener(this);
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frRoute,
                "fragment-route", true);
    }

    /**
     * The three list buttons differ only in the type value they hand to the list fragment: 1 here,
     * 2 in doDestacadas and 3 in doMisRutas.
     */
    private void doCercanas(){
        AddRoutesListForumMessageFragment frRoutes = new AddRoutesListForumMessageFragment();
        frRoutes.setType(1);
        frRoutes.setOnSelectedListener(this);
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frRoutes,
                "fragment-add-routes-list-forum-message", true);
    }

    private void doDestacadas(){
        AddRoutesListForumMessageFragment frRoutes = new AddRoutesListForumMessageFragment();
        frRoutes.setType(2);
        frRoutes.setOnSelectedListener(this);
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frRoutes,
                "fragment-add-routes-list-forum-message", true);
    }

    private void doMisRutas(){
        AddRoutesListForumMessageFragment frRoutes = new AddRoutesListForumMessageFragment();
        frRoutes.setType(3);
        frRoutes.setOnSelectedListener(this);
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frRoutes,
                "fragment-add-routes-list-forum-message", true);
    }

    private void doSearch(){

        RoutesSearchFragment frRoute = new RoutesSearchFragment();
        frRoute.setOnSelectedListener(this);
        frRoute.setChat_route(true);
        // Set before the transition so the flag is already in place when the search fragment calls
        // back into onSelectRoute.
        searched = true;

        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, frRoute,
                "fragment-routes-search", true);
    }


}
