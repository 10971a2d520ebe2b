/*
 * Lets a user view and edit their profile: name, contact fields, picture, gender, birthday,
 * country, province, pilot role and per-field visibility toggles. onViewCreated wires the form,
 * then starts a countries download and a user-info load; both report back to syncDone, which tells
 * them apart by comparing the handler reference. A successful load fills the form in ShowData and
 * starts a province download for the loaded country. Picking a country clears the province and
 * downloads that country's provinces. doSave validates the form, copies it into the update
 * handler's User and starts that handler; success copies the result back into the fragment's user
 * and pops the fragment. countryID, provinceID, gender, birthday and pictureFile hold the state
 * that dialogs, pickers and doSave share.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.ixtevo.weride.obj.Country;
import com.ixtevo.weride.obj.Province;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerCountries;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetUserInfo;
import com.ixtevo.weride.sync.SyncHandlerProvinces;
import com.ixtevo.weride.sync.SyncHandlerUpdateUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ProfileUserDataFragment extends BaseSettingsFragment implements SyncHandlerDelegate {

	/**
	 * 0 means no gender set, which the Delete button in doSave's dialog restores; doSex stores 1
	 * or 2.
	 */
	private int gender;
	/**
	 * Picture to upload, null until one is captured or chosen; a cancelled camera or gallery
	 * leaves the earlier choice.
	 */
	private File pictureFile;
	/**
	 * Target file handed to the camera; it becomes pictureFile only when the camera returns
	 * RESULT_OK.
	 */
	private File capturedPictureFile;
	/**
	 * null means no birthday, shown as a blank button and sent as null.
	 */
	private Date birthday;
	/**
	 * Profile created in LoadData and read by ShowData; after a save it is refreshed from the
	 * update handler, and savePrivacity takes its privacy value as the base.
	 */
	private User user;
	/**
	 * An empty string means no country, and doSave refuses to save in that state.
	 */
	private String countryID;
	private String provinceID;
	/**
	 * Picker labels built in syncDone with an "all" entry first; null until the download succeeds,
	 * so doPais and doProvincia do nothing before then.
	 */
	private ArrayList<String> countriesArray;
	private ArrayList<String> provincesArray;
	/**
	 * One spinner shared by the load and the save; syncDone and onStop dismiss it and reset it to
	 * null.
	 */
	private ProgressDialog progessDialog;
	private SyncHandlerUpdateUser handlerUpdateUser;
	private SyncHandlerGetUserInfo handlerGetUserInfo;
	private SyncHandlerCountries handlerCountries;
	private SyncHandlerProvinces handlerProvinces;

	private EditText edName;
	private ImageButton btnShowName;
	private Button btnSex;
	private ImageButton btnShowSex;
	private Button btnBirthday;
	private ImageButton btnShowBirthday;
	private EditText etCiudad;
	private ImageButton btnShowCiudad;
	private Button btnProvince;
	private ImageButton btnShowProvincia;
	private ImageButton btnShowPais;
	private ImageButton btnShowCPostal;
	private EditText edCPostal;
	private Button btnPiloto;
	private ImageButton btnShowPiloto;
	private Button btnCoPiloto;

	private ImageView ivFoto = null;
	private TextView tvValuePais;
	private TextView tvValuePais2;
	private TextView tvValueProvince;
	private EditText edUserName = null;
	private EditText edBio = null;
	private EditText edEmail = null;
	private EditText edPassword = null;
	private EditText edTelefono = null;

	private final String TAG = "ProfileUserDataFragment";

	/**
	 * The IDs start as empty strings because doPais calls countryID.equals and doSave calls
	 * countryID.length before any country is chosen.
	 */
	public ProfileUserDataFragment() {
		super();
		gender = 0;
		ivFoto = null;
		edUserName = null;
		edBio = null;
		edEmail = null;
		edPassword = null;
		edTelefono = null;
		btnShowName = null;
		edName = null;
		btnShowSex = null;
		btnSex = null;
		btnShowBirthday = null;
		btnBirthday = null;
		btnShowCiudad = null;
		etCiudad = null;
		btnShowProvincia = null;
		btnProvince = null;
		btnShowPais = null;
		btnShowCPostal = null;
		edCPostal = null;
		btnShowPiloto = null;
		btnPiloto = null;
		btnCoPiloto = null;
		user = null;
		progessDialog = null;
		handlerUpdateUser = null;
		handlerGetUserInfo = null;
		handlerCountries = null;
		handlerProvinces = null;
		countryID = "";
		provinceID = "";
		birthday = null;
		pictureFile = null;
		tvValuePais = null;
		tvValuePais2 = null;
		tvValueProvince = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records a screen view on every resume, not just on the first display.
		WRAnalytics.trackScreenView("And_My-data-settings");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_profile_user_data, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ivFoto = (ImageView) view.findViewById(R.id.ivFoto);
		edUserName = (EditText) view.findViewById(R.id.edUserName);
		edBio = (EditText) view.findViewById(R.id.edBio);
		edEmail = (EditText) view.findViewById(R.id.edEmail);
		edPassword = (EditText) view.findViewById(R.id.edPassword);
		edTelefono = (EditText) view.findViewById(R.id.edTelefono);
		Button btnPais = (Button) view.findViewById(R.id.btnPais);
		Button btnSave = (Button) view.findViewById(R.id.btnSave);
		btnShowName = (ImageButton) view.findViewById(R.id.btnShowName);
		edName = (EditText) view.findViewById(R.id.edName);
		btnShowSex = (ImageButton) view.findViewById(R.id.btnShowSex);
		btnSex = (Button) view.findViewById(R.id.btnSex);
		btnShowBirthday = (ImageButton) view.findViewById(R.id.btnShowBirthday);
		btnBirthday = (Button) view.findViewById(R.id.btnBirthday);
		btnShowCiudad = (ImageButton) view.findViewById(R.id.btnShowCiudad);
		etCiudad = (EditText) view.findViewById(R.id.etCiudad);
		btnShowProvincia = (ImageButton) view.findViewById(R.id.btnShowProvincia);
		btnProvince = (Button) view.findViewById(R.id.btnProvincia);
		btnShowPais = (ImageButton) view.findViewById(R.id.btnShowPais);
		btnShowCPostal = (ImageButton) view.findViewById(R.id.btnShowCPostal);
		edCPostal = (EditText) view.findViewById(R.id.edCPostal);
		btnShowPiloto = (ImageButton) view.findViewById(R.id.btnShowPiloto);
		btnPiloto = (Button) view.findViewById(R.id.btnPiloto);
		btnCoPiloto = (Button) view.findViewById(R.id.btnCoPiloto);
		tvValuePais = (TextView) view.findViewById(R.id.tvValuePais);
		tvValuePais2 = (TextView) view.findViewById(R.id.tvValuePais2);
		tvValueProvince = (TextView) view.findViewById(R.id.tvValueProvince);
		// Registering enables onCreateContextMenu for the photo, and the click listener below
		// opens that menu on a plain tap too.
		registerForContextMenu(ivFoto);
		edPassword.setTransformationMethod(new PasswordTransformationMethod());
		edBio.setSingleLine(false);
		ivFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openContextMenu(ivFoto);
			}
		});
		btnPais.setOnClickListener(new View.OnClickListener() {
        		@Override
			public void onClick(View v) {
				doPais();
			};
		});
		btnProvince.setOnClickListener(new View.OnClickListener() {
	        	@Override
			public void onClick(View v) {
				doProvincia();
			};
		});
		btnSex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSex();
			}
		});
		btnBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBirthday();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
		// Each visibility button just flips its selected state; savePrivacity later turns those
		// states into privacy bits.
		View.OnClickListener onClickListenerPrivacity = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(! v.isSelected());
			}
		};
		btnShowName.setOnClickListener(onClickListenerPrivacity);
		btnShowSex.setOnClickListener(onClickListenerPrivacity);
		btnShowBirthday.setOnClickListener(onClickListenerPrivacity);
		btnShowCiudad.setOnClickListener(onClickListenerPrivacity);
		btnShowProvincia.setOnClickListener(onClickListenerPrivacity);
		btnShowPais.setOnClickListener(onClickListenerPrivacity);
		btnShowCPostal.setOnClickListener(onClickListenerPrivacity);
		btnShowPiloto.setOnClickListener(onClickListenerPrivacity);
		// Pilot and co-pilot behave as a two-way choice; only btnPiloto's state is saved, as
		// setPilot.
		btnPiloto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnCoPiloto.setSelected(false);
				btnPiloto.setSelected(true);
			}
		});
		btnCoPiloto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnPiloto.setSelected(false);
				btnCoPiloto.setSelected(true);
			}
		});
		// Clearing first disables the province button and shows "all" before data arrives; the
		// countries download and the user load then run side by side and may finish in either
		// order.
		doClearPais();
		downloadCountries();
		LoadData();
	}

	@Override
	public void onStop() {
		// Cancelling stops the load and save from reaching syncDone with results; syncDone
		// suppresses error dialogs for cancelled handlers.
		if (handlerUpdateUser != null)
			handlerUpdateUser.cancel();
		if (handlerGetUserInfo != null)
			handlerGetUserInfo.cancel();
		if (progessDialog != null) {
			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 0 and 1 are reused as request codes, so onActivityResult's cases must match
		// them.
		if (v == ivFoto) {
	    	menu.add(Menu.NONE, 0, 0, R.string.capturePicture);
			menu.add(Menu.NONE, 1, 1, R.string.selectPicture);
		}
    	super.onCreateContextMenu (menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			try {
		    	Intent cameraIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
		    	// A null file means no image file could be made, and the user gets the storage
		    	// error instead of the camera.
		    	capturedPictureFile = AndroidUtils.createImageFile("WeRide");
		    	if (capturedPictureFile == null)
		    		Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
		    	else {
		    		// The camera writes the photo into capturedPictureFile, which onActivityResult
		    		// makes the picture to send for request 0.
		    		cameraIntent.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedPictureFile));
		    		// 512L * 1024 = 524288 bytes; the long literal matches the long type this
		    		// extra takes.
		    		cameraIntent.putExtra (MediaStore.EXTRA_SIZE_LIMIT, 512L * 1024);
		    		startActivityForResult(cameraIntent, 0);
		    	}
			} catch (IOException e) {
				Globals.handleException(getActivity(), TAG, e);
			}
			break;

		case 1:
			// The gallery result is resolved to a file path by case 1 of onActivityResult.
			Globals.pictureChoose(this, getActivity());
			break;

		default:
			return super.onContextItemSelected(item);
	    }
		// true marks the item as handled so it is not passed on.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancel, changes nothing.
        if (resultCode == Activity.RESULT_OK)
          switch (requestCode) {
          case 0:
        	  try {
						// The camera returns no image data here, so the file given in EXTRA_OUTPUT
						// is taken as the picture.
						pictureFile = capturedPictureFile;
						System.out.println(pictureFile.toString() + " captured");
						AndroidUtils.setImageViewPicture(ivFoto, pictureFile);
        	  } catch (Exception e) {
        		  Globals.handleException(getActivity(), TAG, e);
        	  }
        	  break;
            case 1:
          	  try {
                  // The gallery returns a content URI that is resolved to a filesystem path; any
                  // failure, such as missing data, is caught and reported.
                  pictureFile = new File (AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
                  AndroidUtils.setImageViewPicture(ivFoto, pictureFile);
				} catch (Exception e) {
          		  Globals.handleException(getActivity(), TAG, e);
          	  }
          }
        super.onActivityResult(requestCode, resultCode, data);
	}

	private void doPais() {
		if (countriesArray != null && countriesArray.size() > 0) {
			WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
			filteredListFragment.setmItemsList(countriesArray);
			filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
				
				@Override
				public void onValueSelected(Object value) {
					// The picker passes an Integer index; a negative index resets the country to
					// "all".
					int selectedIndex = (Integer) value;
					if (selectedIndex >= 0) {
						Country country = handlerCountries.getCountries().get(selectedIndex);
						tvValuePais.setText(country.getName());
						tvValuePais2.setText(country.getName());
						// The province is kept when the same country is picked again and cleared
						// otherwise.
						if (! countryID.equals(country.getIdentifier()))
							doClearProvince();
						countryID = country.getIdentifier();
						// The province button stays disabled until syncDone receives the new
						// country's provinces.
						btnProvince.setEnabled(false);
						btnProvince.setHintTextColor(getResources().getColor(R.color.black));
						downloadProvinces();
					}
					else
						doClearPais();
				}
			});
			// Pre-selects the current label so the list opens on the chosen entry.
			filteredListFragment.setSelectedString(tvValuePais.getText().toString());
			WRUtils.FragmentTransition ((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-countries", true);
		}
	}

	private void downloadCountries() {
    	handlerCountries = new SyncHandlerCountries(getActivity(), this);
    	handlerCountries.start();
	}

	private void doProvincia() {
		if (provincesArray != null && provincesArray.size() > 0) {
			WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
			filteredListFragment.setmItemsList(provincesArray);
			filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
				
				@Override
				public void onValueSelected(Object value) {
					int selectedIndex = (Integer) value;
					if (selectedIndex >= 0) {
						Province province = handlerProvinces.getProvinces().get(selectedIndex);
						tvValueProvince.setText(province.getName());
						provinceID = province.getIdentifier();
						btnProvince.setHint(R.string.province);
					}
					else
						doClearProvince();
				}
			});
			filteredListFragment.setSelectedString(tvValueProvince.getText().toString());
			WRUtils.FragmentTransition ((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-provinces", true);
		}
	}

	/**
	 * Uses whatever countryID holds at call time, so callers set it first, as doPais and ShowData
	 * do.
	 */
	private void downloadProvinces() {
    	handlerProvinces = new SyncHandlerProvinces (getActivity(), this);
    	handlerProvinces.setCountryID(countryID);
    	handlerProvinces.start();
	}

	private void doBirthday() {
    	// Opens on the stored birthday, or on today when none is set.
    	Calendar c = Calendar.getInstance();
    	if (birthday != null)
    		c.setTime(birthday);
    	int year = c.get(Calendar.YEAR);
    	// Calendar.MONTH is zero-based like the dialog's month argument, so no conversion is
    	// needed; March is 2 on both sides.
    	int month = c.get(Calendar.MONTH);
    	int day = c.get(Calendar.DAY_OF_MONTH);
    	DatePickerDialog dlg = new DatePickerDialog (
    			getActivity(),
    			new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar c = Calendar.getInstance();
						// set leaves the current time of day in place, so the stored Date carries
						// the hour it was picked, not midnight.
						c.set(year, monthOfYear, dayOfMonth);
						birthday = c.getTime();
						updateBirthday();
					}
    			},
    			year,
    			month,
    			day
    	);
    	// The neutral Delete button clears the birthday rather than picking a date.
    	dlg.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.delete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int choice) {
				birthday = null;
				updateBirthday();
			}
		});
    	dlg.show();
	}

	private void doSex() {
    	String[] items = { getString(R.string.man), getString(R.string.woman) };
    	AlertDialog.Builder ab = new AlertDialog.Builder (getActivity());
    	ab.setTitle(R.string.addGender);
    	ab.setItems (items, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface d, int choice) {
	    		// 1 = man, 2 = woman
	    		if (choice == 0)
	    			gender = 1;
	    		else if (choice == 1)
	    			gender = 2;
	    		updateGender();
	    	}
    	});
    	ab.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
    		@Override
			public void onClick(DialogInterface d, int choice) {
    			gender = 0;
    			updateGender();
    		}
    	});
    	// Cancel leaves gender untouched.
    	ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface d, int choice) {
    		}
    	});
    	ab.show();
	}

	private String getPicture() {
		// pictureFile may still be null here when no new picture was chosen.
		return Globals.getPictureToSend(getActivity(), pictureFile);
	}

	private void doSave() {
		// Checks run in order and the first failure shows its dialog and stops the save.
		if (edUserName.getText().toString().length() == 0)
			Globals.showDialog(getActivity(), R.string.error, R.string.userNameRequired);
		else if (edUserName.getText().toString().contains(" "))
			Globals.showDialog(getActivity(), R.string.error, R.string.nameWithoutWhiteSpaceErrorMsg);
		else if (edEmail.getText().toString().length() == 0)
			Globals.showDialog(getActivity(), R.string.error, R.string.clickHere);
		else if (countryID.length() == 0) {
			Globals.showDialog(getActivity(), R.string.error, R.string.countryRequiredErrorMsg);
		}
		else {
			if(edUserName.isFocused()) {
				AndroidUtils.hideKeyboard(getActivity(), edUserName);
			}
			else if (edEmail.isFocused()) {
				AndroidUtils.hideKeyboard(getActivity(), edEmail);
			}
			else if (edPassword.isFocused()) {
				AndroidUtils.hideKeyboard(getActivity(), edPassword);
			}
			else if (edName.isFocused()) {
				AndroidUtils.hideKeyboard(getActivity(), edPassword);
			}
			else if (edCPostal.isFocused()) {
				AndroidUtils.hideKeyboard(getActivity(), edCPostal);
			}

			// The handler is reused across saves, and its User object is overwritten field by
			// field on each save.
			if (handlerUpdateUser == null)
				handlerUpdateUser = new SyncHandlerUpdateUser(getActivity(), this);
			// Dismissed by syncDone when this handler finishes, or by onStop.
			progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
			User user = handlerUpdateUser.getUser();
			user.setUserName(edUserName.getText().toString());
			user.setBio(edBio.getText().toString());
			user.setMail(edEmail.getText().toString());
			user.setPassword(edPassword.getText().toString());
			user.setPhone(edTelefono.getText().toString());
			user.setCountryID(countryID);
			user.setPictureURL(getPicture());
			user.setGender(gender);
			user.setBirthday(birthday);
			user.setFullName(edName.getText().toString());
			user.setCityName(etCiudad.getText().toString());
			user.setProvinceID(provinceID);
			user.setPostalCode(edCPostal.getText().toString());
			user.setPilot(btnPiloto.isSelected());
			// Runs after the field setters, so the privacy value is the last thing set before the
			// request starts.
			savePrivacity(user);
			handlerUpdateUser.start();
		}
	}

	// Privacy bit flags: 256 name, 512 gender, 1024 birthday, 8 city,
	// 16 province, 32 country, 64 postal code, 128 pilot
	private void savePrivacity(User u) {
		// Starts from the loaded user's privacy so bits not shown here keep their values, then
		// overwrites the eight edited bits.
		u.setPrivacity(user.getPrivacity());
		u.setUserPrivacyActive(256, btnShowName.isSelected());
		u.setUserPrivacyActive(512, btnShowSex.isSelected());
		u.setUserPrivacyActive(1024, btnShowBirthday.isSelected());
		u.setUserPrivacyActive(8, btnShowCiudad.isSelected());
		u.setUserPrivacyActive(16, btnShowProvincia.isSelected());
		u.setUserPrivacyActive(32, btnShowPais.isSelected());
		u.setUserPrivacyActive(64, btnShowCPostal.isSelected());
		u.setUserPrivacyActive(128, btnShowPiloto.isSelected());
	}

	private void LoadData() {
		// The handler and the user object are created once and reused on later loads; ShowData
		// reads the same user object after success.
		if (handlerGetUserInfo == null)
			handlerGetUserInfo = new SyncHandlerGetUserInfo(getActivity(), this);
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
		if (user == null)
			user = new User();
		handlerGetUserInfo.setUser(user);
		handlerGetUserInfo.start();
	}

	private void ShowData() {
		// Clearing first removes the previous country and province before the loaded values are
		// applied.
		doClearPais();
		doClearProvince();
		edUserName.setText(user.getUserName());
		edBio.setText(user.getBio());
		edEmail.setText(user.getMail());
		edPassword.setText(user.getPassword());
		edTelefono.setText(user.getPhone());
		// An empty URL leaves the current image; otherwise Picasso shows a placeholder while
		// loading and the avatar drawable on failure.
		if (user.getPictureURL().length() > 0) {
			Picasso.with(getActivity())
					.load(user.getPictureURL())
					.placeholder(R.drawable.loading_image)
					.error(R.drawable.ico_avatar_usuario2)
					.into(ivFoto);
		}
		countryID = user.getCountryID();
		// Fetches provinces for the saved country so the province picker works without choosing
		// the country again.
		downloadProvinces();
		tvValuePais.setText(user.getCountry());
		tvValuePais2.setText(user.getCountry());
		gender = user.getGender();
		updateGender();
		birthday = user.getBirthday();
		updateBirthday();
		edName.setText(user.getFullName());
		etCiudad.setText(user.getCityName());
		provinceID = user.getProvinceID();
		// The province name is shown and its button enabled only when a country name was loaded.
		if (tvValuePais.getText().length() > 0) {
			tvValueProvince.setText(user.getProvinceName());
			btnProvince.setEnabled(true);

		}
		edCPostal.setText(user.getPostalCode());
		btnPiloto.setSelected(user.getPilot());
		// The co-pilot button always takes the opposite of pilot, so exactly one of the two is
		// selected.
		btnCoPiloto.setSelected(! user.getPilot());
		// Restores each visibility button from the privacy bit that savePrivacity writes for it.
		btnShowName.setSelected(user.checkUserPrivacy(256));
		btnShowSex.setSelected(user.checkUserPrivacy(512));
		btnShowBirthday.setSelected(user.checkUserPrivacy(1024));
		btnShowCiudad.setSelected(user.checkUserPrivacy(8));
		btnShowProvincia.setSelected(user.checkUserPrivacy(16));
		btnShowPais.setSelected(user.checkUserPrivacy(32));
		btnShowCPostal.setSelected(user.checkUserPrivacy(64));
		btnShowPiloto.setSelected(user.checkUserPrivacy(128));
	}

	private void updateGender() {
		// Any value other than 1 or 2, including 0, shows a blank button.
		switch (gender) {
		case 1:
			btnSex.setText(R.string.man);
			break;
		case 2:
			btnSex.setText(R.string.woman);
			break;
		default:
			btnSex.setText("");
		}
	}

	private void updateBirthday() {
		if (birthday == null)
			btnBirthday.setText("");
		else
			btnBirthday.setText(Globals.formatDate(getActivity(), birthday));
	}

	/**
	 * Resets the country to the "all" label with an empty ID and clears the province with it,
	 * since a province belongs to a country.
	 */
	private void doClearPais() {
		tvValuePais.setText(getString(R.string.all));
		tvValuePais2.setText(getString(R.string.all));
		countryID = "";
		btnProvince.setEnabled(false);
		doClearProvince();
	}

	private void doClearProvince() {
		tvValueProvince.setText(getString(R.string.all));
		provinceID = "";
		btnProvince.setHint(R.string.addProvince);
		// Silver hint marks the province as empty; doPais and syncDone switch it to black once a
		// country is chosen.
		btnProvince.setHintTextColor(getResources().getColor(R.color.silver));
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Results arriving after the fragment is detached are dropped, since they would touch
		// views and resources.
		if (isAdded()){
			if (success) {
				if (handler == handlerUpdateUser) {
					Globals.setUserName(getActivity(), handlerUpdateUser.getUser().getUserName());
					// Copies the saved values back so a later save and savePrivacity start from
					// the stored state, then the fragment closes itself.
					user.setUserName(handlerUpdateUser.getUser().getUserName());
					user.setBio(handlerUpdateUser.getUser().getBio());
					user.setMail(handlerUpdateUser.getUser().getMail());
					user.setPassword(handlerUpdateUser.getUser().getPassword());
					user.setPhone(handlerUpdateUser.getUser().getPhone());
					user.setCountryID(handlerUpdateUser.getUser().getCountryID());
					user.setPictureURL(handlerUpdateUser.getUser().getPictureURL());
					user.setGender(handlerUpdateUser.getUser().getGender());
					user.setBirthday(handlerUpdateUser.getUser().getBirthday());
					user.setFullName(handlerUpdateUser.getUser().getFullName());
					user.setCityName(handlerUpdateUser.getUser().getCityName());
					user.setProvinceID(handlerUpdateUser.getUser().getProvinceID());
					user.setPostalCode(handlerUpdateUser.getUser().getPostalCode());
					user.setPilot(handlerUpdateUser.getUser().getPilot());
					user.setPrivacity(handlerUpdateUser.getUser().getPrivacity());
					if (getFragmentManager() != null)
						getFragmentManager().popBackStack();
				}

				else if (handler == handlerCountries) {
					ArrayList<String> tempList = new ArrayList<>();
					// "all" is placed at index 0, ahead of every country name.
					tempList.add(getString(R.string.all));
					for(int i=0; i<handlerCountries.getCountries().size(); i++)
						tempList.add(handlerCountries.getCountries().get(i).getName());
					countriesArray = tempList;
				}

				else if (handler == handlerProvinces) {
					ArrayList<String> tempList = new ArrayList<>();
					tempList.add(getString(R.string.all));
					for(int i=0; i<handlerProvinces.getProvinces().size(); i++)
						tempList.add(handlerProvinces.getProvinces().get(i).getName());
					provincesArray = tempList;
					btnProvince.setHintTextColor(getResources().getColor(R.color.black));
					// Enabling here is what lets doProvincia open its list once provinces are
					// known.
					btnProvince.setEnabled(true);
				}
				else if (handler == handlerGetUserInfo)
					ShowData();
			}
			else if (! handler.getCancelled()) {
				if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
					Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
				else
					Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
			}
			// Only the load and the save show the spinner, so only they dismiss it; the list
			// downloads leave it alone.
			if (progessDialog != null && (handler == handlerUpdateUser || handler == handlerGetUserInfo)) {
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
	}
}
