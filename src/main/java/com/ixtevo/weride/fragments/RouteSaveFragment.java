/*
 * Form for sending a recorded route as a new route, or for updating an existing one when editing
 * is set. The cover picture and extra photos come from the camera or the gallery through two
 * context menus, and the chosen item ID is reused as the request code that onActivityResult
 * switches on. doSave fills an add or update handler from the form. syncDone matches each finished
 * handler by reference, updates route and the photo strip, and closes the shared progressDialog.
 * route and editing must be set before the view is created, because onViewCreated reads route when
 * editing and doSave reads it on both paths.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.WRImage;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddFile;
import com.ixtevo.weride.sync.SyncHandlerAddRoute;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerUpdateRoute;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RouteSaveFragment extends BaseFragment implements SyncHandlerDelegate {

	private final String TAG = "RouteSaveFragment";
	private ImageView ivFoto = null;
	private EditText edName = null, edDescripcion = null;
	private Button btnCarretera = null, btnTrail = null, btnOffroad = null, btnAddImg = null;

	private LinearLayout lPhotos = null;
	
	private Route route = null;
	/**
	 * Category code sent with the route: 1 selects btnCarretera, 3 btnTrail and 2 btnOffroad. It
	 * starts at 1 to match btnCarretera being selected in onViewCreated.
	 */
	private int categoryID = 1;
	/**
	 * Cover image to send. While null, getPicture returns "" and no cover is sent.
	 */
	private File pictureFile = null;
	/**
	 * Camera target for the cover. It is copied into pictureFile only when the capture returns
	 * RESULT_OK, so a cancelled capture keeps the previous cover.
	 */
	private File coverCaptureFile = null;
	/**
	 * Latest extra photo, from the camera (request code 2) or the gallery (request code 3).
	 */
	private File photoFile = null;
	/**
	 * Chooses update rather than add in doSave, immediate upload of extra photos, and the edit
	 * layout in onViewCreated.
	 */
	private boolean editing = false;

	//sync
	private SyncHandlerAddRoute handlerAddRoute = null;
	/**
	 * The handlers are kept in fields so syncDone can tell which operation finished by comparing
	 * references.
	 */
	private SyncHandlerUpdateRoute handlerUpdateRoute = null;
	private SyncHandlerAddFile handlerAddFile = null;
	/**
	 * One dialog reference for whichever operation is running. syncDone and onStop dismiss it and
	 * reset it to null.
	 */
	private ProgressDialog progressDialog = null;
	private OnValueSelectedListener listener = null;
	/**
	 * Non-null only while a photo deletion is in flight. syncDone reads it to recognise the
	 * completion of that deletion.
	 */
	private WRImage deletingImage = null;

	/**
	 * Encoded extra photos chosen before the route exists, in selection order. They are sent with
	 * the new route through setPictures.
	 */
	private ArrayList<String> pictures = new ArrayList<String>();

	public RouteSaveFragment() {
	}
	
	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	public OnValueSelectedListener getListener() {
		return listener;
	}

	public void setListener(OnValueSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Route-save");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WRLog.d("TESTS_GALLERY", "RouteSaveFragment.onCreateView");
		return inflater.inflate(R.layout.fragment_route_save, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		WRLog.d("TESTS_GALLERY", "RouteSaveFragment.onViewCreated");
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		ivFoto = (ImageView) view.findViewById(R.id.ivFoto);
		edName = (EditText) view.findViewById(R.id.edName);
		edDescripcion = (EditText) view.findViewById(R.id.edDescripcion);
		TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);
		TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
		TextView tvCreador = (TextView) view.findViewById(R.id.tvCreador);
		btnCarretera = (Button) view.findViewById(R.id.btnCarretera);
		btnTrail = (Button) view.findViewById(R.id.btnTrail);
		btnOffroad = (Button) view.findViewById(R.id.btnOffroad);
		Button btnSave = (Button) view.findViewById(R.id.btnSave);;
		Button btnSavePublish = (Button) view.findViewById(R.id.btnSavePublish);
		lPhotos = (LinearLayout)view.findViewById(R.id.lPhotos);
		TextView tvInfoGuardarRuta = (TextView)view.findViewById(R.id.tvInfoGuardarRuta);
		
		// Built in code, not taken from the layout, so each rebuild of lPhotos can put this same
		// button back as the first child.
		btnAddImg = new Button(getActivity());

		LinearLayout LShareText = (LinearLayout)view.findViewById(R.id.LShareText);
		LinearLayout LShareContainer = (LinearLayout)view.findViewById(R.id.LShareContainer);
		// Registration lets openContextMenu in the click listeners show the items built in
		// onCreateContextMenu.
		registerForContextMenu(ivFoto);
		btnAddImg.setBackgroundResource(R.drawable.button_plus_foto);
		
		registerForContextMenu(btnAddImg);

		// When route is null, distance and time keep their layout text.
		if (route != null) {
			tvDistance.setText(Globals.formatDistance(getActivity(), route.getTotalMeters()));
			tvTime.setText(Globals.formatTime(route.getTotalTime()));
		}
		tvCreador.setText(Globals.getUserName());
		btnCarretera.setSelected(true);
		
		ivFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openContextMenu(ivFoto);
			}
		});
		
		btnCarretera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCategoryID(1);
			}
		});
		btnTrail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCategoryID(3);
			}
		});
		btnOffroad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCategoryID(2);
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSave(false);
			}
		});
		btnSavePublish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSave(true);
			}
		});
		btnAddImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().openContextMenu(btnAddImg);
			}
		});
		LShareText.setVisibility(View.GONE);
		LShareContainer.setVisibility(View.GONE);
		// An already public route hides the publish button, since doSave keeps such a route public
		// on every update.
		if (editing) {
			if (route.getIsPublic()) {
				btnSavePublish.setVisibility(View.GONE);
			}
			tvInfoGuardarRuta.setVisibility(View.GONE);
			tvTitle.setText(R.string.routeDetailEditRouteOptionButtonTitle);
			loadData();
		} else {
			// A new route starts with an empty strip holding only the add button. Local thumbnails
			// are appended after it.
			lPhotos.removeAllViews();
			lPhotos.addView(btnAddImg);
		}
	}

	@Override
	public void onStop() {
		// Only the add-route handler is cancelled here. syncDone shows no error for a cancelled
		// handler.
		if (progressDialog != null) {
			if (handlerAddRoute != null) {
				handlerAddRoute.cancel();
			}
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onStop();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The view decides the ID pair: 0/1 target the cover, 2/3 add a photo.
		if (v == ivFoto) {
			menu.add(0, 0, 0, R.string.capturePicture);
			menu.add(0, 1, 1, R.string.selectPicture);
		} else if (v == btnAddImg) {
			menu.add(0, 2, 0, R.string.capturePicture);
			menu.add(0, 3, 1, R.string.selectPicture);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item IDs 0/1 come from the cover image menu and 2/3 from the add-photo menu. Each case
		// reuses the item ID as the request code so onActivityResult can tell the two targets
		// apart.
		switch(item.getItemId()) {
			case 0:
				try {
					coverCaptureFile = AndroidUtils.createImageFile("WeRide") ;
					if (coverCaptureFile == null) {
						Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
						break;
					}
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to coverCaptureFile. The result handler
					// therefore reads that file rather than the returned intent.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(coverCaptureFile));
					// Size limit of 512 * 1024 = 524288 bytes.
					cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512L * 1024);
					startActivityForResult(cameraIntent, 0);
				}
				catch (IOException e) {
					Globals.handleException(getActivity(), TAG, e);
				}
																																			
				break;
			case 1:
				// The picker is started inside Globals.pictureChoose, and onActivityResult handles
				// its result under request code 1.
				Globals.pictureChoose(this, getActivity());
				break;
			case 2:
				try {
					photoFile = AndroidUtils.createImageFile("WeRide") ;
					if (photoFile == null) {
						Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
						break;
					}
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 512L * 1024);
					startActivityForResult(cameraIntent, 2);
				}
				catch (IOException e) {
					Globals.handleException(getActivity(), TAG, e);
				}
				break;
			case 3:
				Globals.pictureChoose(this, getActivity(), 3);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("RouteSaveFragment: onActivityResult");
		// Results other than RESULT_OK are ignored, so a cancelled camera or picker leaves every
		// field as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
			case 1:
				try {
					if (requestCode == 0) {
						pictureFile = coverCaptureFile;
						System.out.println(pictureFile.toString() + " captured");
						AndroidUtils.setImageViewPicture(ivFoto, pictureFile);
					}
					else if (requestCode == 1) {
						// The gallery returns a content URI, which is resolved to a file path
						// before the file is shown as the cover.
						pictureFile = new File(AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
						AndroidUtils.setImageViewPicture(ivFoto, pictureFile);
					}
				}
				catch (Exception e) {
					Globals.handleException(getActivity(), TAG, e);
				}
				break;
			case 2:
			case 3:
				try {
					if (requestCode == 2) {
						System.out.println(photoFile.toString() + " captured");
						// While editing, no local thumbnail is added. The strip is rebuilt by
						// loadPhotos once the upload completes.
						if(!editing){
							addPhotoCreate(photoFile);
						}
					}
					else if (requestCode == 3) {
						System.out.println("RouteSaveFragment: REQUEST_CODE_SEL_PICT");
						photoFile = new File(AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
						if(!editing){
							addPhotoCreate(photoFile);
						}
					}
				}
				catch (Exception e) {
					Globals.handleException(getActivity(), TAG, e);
				}
				break;
			}
			
			// This second step runs for both photo sources after photoFile has been set above.
			if (requestCode == 2 || requestCode == 3) {
				try {
					// While editing, the photo is uploaded at once against the route ID with type
					// "2". The spinner stays open until syncDone handles handlerAddFile.
					if (editing) {
						progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.saving);
						handlerAddFile = new SyncHandlerAddFile(getActivity(), this);
						handlerAddFile.setRefID(route.getID());
						handlerAddFile.setType("2");
						handlerAddFile.setFile(Globals.getPictureToSend(getActivity(), photoFile));
						handlerAddFile.start();
					}else {
						// For a new route the encoded photo waits in pictures until doSave sends
						// it with the route.
						String str_bitmap = Globals.getPictureToSend(getActivity(), photoFile);
						pictures.add(str_bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Globals.showDialog(this.getActivity(), R.string.error, R.string.unknownErrorAlertMessage);
				}
			}
		}
		// The superclass is called for every result, including cancelled ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadData() {
		// The cover is loaded only when the URL is non-empty. Otherwise ivFoto keeps its layout
		// image.
		if (route.getImageURL().length() > 0) {
			Picasso.with(getActivity()).load(route.getImageURL()).placeholder(R.drawable.loading_image).error(R.drawable.error_image).into(ivFoto);
		}
		edName.setText(route.getRouteName());
		edDescripcion.setText(route.getDescription());
		// setCategoryID changes the buttons only when the value differs. A route of type 1
		// therefore leaves btnCarretera selected from onViewCreated.
		setCategoryID(route.getRouteType());
		loadPhotos();
	}

	/** Rebuilds the photo strip alone, so what was typed and picked in the form stays. */
	private void loadPhotos() {
		lPhotos.removeAllViews();
		lPhotos.addView(btnAddImg);
		for(int i = 0; i < route.getPhotosGroupCount(); i++){
			addPhoto(route.getPhotosGroup().get(i));
		}
	}

	/**
	 * Exactly one button ends up selected for codes 1, 2 and 3. For example, catID 3 selects
	 * btnTrail and clears the other two, while any other code clears all three.
	 */
	private void setCategoryID(int catID) {
		if (categoryID != catID) {
			categoryID = catID;
			
			btnCarretera.setSelected(categoryID == 1);
			btnTrail.setSelected(categoryID == 3);
			btnOffroad.setSelected(categoryID == 2);
		}
	}

	private void doSave(boolean isPublic) {
		// An empty name shows an error and sends nothing. No spinner or handler is started.
		if (edName.getText().toString().length() == 0) {
			Globals.showDialog(getActivity(), R.string.error, R.string.nameRequiredErrorMsg);
		}
		else {
			// The spinner stays up until syncDone dismisses it, or until onStop does.
			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
			if (editing) {
				// Each handler is created once and reused on later saves, which keeps the same
				// reference for syncDone to match.
				if (handlerUpdateRoute == null) {
					handlerUpdateRoute = new SyncHandlerUpdateRoute(getActivity(), this);
				}
				handlerUpdateRoute.setRouteID(route.getID());
				handlerUpdateRoute.setName(edName.getText().toString());
				handlerUpdateRoute.setDescription(edDescripcion.getText().toString());
				handlerUpdateRoute.setCategoryID(categoryID);
				// Once public, a route stays public. Plain Save on a public route still sends
				// true.
				handlerUpdateRoute.setIsPublic(isPublic || route.getIsPublic() ? true : false);
				// getPicture returns "" when no new cover was picked in this form.
				handlerUpdateRoute.setPicture(getPicture());
				handlerUpdateRoute.start();
			}
			else {
				if (handlerAddRoute == null) {
					handlerAddRoute = new SyncHandlerAddRoute(getActivity(), this);
				}
				handlerAddRoute.setName(edName.getText().toString());
				handlerAddRoute.setDescription(edDescripcion.getText().toString());
				handlerAddRoute.setCategoryID(categoryID);
				handlerAddRoute.setIsPublic(isPublic);
				// A new route takes its distance, time and points from the route object passed in,
				// not from the form.
				handlerAddRoute.setDistance(route.getTotalMeters());
				handlerAddRoute.setTime(route.getTotalTime());
				handlerAddRoute.setPoints(route.getPoints());
				handlerAddRoute.setPicture(getPicture());
				handlerAddRoute.setPictures(pictures);
				
				handlerAddRoute.start();
			}
		}
	}
	
	/**
	 * Returns the cover scaled to at most 600 by 800, encoded at quality 70, or "" when no cover
	 * is set.
	 */
	private String getPicture() {
		String ret = "";
		
		if (pictureFile != null) {
			Bitmap bitmap = AndroidUtils.loadBitmapScaled(pictureFile, 600, 800);
			// A failed load shows an error but still returns "", so the save goes on without a
			// cover.
			if (bitmap == null) {
				Globals.showDialog(getActivity(), R.string.error, R.string.couldnLoadPhotoErrorMessage);
			}
			else {
				ret = AndroidUtils.encodeBitmapToBase64(bitmap, 70);
			}
		}
		
		return ret;
	}

	/**
	 * Adds one server photo to the strip, with a click that opens the full image and a delete
	 * button when allowed.
	 */
	private void addPhoto(WRImage image) {		
		float d = AndroidUtils.getDisplayDensity(getActivity());
		// Thumbnail side is (97 - 12) dp in pixels. For example, density 2.0 gives 170 px.
		int w = (int)(97 * d - 12 * d);
		RelativeLayout imageViewBgLayout = new RelativeLayout(getActivity());
		imageViewBgLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imageViewBgLayout.setBackgroundResource(R.drawable.ico_foto);
		imageViewBgLayout.setPadding((int)(6 * d), (int)(5 * d), (int)(6 * d), (int)(6 * d));

		RelativeLayout imageLayout = new RelativeLayout(getActivity());
		
		ImageView iv = new ImageView(getActivity());
		iv.setScaleType(ScaleType.CENTER_CROP);  
		iv.setLayoutParams(new LayoutParams(w, w));
		// The tag holds the URL that the click listener passes to Globals.showImage.
		iv.setTag(image.getURL());
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (view.getTag() != null) {
					Globals.showImage((BaseActivity)getActivity(), (String) view.getTag());
				}
			}
		});
		Picasso.with(getActivity()).load(image.getURL()).error(R.drawable.error_image).into(iv);
		imageLayout.addView(iv);
		
		if (userCanDeletePhoto(image)) {
			Button delButton = new Button(getActivity());
			// The button carries its WRImage so the shared click listener knows which photo to
			// delete.
			delButton.setTag(image);
			addDeleteButton(delButton, imageLayout);
		}
		
		imageViewBgLayout.addView(imageLayout);
		lPhotos.addView(imageViewBgLayout);
	}
	
	private boolean userCanDeletePhoto(WRImage photo) {
		String userID = UserManagerWeRide.getInstance(getActivity()).getUser_2().getID();
		// The route owner may delete any photo. Anyone else may delete only photos they uploaded,
		// matched by user ID.
		return route.getIsMine() ? true : userID.equals(photo.getUploaderUserID());
	}

	private void addDeleteButton(Button button, RelativeLayout layout) {
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				deletePhoto(v.getTag());
			}
		});
		button.setBackgroundResource(R.drawable.delete_image_button_image);
		// Size is 40 by 40 raw pixels, not scaled by density like the thumbnail.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(40, 40);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(params);
		layout.addView(button, params);
	}

	/**
	 * Asks for confirmation first. Only the positive button starts the deletion, and the negative
	 * button has no listener.
	 */
	private void deletePhoto(final Object tag) {
		Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, R.string.groupProfileDeletePhotoAlertMsg, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WRImage image = (WRImage)tag;
				if (image != null) {
					progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.deleting);
					// Set before the request starts so syncDone can recognise the deletion when it
					// completes.
					deletingImage = image;
					image.deleteImageFromGroup(getActivity(), RouteSaveFragment.this, route.getID());
				}
			}
		}, null);
	}

	/**
	 * Shows a local thumbnail for a photo not yet uploaded. It has no click or delete action.
	 */
	private void addPhotoCreate(File filePhoto) {		
		float d = AndroidUtils.getDisplayDensity(getActivity());
		int w = (int)(97 * d - 12 * d);

		Bitmap bitmap = null; 
		Options bmOptions = new BitmapFactory.Options();
		// A first pass decodes only the bounds, which gives the size without loading pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePhoto.getAbsolutePath(), bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		if (photoW > 0 || photoH > 0) {
			// The sample size is the smaller whole ratio. For a 4000x3000 photo and w = 170, that
			// is min(23, 17) = 17. A photo smaller than w gives 0, which the decoder treats as no
			// subsampling.
			int scaleFactor = Math.min(photoW / w, photoH / w);
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;
			bitmap = BitmapFactory.decodeFile(filePhoto.getAbsolutePath(), bmOptions);
			bitmap = AndroidUtils.checkBitmapExif(filePhoto.getAbsolutePath(), bitmap);
			
			LinearLayout imageViewBgLayout = new LinearLayout(getActivity());
			imageViewBgLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			imageViewBgLayout.setBackgroundResource(R.drawable.ico_plus_foto);
			imageViewBgLayout.setPadding((int)(6 * d), (int)(5 * d), (int)(6 * d), (int)(6 * d));
			ImageView iv = new ImageView(getActivity());
			iv.setScaleType(ScaleType.CENTER_CROP);  
			iv.setLayoutParams(new LayoutParams(w, w));
			iv.setImageBitmap(bitmap);
			imageViewBgLayout.addView(iv);
			lPhotos.addView(imageViewBgLayout);
		}
	}
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Results that arrive after the fragment is detached are dropped, including dismissal of
		// the dialog.
		if (isAdded()) {
			if (success) {
				// Comparisons run in this order. The deletion branch comes last because its
				// handler is not held in any field.
				if (handler == handlerAddRoute) {
					Globals.showDialog(getActivity(), R.string.createRouteNavigationTitle, R.string.shareRouteRouteSentCorrectly);
					// Popping with null and POP_BACK_STACK_INCLUSIVE clears the whole back stack.
					getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				else if (handler == handlerUpdateRoute) {
					// The route is marked for reload, and its local name is updated so the
					// listener sees the new name at once.
					route.setDataDownloaded(false);
					route.setRouteName(edName.getText().toString());
					if (listener != null) {
						listener.onValueSelected(route);
					}
					Toast.makeText(getActivity(), R.string.shareRouteRouteSentCorrectly, Toast.LENGTH_SHORT).show();
					getFragmentManager().popBackStack();
				}
				else if (handler == handlerAddFile) {
					// The uploaded image is appended to the route, and loadPhotos then rebuilds the
					// whole strip, add button first.
					route.getPhotosGroup().add(((SyncHandlerAddFile)handler).getImage());
					loadPhotos();
				}
				else if (deletingImage != null) {
					// The deleted photo leaves the route, and the details screen reloads it on return.
					route.getPhotosGroup().remove(deletingImage);
					deletingImage = null;
					loadPhotos();
					if (listener != null) {
						listener.onValueSelected(route);
					}
				}
			}
			else if (!handler.getCancelled()) {
				if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
					Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
				}
				else {
					Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
			}
			// The dialog is closed after every outcome, success or failure.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
}
