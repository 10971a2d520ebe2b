/*
 * Lets the user add a new motorcycle or edit or delete an existing one, picking make, model and
 * year from server lists and attaching a picture from the camera or gallery. The lookups chain:
 * brands load when the view is created, choosing a make loads its models, and choosing a model
 * loads its years. The chosen year's identifier becomes motoID, which saving requires. Each
 * network call is a sync handler that reports back through syncDone, which tells the calls apart
 * by comparing the handler with the fields holding them. Add, update and delete show a spinner and
 * pop the back stack on success, and onStop cancels those three.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.ClickSpan;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.WRCustomListViewWithFilter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.interfaces.SetMotoInterface;
import com.ixtevo.weride.obj.Make;
import com.ixtevo.weride.obj.Model;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.obj.Year;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddUserMoto;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteUserMoto;
import com.ixtevo.weride.sync.SyncHandlerGetMakes;
import com.ixtevo.weride.sync.SyncHandlerGetModels;
import com.ixtevo.weride.sync.SyncHandlerGetYears;
import com.ixtevo.weride.sync.SyncHandlerUpdateUserMoto;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements SetMotoInterface so that NewMotoFragment, opened from the manual-entry link, can hand
 * back a motorcycle entered by hand.
 */
public class MotoDataFragment extends BaseSettingsFragment implements SyncHandlerDelegate, SetMotoInterface {

    private final String TAG = "MotoDataFragment";
	private ImageView ivMoto = null;
	private Button btnMarca=null, btnModelo=null, btnYear=null;
	private TextView tvValueMarca=null, tvValueModelo=null, tvValueYear=null;
	/**
	 * Current selection keys: brandID feeds the models request, modelID feeds the years request,
	 * and motoID is the chosen year's identifier, which is also copied into moto; an empty value
	 * means nothing is chosen.
	 */
	private String brandID = "";
	private String modelID = "";
	private String motoID = "";
	/**
	 * Display names for the pickers, filled in syncDone; they are null until the matching request
	 * succeeds, and the pickers do nothing while they are null or empty.
	 */
	private ArrayList<String> brandsArray;
	private ArrayList<String> modelsArray;
	private ArrayList<String> yearsArray;
	/**
	 * Set when editing an unverified motorcycle; the make, model and year buttons then get no
	 * click listeners.
	 */
	private boolean disabled = false;
	private Moto moto = null;
	private SyncHandlerUpdateUserMoto handlerUpdateUserMoto = null;	
	private SyncHandlerAddUserMoto handlerAddUserMoto = null;
	private SyncHandlerDeleteUserMoto handlerDeleteUserMoto = null;	
	private SyncHandlerGetMakes handlerBrands = null;
	private SyncHandlerGetModels handlerModels = null;
	private SyncHandlerGetYears handlerYears = null;	

	private ProgressDialog progessDialog = null;
	/**
	 * Picture sent by doSave; null means no picture was chosen while this fragment was shown.
	 */
	private File pictureFile = null;
	/**
	 * File handed to the camera app before it starts.
	 */
	private File capturedPictureFile = null;
	
	public Moto getMoto() {
		return moto;
	}
	
	public void setMoto(Moto moto) {
		this.moto = moto;
	}
	
