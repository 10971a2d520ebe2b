/*
 * Shows one group's profile: name, description, contact fields, category icon, a photo strip and a
 * header pager, with edit and photo actions for the group's owner. On each resume loadData starts
 * a group-info sync. syncDone then tells the running jobs apart by comparing the handler it
 * receives with the stored handler fields: group info goes to loadExtraData, which fills the
 * screen; a finished upload starts a reload; any other handler counts as a photo deletion. New
 * photos come from the context menu, through the camera or library result in onActivityResult,
 * then sendPhoto. setGroup must run before the view is created, because onViewCreated reads the
 * owner flag.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectUsersSaveListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.obj.WRImage;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddFile;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetGroupInfo;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GroupInfoFragment extends BaseFragment implements
		SyncHandlerDelegate, OnSelectUsersSaveListener,
	    ViewPager.OnPageChangeListener {

    private final String TAG = "GroupInfoFragment";
    
	private TextView tvTitle = null;
	private ImageButton btnMenu = null;
	
	private ImageView ivFoto = null;
	private ImageView ivFotoBackground = null;
	private TextView tvName = null;
	private TextView tvDescripcion = null;

	private TextView tvWeb = null;
	private TextView tvMail = null;
	private TextView tvAddress = null;
	private TextView tvPhone = null;

	private Button btnCompleteInfoWeb = null;
	private Button btnCompleteInfoMail = null;
	private Button btnCompleteInfoAddress = null;
	private Button btnCompleteInfoPhone = null;

	private LinearLayout lPhotos = null;
	private Button btnAddImg = null;
	
	private ProgressDialog progressDialog;
	private SyncHandlerGetGroupInfo handlerGetGroupInfo;

	private ViewPager mPager = null;
	
	/**
	 * Must be set through setGroup before onViewCreated; most methods here read it without a null
	 * check.
	 */
	private Group group = null;
	/**
	 * Stops a second group-info fetch while one is running; loadData sets it, and loadExtraData
	 * and syncDone clear it.
	 */
	private boolean loading = false;
	/**
	 * Holds the camera's output file or the resolved library path until sendPhoto uploads it.
	 */
	private File pictureFile = null;
	/**
	 * Kept so syncDone can tell an upload result apart from the other sync jobs; it is cleared
	 * once that result is handled.
	 */
	private SyncHandlerAddFile handlerAddFile = null;
	
	private ImageView ivType;
	/**
	 * The outer frame of the photo whose delete button was last pressed; it is hidden when a
	 * deletion sync succeeds.
	 */
	private RelativeLayout deletingImageLayout = null;
	ArrayList<WRImage> reverseList = null;

	public Group getGroup() {
		return (group);
	}
	
	public void setGroup(Group group) {
		this.group = group;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_group_info, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		ivFoto = (ImageView) view.findViewById(R.id.ivFoto);
		ivFotoBackground = (ImageView) view.findViewById(R.id.ivFotoBackground);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvDescripcion = (TextView) view.findViewById(R.id.tvDescripcion);

		btnCompleteInfoWeb = (Button) view
				.findViewById(R.id.btnCompleteWebInfo);
		btnCompleteInfoMail = (Button) view
				.findViewById(R.id.btnCompleteMailInfo);
		btnCompleteInfoPhone = (Button) view
				.findViewById(R.id.btnCompletePhoneInfo);
		btnCompleteInfoAddress = (Button) view
				.findViewById(R.id.btnCompleteAddressInfo);
		
		ImageButton btnViewMap = (ImageButton) view.findViewById(R.id.btnViewMap);
		tvWeb = (TextView) view.findViewById(R.id.webTv);
		tvMail = (TextView) view.findViewById(R.id.mailTv);
		tvAddress = (TextView) view.findViewById(R.id.addressTv);
		tvPhone = (TextView) view.findViewById(R.id.phoneTv);
		lPhotos = (LinearLayout) view.findViewById(R.id.lPhotos);
		mPager = (ViewPager) view.findViewById(R.id.viewpager);

		// Built in code rather than taken from the layout, so loadDataBasic can put it at the
		// front of the photo strip, and only for owners.
		btnAddImg = new Button(getActivity());
		btnAddImg.setBackgroundResource(R.drawable.button_plus_foto);
		registerForContextMenu(btnAddImg);

		ivType = (ImageView) view.findViewById(R.id.ivType);
		
		btnMenu = (ImageButton) view.findViewById(R.id.btnMenu);
		
		btnAddImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().openContextMenu(btnAddImg);
			}
		});
		
		btnViewMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doMap();
			}
		});
		
		// Owners get the edit menu and the "complete info" buttons; for everyone else these
		// controls are removed.
		if (group.getIsOwner()) {
			registerForContextMenu(btnMenu);
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().openContextMenu(btnMenu);
				}
			});
		} else {
			btnMenu.setVisibility(View.GONE);
		}

		if (!group.getIsOwner()) {
			btnCompleteInfoWeb.setVisibility(View.GONE);
			btnCompleteInfoMail.setVisibility(View.GONE);
			btnCompleteInfoPhone.setVisibility(View.GONE);
			btnCompleteInfoAddress.setVisibility(View.GONE);
		} else {
			// All four buttons share one listener, because each opens the same group edit screen.
			View.OnClickListener completeInfoListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doEdit();
				}
			};
			btnCompleteInfoWeb.setOnClickListener(completeInfoListener);
			btnCompleteInfoMail.setOnClickListener(completeInfoListener);
			btnCompleteInfoPhone.setOnClickListener(completeInfoListener);
			btnCompleteInfoAddress.setOnClickListener(completeInfoListener);
		}
	}

	private void initialiseViewPager(Context context, List<Bitmap> profilephotos) {
	    // A new adapter is built on every load, so the pages always show the current group's
	    // description.
	    ImagePagerAdapter mPagerAdapter =  new ImagePagerAdapter(context, profilephotos);
	    try {
		    mPager.setAdapter(mPagerAdapter);
	    } catch (Exception e) {
	    }
	    
		// El usuario no puede desplazar el pager
		mPager.setOnTouchListener(new View.OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent event){
		        return(true);
		    }
		});  
		
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// The data is fetched again on every resume, which picks up edits made on the create or
		// edit screen.
		if (group != null) {
			loadData();
		}
	}

	@Override
	public void onSelectUsersSave(ArrayList<User> users) {
	}

	private void loadDataBasic() {
		tvTitle.setText(group.getGroupName());
		tvName.setText(group.getGroupName());
		tvDescripcion.setText(group.getDescription());
		// Each contact field follows the same rule: a non-empty value is shown trimmed in normal
		// black, and its complete-info button is hidden; an empty or null value shows a gray
		// italic placeholder, and the button appears only for owners.
		if (group.getWeb() != null && group.getWeb().length() > 0) {
			tvWeb.setText(group.getWeb().trim());
			btnCompleteInfoWeb.setVisibility(View.GONE);
			tvWeb.setTextAppearance(this.getActivity(), R.style.TextStyleNormalBlack);
		} else {
			if (this.group.getIsOwner())
				btnCompleteInfoWeb.setVisibility(View.VISIBLE);
			tvWeb.setText(this.getActivity().getResources().getString(R.string.publicGroupInfoWebsiteTitle));
			tvWeb.setTextAppearance(this.getActivity(), R.style.TextStyleItalicGray);
		}
		
		if (group.getEmail() != null && group.getEmail().length() > 0) {
			tvMail.setText(group.getEmail().trim());
			btnCompleteInfoMail.setVisibility(View.GONE);
			tvMail.setTextAppearance(this.getActivity(), R.style.TextStyleNormalBlack);
		} else {
			if (this.group.getIsOwner())
				btnCompleteInfoMail.setVisibility(View.VISIBLE);
			tvMail.setText(this.getActivity().getResources().getString(R.string.email));
			tvMail.setTextAppearance(this.getActivity(), R.style.TextStyleItalicGray);
		}

		if (group.getAddress() != null && group.getAddress().length() > 0) {
			tvAddress.setText(group.getAddress().trim());
			btnCompleteInfoAddress.setVisibility(View.GONE);
			tvAddress.setTextAppearance(this.getActivity(), R.style.TextStyleNormalBlack);
		} else {
			if (this.group.getIsOwner())
				btnCompleteInfoAddress.setVisibility(View.VISIBLE);
			tvAddress.setText(this.getActivity().getResources().getString(R.string.address));
			tvAddress.setTextAppearance(this.getActivity(), R.style.TextStyleItalicGray);
		}

		if (group.getPhone() != null && group.getPhone().length() > 0) {
			// Only the phone gets a prefix, so a stored "555 1234" is shown as "Tel. 555 1234".
			tvPhone.setText("Tel. " + group.getPhone().trim());
			btnCompleteInfoPhone.setVisibility(View.GONE);
			tvPhone.setTextAppearance(this.getActivity(), R.style.TextStyleNormalBlack);
		} else {
			if (this.group.getIsOwner())
				btnCompleteInfoPhone.setVisibility(View.VISIBLE);
			tvPhone.setText(this.getActivity().getResources()
					.getString(R.string.phone));
			tvPhone.setTextAppearance(this.getActivity(), R.style.TextStyleItalicGray);
		}

		// Clearing first stops photos from piling up, since this runs after every sync.
		lPhotos.removeAllViews();
		if (this.group.getIsOwner())
			lPhotos.addView(this.btnAddImg);

		// The loop runs from the last index down to zero and appends as it goes, so for photos [A,
		// B, C] the strip reads [+] C B A.
		for (int i = group.getPhotosGroupCount() - 1; i >= 0; i--) {
			addPhoto(group.getPhotosGroup().get(i));
		}
		
		// Public and private groups use different category ID tables to pick their icon.
		if (group.getIsPublic()) {
			ivType.setImageResource(Globals.getGroupPublicCategoryImageResId(group.getPublicCategoryID())); 
		} else {
			ivType.setImageResource(Globals.getCategoryImageResId(group.getCategoryID())); 
		}		
	}
	
	private void loadExtraData() {

		loadDataBasic();
		
		// The flag is also cleared here, so a refresh can start again as soon as the data is
		// drawn.
		this.loading = false;

		List<Bitmap> mImgTutorial = new Vector<Bitmap>();
		ivFotoBackground.setImageResource(R.drawable.portada_default);
		// The default cover is added twice, at this line and again further down, so the pager has
		// two pages: page 0 shows the image and page 1 shows the description text.
		Bitmap mImg = ((BitmapDrawable) ivFotoBackground.getDrawable()).getBitmap();			
		mImgTutorial.add(mImg);

		if (group
				.getPictureURL() != null && group.getPictureURL().length() > 0) {
			Picasso.with(getActivity()).load(group.getPictureURL()).into(ivFoto);

			ivFoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read again at click time rather than taken from when the listener
					// was attached.
					if (group.getPictureURL().length() > 0)
						Globals.showImage((BaseActivity) getActivity(), group.getPictureURL());
				}
			});

		} else {
			ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
		}
		
		mImgTutorial.add(mImg);

		initialiseViewPager(getActivity(),mImgTutorial);
		
	}

	private void loadData() {
		// A repeat call while a fetch is running does nothing, so the spinner and handler are not
		// replaced.
		if (!loading) {
			loading = true;
			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
			// Buscar nuevos datos del grupo.
			handlerGetGroupInfo = new SyncHandlerGetGroupInfo(getActivity(), this);
			// The handler reference is kept because syncDone checks it to route the result to
			// loadExtraData.
			handlerGetGroupInfo.setGroup(group);
			handlerGetGroupInfo.start();
		}
	}

	@Override
	public void onShowOptionsMenu() {
		// The context menu only has items when btnMenu was registered, which onViewCreated does
		// for owners only.
		this.getActivity().openContextMenu(btnMenu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == btnMenu) {
			// Item ID 10 opens the edit screen. IDs 0 and 1 below also serve as the request codes
			// that onActivityResult checks.
			menu.add(Menu.NONE, 10, 0, R.string.groupProfileEditGroupOptionButtonTitle);
		} else {
			if (v == btnAddImg) {
				menu.add(Menu.NONE, 0, 0, R.string.takePhoto);
				menu.add(Menu.NONE, 1, 1, R.string.choosePhotoFromLibrary);
			} 
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Agregar la vista de una foto del grupo a la lista de fotos
	 */
	private void addPhoto(WRImage image) {

		float density = AndroidUtils.getDisplayDensity(getActivity());
		// The thumbnail edge is 85 dp turned into pixels; for example, a density of 2.0 gives 97*2
		// - 12*2 = 170 px.
		int pictureSize = (int) (97 * density - 12 * density);
		
		RelativeLayout imageViewBgLayout = new RelativeLayout(getActivity());
		imageViewBgLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		imageViewBgLayout.setBackgroundResource(R.drawable.ico_foto);
		// This padding leaves room for the photo frame background drawn around the thumbnail.
		imageViewBgLayout.setPadding((int) (6 * density),
				(int) (5 * density), (int) (6 * density),
				(int) (6 * density));
		
		RelativeLayout imageLayout = new RelativeLayout(getActivity());
		ImageView iv = new ImageView(getActivity());
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setLayoutParams(new ViewGroup.LayoutParams(pictureSize,
				pictureSize));
		// The tag holds the full image URL, which the click listener reads to open the viewer.
		iv.setTag(image.getURL());
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null)
					Globals.showImage((BaseActivity) getActivity(), (String) v.getTag());
			}
		});
			
		// Failed loads show the error drawable instead of an empty thumbnail.
		Picasso.with(getActivity()).load(image.getURL()).error(R.drawable.error_image).into(iv);
		imageLayout.addView(iv);
		
		// The delete button holds the WRImage itself as its tag, and deletePhoto reads it back
		// from there.
		if (this.userCanDeletePhoto(image)) {
			Button delButton = new Button(getActivity());
			delButton.setTag(image);
			this.addDeleteButton(delButton, imageLayout);
		}

		imageViewBgLayout.addView(imageLayout);
		lPhotos.addView(imageViewBgLayout);
	}
	
	private void addDeleteButton(final Button button, RelativeLayout layout) {
		button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				deletePhoto(v.getTag());
				// The button's parent is imageLayout and its grandparent is the framed layout
				// added to lPhotos, which is the view hidden once the deletion succeeds. The
				// confirmation dialog does not block, so this line runs before the user answers.
				deletingImageLayout = (RelativeLayout) ((RelativeLayout) button.getParent()).getParent();
		    }
		});

		button.setBackgroundResource(R.drawable.delete_image_button_image);
		// 40 x 40 is in raw pixels, not density-scaled, unlike the thumbnail size.
		RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(40, 40);
		buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(buttonLayout);
		layout.addView(button, buttonLayout);
	}

	// Pide confirmación y elimina del grupo la foto indicada.
	private void deletePhoto(final Object tag) {
		Globals.showDialogWithTwoButtons(getActivity(), R.string.warning,
				R.string.groupProfileDeletePhotoAlertMsg, R.string.yes, R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tag is the WRImage set in addPhoto.
						WRImage image = (WRImage) tag;
						if (image != null) {
							progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.deleting);
							// This fragment is passed as the delegate; syncDone treats any handler
							// that is neither the group-info nor the upload handler as this
							// deletion.
							image.deleteImageFromGroup(getActivity(), GroupInfoFragment.this, group.getGroupID());
						}
					}
				},null);
	}

	private boolean userCanDeletePhoto(WRImage photo) {
		String userID = UserManagerWeRide.getInstance(getActivity()).getUser_2().getID();
		// Owners may delete any photo; other users only photos whose uploader ID matches their own
		// user ID.
		return (group.getIsOwner()) ? true : userID.equals(photo.getUploaderUserID());
	}

     //this method opens the group map fragment
     private void doMap()
     {
    	 // The map screen gets the same Group object, not a fresh copy from a new fetch.
    	 GroupInfoMapsFragment fr = new GroupInfoMapsFragment();
 		fr.setGroup(this.group);
 		
 		WRUtils.FragmentTransition((BaseActivity)this.getActivity(), R.id.container, fr, "fragment-group-info-map", true);
		// The screen view is recorded after the fragment transition is requested.
		WRAnalytics.trackScreenView("/grupo_info_map");
     }
	
	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Any page after the first hides the description and avatar, so the description is not
		// shown twice.
		if (position > 0) {
			tvDescripcion.setVisibility(View.GONE);
			ivFoto.setVisibility(View.GONE);
		} else {
			tvDescripcion.setVisibility(View.VISIBLE);
			ivFoto.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An inner, non-static class, because its pages read the enclosing fragment's group
	 * description.
	 */
	public class ImagePagerAdapter extends PagerAdapter {
		 
	    private final Context context;
	    private final List<Bitmap> mProfilePhotos;
	    
	    ImagePagerAdapter (Context context, List<Bitmap> profilephotos) {
	        this.context = context;
	        this.mProfilePhotos = profilephotos;
	    }
	    
	    @Override
	    public int getCount() {
	        return mProfilePhotos.size();
	    }
	 
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // Each page's view serves as its own key object, as instantiateItem returns it.
	        return view == object ;
	    }
	 
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	View view = null;
	        ImageView imageView = null;
	        TextView text = null;
	        
	        // Positions above 1 show the description from character 80 to the end.
	        if (position > 1) {
	        	text = new TextView(context);
	        	view = text;
	        	text.setPadding(10, 10, 10, 10);
	        	text.setTextColor(Color.BLACK);
	        	text.setText(group.getDescription().substring(80,group.getDescription().length()));
	            container.addView(text,0);
	        } else {
	        	if (position > 0) {
	        		text = new TextView(context);
	        		view = text;
	        		text.setPadding(80, 80, 10, 10);
	        		text.setTextColor(Color.BLACK);
	        		// Page 1 shows at most the first 350 characters; a 500-character description
	        		// shows characters 0 to 349.
	        		if (group.getDescription().length()>350) {
	        			text.setText(group.getDescription().substring(0,350));
	        		} else {
	        			text.setText(group.getDescription());
	        		}
		            container.addView(text,0);
	        	} else {
	        		imageView = new ImageView(context);
	        		view = imageView;
	        		imageView.setPadding(0, 0, 0, 0);
	        		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        		// Only page 0 takes its content from the bitmap list; the other pages only use
	        		// the list for the page count.
	        		imageView.setImageBitmap(mProfilePhotos.get(position));
	            	container.addView(imageView,0);
	        	}
	        }
	        return view;
	    }
	 
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) 
	    {
	        container.removeView((View) object);
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			try {
				// Returns null when there is nowhere to write the file, which here is reported as
				// missing external storage.
				pictureFile = AndroidUtils.createImageFile("WeRide");
				if (pictureFile == null) {
					Globals.showDialog(getActivity(), R.string.error,
							R.string.needExternalStorageErrorMsg);
					return true;
				}
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes straight into pictureFile, so onActivityResult gets no image
				// data back for request code 0.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(pictureFile));
				// The limit is 0x80000 bytes, which is 524288 bytes (512 KiB).
				cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 0x80000L);
				// Request code 0 matches the camera case in onActivityResult.
				startActivityForResult(cameraIntent, 0);
			} catch (IOException e) {
				Globals.handleException(this.getActivity(), TAG, e);
			}
			return true;
		case 1:
			// onActivityResult treats request code 1 as the result of this library pick.
			Globals.pictureChoose(this, getActivity());
			return true;
		case 10:
			GroupCreateFragment fr = new GroupCreateFragment();
			fr.setGroup(this.group);
			WRUtils.FragmentTransition((BaseActivity)this.getActivity(), R.id.container, fr, "fragment-group-create", true);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks end here without an upload.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
			try { 
				System.out.println(pictureFile.toString() + " captured");
			} catch (Exception e) {
				Globals.handleException(this.getActivity(), TAG, e);
			}
			break;
			case 1:
			try {
				// The returned content URI is turned into a file path, so sendPhoto can work with
				// a File like the camera case does.
				pictureFile = new File(AndroidUtils.getImageRealPathFromURI(this.getActivity(), data.getData()));
			} catch (Exception e) {
				Globals.handleException(this.getActivity(), TAG, e);
				return;
			}
			break;
			}
			
			// Both request codes go on to sendPhoto. A library pick whose file cannot be resolved
			// returns above without sending.
			if (requestCode == 0 || requestCode == 1)
				sendPhoto();
		}
	}

	private Boolean sendPhoto() {
		
	    // Null from getPictureToSend means nothing can be uploaded, and the method returns false
	    // without starting a sync.
	    String pictureFileNameRedux = Globals.getPictureToSend(this.getActivity(), pictureFile);
		if (pictureFileNameRedux != null) {

			System.out.println(pictureFile.toString() + " captured");
	
			handlerAddFile = new SyncHandlerAddFile(getActivity(), this);
			// The upload is tied to this group's ID. When it finishes, syncDone calls loadData, so
			// the new photo shows up.
			handlerAddFile.setRefID(group.getGroupID());
			handlerAddFile.setType("32");
			handlerAddFile.setFile(pictureFileNameRedux);
			handlerAddFile.start();
		
			return true;
		}
		return false;
	}
	
	private void doEdit() {
		GroupCreateFragment fr = new GroupCreateFragment();
		fr.setGroup(this.group);
		WRUtils.FragmentTransition((BaseActivity)this.getActivity(), R.id.container, fr, "fragment-group-create", true);
	}
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// The flag and the spinner are cleared before the isAdded check, so they are reset even
		// when the fragment is no longer attached.
		loading = false;
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (isAdded()) {
			if (success) {
				// Handlers are matched by identity, so the comparison only works while the stored
				// fields still point at the running jobs.
				if (handler == handlerGetGroupInfo) {
					loadExtraData();
				} else if (handler == handlerAddFile) {
					loadData();
				} else {
					// deleted photo
					if (deletingImageLayout != null) {
						deletingImageLayout.setVisibility(View.GONE);
						deletingImageLayout = null;
					}
				}
			} else if (!handler.getCancelled()) {
				if (handler.getErrorMessage() != null
						&& handler.getErrorMessage().length() > 0) {
					Globals.showDialog(getActivity(),
							R.string.error,
							handler.getErrorMessage());
				} else {
					Globals.showDialog(getActivity(),
							R.string.error,
							R.string.connectionErrorMsg);
				}
			}
			// This clearing only happens while the fragment is attached.
			if (handler == handlerAddFile) {
				handlerAddFile = null;
			}
		}
	}	
}
