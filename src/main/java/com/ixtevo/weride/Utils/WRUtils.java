/*
 * Static helpers that swap fragments inside an activity container, read the default shared
 * preferences, and format the current date and time for the default locale.
 */
package com.ixtevo.weride.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ixtevo.weride.R;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.fragments.MainGroupsFragment;
import com.ixtevo.weride.fragments.RouteMapBaseFragment;

import java.text.DateFormat;
import java.util.Date;

public class WRUtils {

	/**
	 * With addtoBackStack, the new fragment is added over the current one, which is hidden, and
	 * the back-stack entry is named after the container id; for example, id 2131230800 becomes
	 * "2131230800". Without it, the whole back stack is cleared and the container's contents are
	 * replaced.
	 */
	public static void FragmentTransition(BaseActivity activity, int container, Fragment fragment, String fragmentTAG, boolean addtoBackStack) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (!addtoBackStack) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (addtoBackStack) {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			ft.add(container, fragment, fragmentTAG);
			ft.show(fragment);

			Fragment frag = fragmentManager.findFragmentById(container);
			if (frag != null) {
				ft.hide(frag);
			}

			ft.addToBackStack(String.format("%d", container));
		} else {

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(container, fragment, fragmentTAG);
			ft.show(fragment);

			Fragment frag = fragmentManager.findFragmentById(container);

			// Route map screens get onBeforeDestroying before they are removed. If the groups
			// screen fills the main tab container, the map inside its groups container is told
			// instead.
			if (frag instanceof RouteMapBaseFragment) {
				((RouteMapBaseFragment)frag).onBeforeDestroying();
			} else if (frag instanceof MainGroupsFragment && container == R.id.realtabcontent) {
				Fragment fragGr = fragmentManager.findFragmentById(R.id.groups_realtabcontent);
				if (fragGr instanceof RouteMapBaseFragment) {
					((RouteMapBaseFragment) fragGr).onBeforeDestroying();
				}
			}

			if (frag != null) {
				ft.remove(frag);
			}

			// The screens shown in containers inside the replaced one go with it.
			View content = activity.findViewById(container);
			for (Fragment inner : fragmentManager.getFragments()) {
				// getFragments can hold null slots. inner.getId() is the id of the container the
				// fragment was added to, so a match inside content means that fragment is nested
				// in the replaced container.
				if (content != null && inner != null && inner.getId() != container && content.findViewById(inner.getId()) != null) {
					ft.remove(inner);
				}
			}
		}
		// The transaction runs later on the main thread, so the new fragment is not yet attached
		// when this method returns.
		ft.commit();
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getCurrentDate() {
		Date currentDate = new Date();
		// A new formatter on each call uses the default locale and time zone, and no DateFormat
		// instance is shared between threads.
		DateFormat df = DateFormat.getDateInstance();
		return df.format(currentDate);
	}

	public static String getCurrentTime() {
		Date currentDate = new Date();
		DateFormat df = DateFormat.getTimeInstance();
		return df.format(currentDate);
	}

	public static String getCurrentDateTime() {
		Date currentDate = new Date();
		DateFormat df = DateFormat.getDateTimeInstance();
		return df.format(currentDate);
	}
}