	/**
	 * Takes the motorcycle returned from manual entry: the buttons show its year, make and model
	 * and are re-enabled, and the make and model texts become brandID and modelID. Only the moto
	 * ID is copied into the fragment's own moto, which onViewCreated has already made non-null.
	 */
	@Override
	public void setMotoInter(Moto moto) {
		btnYear.setText(moto.getYear());
		btnMarca.setText(moto.getMake());
		btnModelo.setText(moto.getModel());
		
		btnYear.setEnabled(true);
		btnMarca.setEnabled(true);
		btnModelo.setEnabled(true);		
		
		brandID = moto.getMake();
		modelID = moto.getModel();
		motoID = moto.getMotoID();
		
		this.moto.setMotoID(moto.getMotoID());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_moto_data, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ivMoto = (ImageView)view.findViewById(R.id.ivMoto);
		Button btnSave = (Button)view.findViewById(R.id.btnSave);
    	btnMarca = (Button)view.findViewById(R.id.btnMarca);
    	btnModelo = (Button)view.findViewById(R.id.btnModelo);
    	btnYear = (Button)view.findViewById(R.id.btnYear);
		final Button btnDelete = (Button)view.findViewById(R.id.btnDelete);
		TextView tvInfoMotoLink = (TextView)view.findViewById(R.id.tvInfoMotoLink);
		TextView tvMotoManual = (TextView)view.findViewById(R.id.tvMotoManual);
		tvValueMarca = (TextView)view.findViewById(R.id.tvValueMarca);
		tvValueModelo = (TextView)view.findViewById(R.id.tvValueModelo);
		tvValueYear = (TextView)view.findViewById(R.id.tvValueYear);		
		
		// A non-empty ID means an existing motorcycle, so delete is offered and the manual-entry
		// link is hidden; otherwise a blank Moto is created so that later steps can write into it.
		if (moto!=null && moto.getID().length()>0) {
			btnDelete.setVisibility(View.VISIBLE);
			tvMotoManual.setVisibility(View.GONE);
			tvInfoMotoLink.setVisibility(View.GONE);

			if (!moto.isVerified()) {
				disabled = true;
				btnMarca.setEnabled(false);
				btnModelo.setEnabled(false);
				btnYear.setEnabled(false);
			}
		} else {
			moto = new Moto();
			btnDelete.setVisibility(View.GONE);
			tvMotoManual.setVisibility(View.VISIBLE);
			tvInfoMotoLink.setVisibility(View.VISIBLE);
			Globals.clickify(tvInfoMotoLink, getString(R.string.addNewBikeEnterManuallyButtonTitle), new ClickSpan.OnClickListener() {

				public void onClick() {
					NewMotoFragment fr = new NewMotoFragment();
					fr.setInter(MotoDataFragment.this);
					fr.setUser(user);
					WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-new-moto", true);
				}
			});

		}
		
		// Registering the image for a context menu lets doFoto open that menu on a plain tap as
		// well as on a long press.
		registerForContextMenu(ivMoto);
		ivMoto.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				doFoto();
			}
		});
		// When disabled is set, showData may still enable these buttons, but with no listener a
		// tap does nothing.
		if (!disabled) {
			btnMarca.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					doMarca();
				}
			});
			btnModelo.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					doModelo();
				}
			});
			btnYear.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					doYear();
				}
			});
		}
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				doSave();
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				doDelete();
			}
		});
		
		// For an existing motorcycle, showData starts loading its models and years; brands load in
		// every case.
		showData();
		
		downloadBrands();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (moto!=null && moto.getID().length()!=0)
			WRAnalytics.trackScreenView("And_Motorbike-data");
		else
			WRAnalytics.trackScreenView("And_new-motorbike");
	}
	
	@Override
	public void onStop() {
		// Only the add, update and delete requests are cancelled, and a cancelled one that reaches
		// syncDone shows no error. The dialog is dismissed here so it does not outlive the screen.
		if (handlerUpdateUserMoto!=null)
			handlerUpdateUserMoto.cancel();
		if (handlerAddUserMoto!=null)
			handlerAddUserMoto.cancel();
		if (handlerDeleteUserMoto!=null)
			handlerDeleteUserMoto.cancel();
		if (progessDialog!=null) {
			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onStop();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 0 and 1 are also the request codes checked in onActivityResult.
		if (v==ivMoto) {
			menu.add(0, 0, 0, R.string.capturePicture);
			menu.add(0, 1, 1, R.string.selectPicture);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case 0: // Capture Picture
			try {
	            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);     

	            // Create the File where the photo should go
				capturedPictureFile = AndroidUtils.createImageFile("WeRide");
		        // A null file is reported as missing external storage, and the camera is not
		        // started.
		        if (capturedPictureFile==null) //External storage required
		        	Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
		        else {	     
		        	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedPictureFile));
		        	// Asks the camera to keep the picture under 524288 bytes, which is 512 × 1024.
		        	cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 524288L);     
		        	startActivityForResult(cameraIntent,0 );
		        }
			} catch (IOException e) {
	        	Globals.handleException(getActivity(), TAG, e);				
			}
			break;

		case 1: // Select Picture		
			Globals.pictureChoose(this, getActivity());
			break;
				
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks change nothing. Request 0 is the camera; request 1 is a
		// gallery choice whose URI is turned into a file path.
		if (resultCode==Activity.RESULT_OK)
				switch (requestCode) {
				case 0:
					try {	
						// The file made before the camera started becomes the picture to send
						// only now, so a cancelled capture keeps the earlier one.
						pictureFile = capturedPictureFile;
						System.out.println(pictureFile.toString() + " captured");
						ivMoto.setImageBitmap(Globals.getOrientedBitmapFromPath(pictureFile.getAbsolutePath()));
					} catch (Exception e) {
			        	Globals.handleException(getActivity(), TAG, e);				
					}
					break;

				case 1:
					try {
						pictureFile = new File(AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
						ivMoto.setImageBitmap(Globals.getOrientedBitmapFromPath(pictureFile.getAbsolutePath()));					
					} catch (Exception e) {
			        	Globals.handleException(getActivity(), TAG, e);				
					}
					break;
				}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	void doFoto() {
		getActivity().openContextMenu(ivMoto);
	}

	private void showData() {
		// For an existing motorcycle, the stored make and model URLs serve as brandID and modelID,
		// so models and years can load at once without the user choosing again.
		if (moto!=null && moto.getID().length()>0) {
			tvValueMarca.setText(moto.getMake());
			btnMarca.setEnabled(true);
			tvValueModelo.setText(moto.getModel());
			btnModelo.setEnabled(true);
			tvValueYear.setText(moto.getYear());
			btnYear.setEnabled(true);
			
			brandID = moto.getMarcaUrl();
			modelID = moto.getModelUrl();
			motoID = moto.getID();
			
			// An empty picture URL leaves the image view as the layout sets it.
			if (moto.getPictureURL().length()>0)
				Picasso.with(getActivity()).load(moto.getPictureURL()).into(ivMoto);
			
			downloadModels();
			downloadYears();
			
		} else {
			doClearMarca();
			doClearModelo();
			doClearYear();
		}		
	}
	
	 private void doMarca() {
		// Returns until brands have loaded.
		if (brandsArray==null || brandsArray.size()<=0)
			return;
		 
		WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
		ArrayList<String> tempList = new ArrayList<String>();
		
		// Entries with an empty name show the localized "all" text, so each make keeps exactly one
		// list position.
		for (int i=0; i<handlerBrands.getMakes().size();i++) { 
			String name = handlerBrands.getMakes().get(i).getName();
			if (name.length()>0)
				tempList.add(name);
			else tempList.add(getString(R.string.all));			
		}
			
		filteredListFragment.setmItemsList(tempList);
		filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
			
			@Override
			public void onValueSelected(Object value) {
				// A negative index clears the make; otherwise the index points into getMakes.
				// Choosing a different make clears the model and year, and the model button stays
				// disabled until the new models arrive in syncDone.
				int selectedIndex = (int)value;
				if (selectedIndex>=0) {
					Make make = handlerBrands.getMakes().get(selectedIndex);
					
		    		if (!brandID.equals(make.getIdentifier())) {
		    			doClearModelo();
		    		}					
		    		
					tvValueMarca.setText(make.getName());
					brandID = make.getIdentifier();
					btnModelo.setEnabled(false);
					downloadModels();
				} else doClearMarca();
			}
		});
		 filteredListFragment.setIsBrandList(true);
		 filteredListFragment.setSelectedString(tvValueMarca.getText().toString());
		 WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-brands", true);
   }
	
	private void doModelo() {
		if (modelsArray==null || modelsArray.size()<=0)
			return;
		
		WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
		ArrayList<String> tempList = new ArrayList<String>();
		// The model list starts with an "all" entry, so with three models it holds four items.
		tempList.add(getString(R.string.all));
		for (int i=0; i<handlerModels.getModels().size();i++)			
			tempList.add(handlerModels.getModels().get(i).getName());
		filteredListFragment.setmItemsList(tempList);
		
		filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
			
			@Override
			public void onValueSelected(Object value) {
				int selectedIndex = (int)value;
				if (selectedIndex>=0) {
					Model model = handlerModels.getModels().get(selectedIndex);
					tvValueModelo.setText(model.getName());
					
		    		// A different model clears the year; the year button stays off until the new
		    		// years arrive.
		    		if (!modelID.equals(model.getIdentifier())) {
		    			doClearYear();
		    		}					
					
					modelID = model.getIdentifier();
					btnYear.setEnabled(false);
					downloadYears();
				} else doClearModelo();
			}
		});
		 filteredListFragment.setSelectedString(tvValueModelo.getText().toString());
		 WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-models", true);
  }
	
    private void downloadBrands() {
    	handlerBrands = new SyncHandlerGetMakes(getActivity(), this);
    	handlerBrands.start();
    }
    
    private void downloadModels() {
    	// A fresh handler is made for each request, so syncDone matches only the latest one; a
    	// successful reply from an earlier request matches no field and is ignored.
    	handlerModels = new SyncHandlerGetModels(getActivity(), this);
    	handlerModels.setMakeID(brandID);
    	handlerModels.start();
    }	
	
	private void doYear() {
		if (yearsArray==null || yearsArray.size()<=0)
			return;

		WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
		filteredListFragment.setmItemsList(yearsArray);
		// The years list is passed on as loaded, with no entry added in front.
		filteredListFragment.setContainsAllCell(false);
		filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
			
			@Override
			public void onValueSelected(Object value) {
				int selectedIndex = (int)value;
				if (selectedIndex>=0) {
					Year year = handlerYears.getYears().get(selectedIndex);
					tvValueYear.setText(year.getName());
					// The chosen year's identifier is the motorcycle identifier that doSave sends.
					motoID = year.getIdentifier();
					moto.setMotoID(motoID);
				} else doClearYear();
			}
		});
		filteredListFragment.setSelectedString(tvValueYear.getText().toString());
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-years", true);
	}

	 
    private void downloadYears() {
    	handlerYears = new SyncHandlerGetYears(getActivity(), this);
    	handlerYears.setModelID(modelID);
    	handlerYears.start();
    }
	
	private String getPicture() {
		// Converts the chosen file into the value stored as the picture URL.
		return Globals.getPictureToSend(getActivity(), pictureFile);
	 }	
	
	private void doSave() {
		// An empty motoID blocks saving. It is set by picking a year, by showData for a stored
		// motorcycle, or by manual entry.
		if (motoID.length()==0)
			Globals.showDialog(getActivity(), R.string.error, R.string.addNewBikeRequiredFieldsAlertMsg);
		else if (moto.getID().length()!=0)
		 {
			 // On update, having no new picture sets the picture URL to null; on add, the URL is
			 // left as it was.
			 if  (pictureFile!=null)
				 moto.setPictureURL(getPicture());			 
			 else
				 moto.setPictureURL(null);
			 
	   		 // The handlers are created once and reused, so repeated saves keep the same object
	   		 // that syncDone compares against.
	   		 if (handlerUpdateUserMoto==null)
	   			handlerUpdateUserMoto = new SyncHandlerUpdateUserMoto(getActivity(), this);
			 handlerUpdateUserMoto.setMoto(moto);
	   		 handlerUpdateUserMoto.start();
	   		 progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);

		} else {
			 // New motorcycles are added as non-default.
			 moto.setIsDefault(false);
			 if  (pictureFile!=null)
				 moto.setPictureURL(getPicture());			 
			 
			 if (handlerAddUserMoto==null)
				 handlerAddUserMoto = new SyncHandlerAddUserMoto(getActivity(), this);
			 handlerAddUserMoto.setMoto(moto);
			 handlerAddUserMoto.start();
	   		 progessDialog =Globals.showDialogWithSpinner(getActivity(), R.string.sending);
		}			
}
	
	
	/**
	 * Clearing cascades downward. Clearing the make clears the model and year, and clearing the
	 * model drops its year list and clears the year, which also empties motoID.
	 */
	private void doClearMarca() {
		tvValueMarca.setText("");
		brandID = "";
		doClearModelo();
		btnModelo.setEnabled(false);
	}

	private void doClearModelo() {
		tvValueModelo.setText("");
		modelID = "";
		// Dropping the year list makes the year picker do nothing until years for a new model
		// load.
		yearsArray = null;
		doClearYear();
	}

	private void doClearYear() {
		tvValueYear.setText("");
		motoID = "";
	}

	
	private void doDelete() {
		// Deletion starts only after the yes button; the no button gets a null listener.
		Globals.showDialogWithTwoButtons(getActivity(), R.string.addNewBikeDeleteBikeButtonTitle,
				R.string.addNewBikeDeleteBikeConfirmAlertMsg, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteMoto();
					}
					
				}, null);
	};
	
	private void deleteMoto() {
   		// syncDone dismisses this spinner when the delete finishes, whether it succeeds or fails.
   		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
   		if (handlerDeleteUserMoto==null)
   			handlerDeleteUserMoto = new SyncHandlerDeleteUserMoto(getActivity(), this);
   		handlerDeleteUserMoto.setMoto(moto);
   		handlerDeleteUserMoto.start();		
	}
	
    @Override
   	public void syncDone(boolean success, SyncHandler handler) {
    	// Replies that arrive after the fragment is detached are ignored, since the dialogs and
    	// resources used below need an attached activity.
    	if (!isAdded()) return;
   		if (success) {
   			// On success, add, update and delete each dismiss the spinner and return to the
   			// previous screen.
   			if (handler==handlerUpdateUserMoto) {
   	   			if (progessDialog!=null) {
   	   				progessDialog.dismiss();
   	   				progessDialog = null;
   	   			}
   				if (getFragmentManager()!=null)
   					getFragmentManager().popBackStack();				
   			}else if (handler==handlerAddUserMoto) {
   	   			if (progessDialog!=null) {
   	   				progessDialog.dismiss();
   	   				progessDialog = null;
   	   			}
   				if (getFragmentManager()!=null)
   					getFragmentManager().popBackStack();
   			}else if (handler==handlerDeleteUserMoto) {
   	   			if (progessDialog!=null) {
   	   				progessDialog.dismiss();
   	   				progessDialog = null;
   	   			}
   	   			
   				if (getFragmentManager()!=null) 
   					getFragmentManager().popBackStack();
   			} else if (handler==handlerBrands) {
   				// Builds the same names that doMarca shows, with empty names turned into "all".
   				ArrayList<String> tempList = new ArrayList<String>();
   				
   				for (int i=0; i<handlerBrands.getMakes().size();i++) {
   					String name = handlerBrands.getMakes().get(i).getName();
   					if (name.length()>0)
   						tempList.add(name);
   					else tempList.add(getString(R.string.all));
   				}
   				
   				brandsArray = tempList;
   			} else if (handler==handlerModels) { 
   				// The "all" entry comes first, so even zero models give a one-item list and the
   				// model picker still opens.
   				ArrayList<String> tempList = new ArrayList<String>();
   				tempList.add(getString(R.string.all));
   				for (int i=0; i<handlerModels.getModels().size();i++)
   					tempList.add(handlerModels.getModels().get(i).getName());

   				modelsArray = tempList;
   				btnModelo.setHintTextColor(getResources().getColor(R.color.black));
   				btnModelo.setEnabled(true);
   			} else if (handler==handlerYears) {
   	   			ArrayList<String> tempList = new ArrayList<String>();

   	 			// Zero years leave an empty list, which doYear refuses to open.
   	 			for (int i=0; i<handlerYears.getYears().size();i++)
   	 				tempList.add(handlerYears.getYears().get(i).getName());

   	 			yearsArray = tempList;
     			btnYear.setHintTextColor(getResources().getColor(R.color.black));
		   		btnYear.setEnabled(true);
   			}
   		} else if (!handler.getCancelled()) {
   			if (handler.getErrorMessage()!=null && handler.getErrorMessage().length()>0)
   				Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
   			else
   				Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
   			
   		}
   		
		// Covers the failure path of the three write requests; on success their branches have
		// already cleared the spinner.
		if (progessDialog!=null && (handler==handlerUpdateUserMoto || handler==handlerAddUserMoto || handler==handlerDeleteUserMoto)) {
			progessDialog.dismiss();
			progessDialog = null;
		}
   	}
	
}
