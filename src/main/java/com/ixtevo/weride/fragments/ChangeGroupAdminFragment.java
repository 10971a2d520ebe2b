/*
 * Shows the members of a group so the user can pick one as the new group admin. Each resume clears
 * the list and reloads it through a members handler for the group's ID. Tapping a member asks for
 * confirmation and then starts a second handler that sends the group ID and the chosen user's ID.
 * Both handlers report back through syncDone, which tells them apart by reference. Success on the
 * members handler fills the list. Success on the change handler pops two back-stack entries.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.adapters.FriendsAdapter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerChangeGroupAdmin;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerMembersForEdit;

public class ChangeGroupAdminFragment extends BaseFragment implements SyncHandlerDelegate
{
	private ProgressDialog progessDialog = null;
	private FriendsAdapter adapter = null;
	private SyncHandlerMembersForEdit handlerMembers = null;
	private SyncHandlerChangeGroupAdmin handlerChange = null;
	/**
	 * Must be set before the fragment resumes, because loadData and the confirm listener both read
	 * its group ID.
	 */
	private Group group = null;
	/** Set when the admin change succeeds after the state was saved; onResume then leaves. */
	private boolean leaveOnResume = false;

	public Group getGroup()
	{
		return group;
	}

	public void setGroup(Group group)
	{
		this.group = group;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The adapter is created only once per instance and is reused when the view is rebuilt.
		if (adapter == null)
			adapter = new FriendsAdapter(getActivity(), false, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_change_group_admin,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = (ListView)view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// With notifications off, the clear and add calls do not redraw the list one by one;
		// syncDone refreshes it once after the whole batch.
		adapter.setNotifyOnChange(false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doItemClick(position);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (leaveOnResume)
		{
			getFragmentManager().popBackStack();
			getFragmentManager().popBackStack();
			return;
		}
		// Runs on every resume, so the member list is fetched again whenever the screen comes
		// back.
		loadData();
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		WRAnalytics.trackScreenView("And_choose-new-group-admin");
	}

	@Override
	public void onPause() {
		// An in-flight member load is stopped and its field cleared, so a late callback from it
		// matches neither handler field.
		if (handlerMembers != null) {
			handlerMembers.cancel();
			handlerMembers = null;
		}
		super.onPause();
	}

	private void loadData()
	{
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		// Clearing first keeps members from being listed twice when the screen resumes again.
		adapter.clear();
		if (handlerMembers == null)
			handlerMembers = new SyncHandlerMembersForEdit(getActivity(), this);
		handlerMembers.setGroupID(group.getGroupID());
		handlerMembers.start();
	}

	void doItemClick(int pos)
	{
		// Ignores positions outside the adapter, such as header or footer rows.
		if (pos < 0 || pos >= adapter.getCount())
			return;

		// Captured as final so the confirm listener can send this user's ID.
		final User user = adapter.getItem(pos);
		Globals.showDialogWithTwoButtons(getActivity(),
				R.string.groupProfileAbandonGroupOptionButtonTitle,
				R.string.groupProfileLeaveGroupAlertMessage,
				R.string.yes,
				R.string.no,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
				handlerChange = new SyncHandlerChangeGroupAdmin(getActivity(), ChangeGroupAdminFragment.this);
				handlerChange.setGroupID(group.getGroupID());
				handlerChange.setAdminID(user.getID());
				handlerChange.start();
			}
		},
		null );
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler)
	{
		// Once detached there is no activity for dialogs or a fragment manager, so results are
		// dropped.
		if (!isAdded())
			return;

		if (success)
		{
			if (handler == handlerMembers)
			{
				for (User user : handlerMembers.getUsers())
					adapter.add(user);
				adapter.notifyDataSetChanged();
			}
			else if (handler == handlerChange)
			{
				// Leave this screen and the one below it, or on resume once the state is saved
				if (getFragmentManager().isStateSaved())
					leaveOnResume = true;
				else
				{
					getFragmentManager().popBackStack();
					getFragmentManager().popBackStack();
				}
			}
		}
		else if (!handler.getCancelled())
		{
			// A non-empty server message is preferred; a null or empty one falls back to the
			// generic connection error.
			if ( (handler.getErrorMessage() != null) && (handler.getErrorMessage().length() > 0) )
				Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
			else
				Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
		}

		// Clearing the finished handler lets the next loadData or confirm create a fresh one.
		if (handler == handlerMembers)
			handlerMembers = null;
		else if (handler == handlerChange)
			handlerChange = null;

		// The spinner is shared by both requests, so it is dismissed whichever one finished.
		if (progessDialog != null)
		{
			progessDialog.dismiss();
			progessDialog = null;
		}
	}
}
