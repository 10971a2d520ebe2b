/*
 * Lets the user add a motorbike by entering make, model and year and optionally attaching a photo,
 * then sends it to the server and hands the resulting Moto to the caller. The photo comes from a
 * context menu on the image view: either a camera capture written to a prepared file (request code
 * 0) or a pick handled under request code 1, and both end up in pictureFile. The year is picked in
 * a filtered list fragment that writes back into tvValueYear. doSave checks the three fields,
 * fills a SyncHandlerAddMoto and starts it; syncDone builds a Moto from the handler, passes it to
 * the SetMotoInterface given through setInter, and pops the back stack, while onStop and syncDone
 * both dismiss and clear the shared progress dialog.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.WRCustomListViewWithFilter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.interfaces.SetMotoInterface;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.obj.Year;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddMoto;
import com.ixtevo.weride.sync.SyncHandlerDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewMotoFragment extends BaseSettingsFragment  implements SyncHandlerDelegate{
	private final String TAG = "NewMotoFragment";
	private ImageView ivMoto = null;
	private SetMotoInterface inter = null;
	private EditText etMarca = null;
	private EditText etModel = null;
	private TextView tvValueYear = null;
	private Moto moto = null;
	private SyncHandlerAddMoto handlerAddMoto = null;
	private ProgressDialog progessDialog = null;
	/**
	 * The photo that will be uploaded; it stays null until a capture or pick succeeds, and doSave
	 * attaches a picture only when it is set.
	 */
	private File pictureFile = null;
	/**
	 * Copied into pictureFile only when the capture returns RESULT_OK, so a cancelled capture
	 * leaves any earlier picture in place.
	 */
	private File capturePictureFile = null;
	/**
	 * When true, syncDone pops one back-stack entry instead of two.
	 */
	private boolean isCommingFromRegistry = false;
	
	
	public NewMotoFragment() {
		super();
		ivMoto = null;
		inter = null;
		etMarca = null;
		etModel = null;
		tvValueYear = null;
		moto = null;
		handlerAddMoto = null;
		progessDialog = null;
		pictureFile = null;
		isCommingFromRegistry = false;
	}
	
	public Moto getMoto() {
		return moto;
	}

	public void setMoto(Moto moto) {
		this.moto = moto;
	}

	public SetMotoInterface getInter() {
		return inter;
	}

	public void setInter(SetMotoInterface inter) {
		this.inter = inter;
	}
	
	public void setIsCommingFromRegistry(boolean isCommingFromRegistry) {
		this.isCommingFromRegistry = isCommingFromRegistry;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.fragment_moto_new, container, false);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		
		ivMoto = (ImageView)view.findViewById(R.id.ivNewMoto);		
    	final Button btnSave = (Button)view.findViewById(R.id.btnSave);
    	final Button btnYear = (Button)view.findViewById(R.id.btnYear);
    	etMarca = (EditText) view.findViewById(R.id.etMarca);
    	etModel = (EditText) view.findViewById(R.id.etModel);
		tvValueYear = (TextView) view.findViewById(R.id.tvValueYear);
		tvValueYear.setText("");
		
		// Registering the image view makes onCreateContextMenu add the capture and select items
		// for it; the click listener below opens that same menu on a plain tap.
		registerForContextMenu(ivMoto);
		
		ivMoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getActivity().openContextMenu(ivMoto);
			}
		});
    	
    	btnYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doYear();
			}
		});
    	
    	btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
        
    }
	
	@Override
	public void onStop() {	
		// Stops the running upload when the screen leaves view; syncDone shows no error dialog for
		// a handler that reports itself cancelled.
		if (handlerAddMoto!=null) {
			handlerAddMoto.cancel();
		}
		
		if (progessDialog!=null) {
			progessDialog.dismiss();
			progessDialog = null;
		}
		
		super.onStop();
	}
	
	//##############
	// - LIFECYCLE
	//##############

	@Override
	public void onResume() {		
		super.onResume();

		// Analytics
		WRAnalytics.trackScreenView("And_New-motorbike-manually");
	}
	

	//########################
	// - CONTEXT MENU METHODS
	//########################
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added only for the bike picture; ids 2 and 3 are the cases matched in
		// onContextItemSelected.
		if (v == ivMoto) {
			menu.add(0, 2, 0, R.string.capturePicture);
			menu.add(0, 3, 1, R.string.selectPicture);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {    	
		boolean res = true;		
		
		switch (item.getItemId()) {
			case 2: // Capture
			{
				try {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					
					// capturePictureFile is kept in a field so that onActivityResult with request code 0
					// can read the photo. The camera is only launched when a target file exists.
					capturePictureFile = AndroidUtils.createImageFile("WeRide");
	        		if ( capturePictureFile != null) {
	               	    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturePictureFile)); 
	               	    // The limit is given in bytes: 512 * 1024 = 524288, that is 512 KB.
	               	    cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512L /*Kb*/ * 1024);
						startActivityForResult(cameraIntent, 0);	
	        		} else {
						// No image file could be created, so the camera is not started.
						Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
	        		}
				} catch (IOException e) {
					Globals.handleException(getActivity(), TAG, e);
				}				
				break;
			}						
			case 3: // Select
				// The chosen image comes back through onActivityResult, where request code 1 is
				// handled as a picked picture.
				Globals.pictureChoose(this, getActivity());
			    break;
			default:
				// Ids other than 2 and 3 belong to other menus and go to the default handling.
				res = super.onContextItemSelected(item);
		}
		
		return res;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancelled camera or picker, leaves pictureFile and the
		// shown image unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				// Take Photo
				try {
					pictureFile = capturePictureFile;
					System.out.println(pictureFile.toString() + " captured"); 
					AndroidUtils.setImageViewPicture(ivMoto, pictureFile);
				} catch (Exception ex) {
					Globals.handleException(getActivity(), TAG, ex);
				}
				break;
			case 1:
				// Select Photo
				try {
					// The returned content URI is turned into a real file path so that getPicture
					// can read a File for both capture and pick.
					pictureFile = new File(AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
					ivMoto.setImageBitmap(Globals.getOrientedBitmapFromPath(pictureFile.getAbsolutePath()));
				} catch (Exception ex) {
					Globals.handleException(getActivity(), TAG, ex);
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	
	//############
	// - ACTIONS 
	//############
	
	private void doYear() {
		WRCustomListViewWithFilter filteredListFragment;

		final List<Year> years = new ArrayList<Year>();
	
		// Offers the current year and the 49 before it, newest first; if the current year is Y,
		// row 0 is Y and row 49 is Y-49.
		for (int i = 0; i < 50; i++) {
			Year y = new Year();
			int ye = Calendar.getInstance().get(Calendar.YEAR) - i;
			y.setName(String.valueOf(ye));
			years.add(y);
		}
		
		filteredListFragment = new WRCustomListViewWithFilter();
		
		ArrayList<String> tempList = new ArrayList<String>();
		
		for (Year year :years ) {
			tempList.add(year.getName());
		}
		
		filteredListFragment.setmItemsList(tempList);
		filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
			
			@Override
			public void onValueSelected(Object value) {
				// The listener gets the chosen row index; it maps straight into years because
				// tempList was filled in the same order, and negative indexes are ignored.
				int selectedIndex = (Integer)value;
				if (selectedIndex >= 0) {
					Year year = years.get(selectedIndex);
					tvValueYear.setText(year.getName());					
				}				
			}
		});
		filteredListFragment.setContainsAllCell(false);	
		// Passes the year already shown, which is empty on the first open.
		filteredListFragment.setSelectedString(tvValueYear.getText().toString());
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-years", true);
	}
	
	private String getPicture() {
		return Globals.getPictureToSend(getActivity(), pictureFile);
	}
	
	private void doSave() {
			
		// Make, model and year are all required; any empty one shows an alert and nothing is sent.
		if (etMarca.getText().toString().length() == 0 ||
			etModel.getText().toString().length() == 0 ||
			tvValueYear.getText().toString().length() == 0) {
			
			Globals.showDialog(getActivity(), R.string.error, R.string.addNewBikeRequiredFieldsAlertMsg);
			return;
		}
		
		// Send to server
		if (handlerAddMoto == null) {
			handlerAddMoto = new SyncHandlerAddMoto(getActivity(), this);
		}
		
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);		
		
		handlerAddMoto.setMarca(etMarca.getText().toString());
		handlerAddMoto.setModel(etModel.getText().toString());
		handlerAddMoto.setYear(tvValueYear.getText().toString());
		// The picture is optional; with no photo chosen no picture is set on the handler.
		if (pictureFile != null) {
			handlerAddMoto.setPicture(getPicture());
		}
		handlerAddMoto.setAddUserMoto(true);
		handlerAddMoto.start();
	}
	
	
	//####################
	// - SyncHandlerDelegate
	//####################
	
	public void syncDone(boolean success, SyncHandler handler) {
		if (isAdded()) {
			if (success)  {
				// Only a result from this fragment's own handler builds a Moto; its ID, moto ID,
				// picture and verified flag are read back from the handler after the sync.
				if (handler == handlerAddMoto) {
					moto = new Moto();
					moto.setID(handlerAddMoto.getID());
					moto.setPictureURL(handlerAddMoto.getPicture());
					moto.setMotoID(handlerAddMoto.getMotoID());
					moto.setMake(handlerAddMoto.getMarca());
					moto.setModel(handlerAddMoto.getModel());
					moto.setYear(handlerAddMoto.getYear());					
					moto.setVerified(handlerAddMoto.getIsVerified());
					
					inter.setMotoInter(moto);
					
					if (progessDialog!=null) {
						progessDialog.dismiss();
						progessDialog = null;
					}
					
					if (getFragmentManager() != null) 
					{
						// The first pop removes this screen and the second the one beneath it;
						// when coming from registration only this screen is removed.
						getFragmentManager().popBackStack(); // new moto view off
						
						if(!isCommingFromRegistry)
							getFragmentManager().popBackStack(); // old moto view off
					}			
				}
			} else {
				// A cancelled handler shows nothing; otherwise the handler's own message is
				// preferred and the generic connection error is used when it is null or empty.
				if (!handler.getCancelled()) {
					if (handler.getErrorMessage() != null &&
						handler.getErrorMessage().length() > 0) {		
						
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					}
					else
					{
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}
				}
			}
			
			// Reached on both success and failure, so the spinner never stays up after a result.
			if (progessDialog!=null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
	}
}
