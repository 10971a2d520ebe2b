/*
 * A fragment that shows a list of strings, a text box that narrows the list to entries starting
 * with the typed text (ignoring case), and a button to confirm the choice. Callers set the items,
 * the selected string, the listener and the flags before the view is created. onViewCreated wires
 * the buttons, the list and the filter, then loads the full list. Tapping a row records its
 * position in the full list and highlights it. The select button reports that position to the
 * listener, hides the keyboard and pops this fragment off the back stack.
 */
package com.ixtevo.weride;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixtevo.weride.adapters.SimpleAdapterWithFilter;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;

import java.util.ArrayList;

public class WRCustomListViewWithFilter extends BaseFragment {

	private EditText filterText;
	private SimpleAdapterWithFilter adapter;

	private boolean isBrandList;

	/**
	 * String highlighted in the list; loadList hands it to the adapter again on each reload, so
	 * the highlight survives filtering.
	 */
	private String selectedString;

	private ListView listView;

	/**
	 * Full, unfiltered items; it is read at view creation and on each filter change, so replacing
	 * it later shows only after the next reload.
	 */
	private ArrayList<String> mItemsList = new ArrayList<String>();
	private OnValueSelectedListener listener = null;

	private Button btnClear = null;

	/**
	 * Position of the tapped row in mItemsList, not in the filtered list; -1 until a row is
	 * tapped.
	 */
	private int selectedItemIndex = -1;

	/**
	 * When true and this is not a brand list, the reported index is shifted down by one.
	 */
	private boolean containsAllCell = true;

	public ArrayList<String> getmItemsList() {
		return mItemsList;
	}

	public void setmItemsList(ArrayList<String> mItemsList) {
		this.mItemsList = mItemsList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wr_custom_list_with_filter_layout,
				container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		Button btnSelect = (Button) view.findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					if (!isBrandList && containsAllCell) {
						// Example: the fifth item (index 4) is reported as 3, and with no row
						// tapped, -1 becomes -2.
						listener.onValueSelected(selectedItemIndex - 1);
					} else
						listener.onValueSelected(selectedItemIndex);
				}
				EditText myEditText = (EditText) getActivity().findViewById(R.id.etFilterText);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
				// Runs even when no listener is set, so the fragment always closes on select.
				getFragmentManager().popBackStack();
			}

		});

		btnClear = (Button) view.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterText.setText("");
			}
		});

		listView = (ListView) view.findViewById(R.id.filteredListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedItemString = adapter
						.getItem(position);
				// indexOf maps the filtered row back to the full list; if strings repeat, the
				// first match's index is used.
				selectedItemIndex = mItemsList
						.indexOf(selectedItemString);
				setSelectedString(selectedItemString);
				adapter.setSelectedString(selectedItemString);
				adapter.notifyDataSetChanged();
			}

		});

		filterText = (EditText) view.findViewById(R.id.etFilterText);
		filterText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable filter) {
				// An empty filter restores the full list and hides the clear button; any text
				// shows the button again.
				if (filter == null || filter.length() == 0) {
					loadList(mItemsList);
					btnClear.setVisibility(View.INVISIBLE);
				} else {
					btnClear.setVisibility(View.VISIBLE);
					ArrayList<String> tempList = new ArrayList<String>();
					for (String s : mItemsList) {
						// Both sides are uppercased, so typing "ca" keeps "Car" but not "Escape",
						// since only prefixes match.
						if (s.toUpperCase().startsWith(
								filter.toString().toUpperCase()))
							tempList.add(s);
					}
					loadList(tempList);
				}
			}
		});

		loadList(mItemsList);

		filterText.requestFocus();

	}

	private void loadList(ArrayList<String> itemsList) {

		// The adapter is created once and reused; it is cleared before addAll so rows don't pile
		// up across filter changes. loadList needs listView set, so it is only called after
		// onViewCreated finds it.
		if (adapter != null)
			adapter.clear();
		else
			adapter = new SimpleAdapterWithFilter(getActivity());

		if (selectedString != null && selectedString.length() > 0) {
			adapter.setSelectedString(selectedString);
		}
		
		adapter.addAll(itemsList);

		listView.setAdapter(adapter);
	}


	public void setOnVauleSelectedListener(
			OnValueSelectedListener onValueSelectedListener) {
		listener = onValueSelectedListener;
	}

	public void setSelectedString(String string) {
		selectedString = string;
	}

	public void setIsBrandList(boolean opt) {
		isBrandList = opt;
	}

	public void setContainsAllCell(boolean opt) {
		containsAllCell = opt;
	}

}
