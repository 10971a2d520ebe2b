/*
 * Runs a form that creates a new group or edits an existing one. Edit mode applies when setGroup
 * gave a Group before the view was built. initView looks up the views and wires their handlers. It
 * then either fills the form from the group through loadData or selects type 0, and always starts
 * a country download. Photo files, locations, members, country, social tokens, category and type
 * sit in fields until doSave copies them into the Group for an update, or into an add-group
 * request. Each background request gets this fragment as its delegate. syncDone tells which
 * request finished by comparing it with the stored handler fields. Member edits are sent as a diff
 * against membersOriginals, with the add request before the delete request.
 */
package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.WRCustomListViewWithFilter;
import com.ixtevo.weride.adapters.PoisAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectCityMapListener;
import com.ixtevo.weride.interfaces.OnSelectUsersSaveListener;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.interfaces.SocialNetworkListener;
import com.ixtevo.weride.managers.WRSocialNetworkManager;
import com.ixtevo.weride.obj.Country;
import com.ixtevo.weride.obj.FacebookData;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.GroupPoint;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddMembers;
import com.ixtevo.weride.sync.SyncHandlerAddNewGroup;
import com.ixtevo.weride.sync.SyncHandlerCountries;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteMembersGroup;
import com.ixtevo.weride.sync.SyncHandlerMemebersOfGroup;
import com.ixtevo.weride.sync.SyncHandlerUpdateGroup;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

public class GroupCreateFragment extends BaseFragment implements SyncHandlerDelegate, OnSelectUsersSaveListener, OnSelectCityMapListener, SocialNetworkListener {
    private final String TAG = "GroupCreateFragment";

    private ImageView               ivFoto                          = null;
    private EditText                edName                          = null;
    private EditText                edDescripcion                   = null;
    private Button                  btnUbicacion                    = null;
    private Button                  btnUbicacionSel                 = null;
    private TextView                tvMembers                       = null;
    private Button                  btnPublico                      = null;
    private Button                  btnPrivado                      = null;
    private Button                  btnCarretera                    = null;
    private Button                  btnTrail                        = null;
    private Button                  btnOffroad                      = null;
    private Button                  btnSave                         = null;
    private ViewGroup               lMembers                        = null;
    private ViewGroup               lAddMembers                     = null;
    private LinearLayout            llPrivacyRB                     = null;
    private LinearLayout            llPrivacyTV                     = null;
    private LinearLayout            publicGroupInfoHeaderLayout;
    private LinearLayout            publicGroupInfoLayout;
    private LinearLayout            publicGroupSyncHeaderLayout;
    private RelativeLayout          publicGroupSyncFBLayout;
    private RelativeLayout          publicGroupSyncTWLayout;
    private LinearLayout            lPrivacy                        = null;
    private LinearLayout            lOptions                        = null;
    private TextView                tvPrivacy                       = null;
    private ImageButton             ibtnCover                       = null;
    private Button                  btnOpRider                      = null;
    private Button                  btnOpPilot                      = null;
    private Button                  btnOpAdventure                  = null;
    private Button                  btnOpPrivate                    = null;
    private Button                  btnOpMotoclub                   = null;
    private Button                  btnOpTaller                     = null;
    private Button                  btnOpMarca                      = null;
    private Button                  btnOpGaso                       = null;
    private Button                  btnOpRest                       = null;
    private Button                  btnOpHotel                      = null;
    private LinearLayout            lUbica                          = null;
    private ListView                lvUbica                         = null;
    private EditText                edWeb                           = null;
    private EditText                edMail                          = null;
    private EditText                edPhone                         = null;
    private EditText                edDirection                     = null;

    /**
     * Given through setMainGroupsFr; after a group is created, syncDone selects its button 0 when
     * it is set.
     */
    private MainGroupsFragment      mainGroupsFr                    = null;

    /**
     * Starts at 1 to match the btnCarretera selection that initView sets by hand; setCategoryID
     * does nothing when asked for the value already held.
     */
    private int                     categoryID                      = 1;
    /**
     * Image chosen for the group avatar; doSave converts it with getPicture only when it is
     * non-null.
     */
    private File                    pictureFile                     = null;
    private File                    pictureFileCover                = null;
    /**
     * Camera output target; onActivityResult copies it into pictureFile or pictureFileCover only
     * after a RESULT_OK capture.
     */
    private File                    capturedPictureFile             = null;
    /**
     * Empty until a main location is picked or loaded from the group; doSave refuses to save while
     * it is empty.
     */
    private String                  city                            = "";
    private Double                  longitude                       = 0.0;
    private Double                  latitude                        = 0.0;
    /**
     * Members chosen in the picker; for a new group the shown count adds 1 to its size, and for an
     * existing group it is filled from the server the first time doMembers runs.
     */
    private ArrayList<User>         members                         = new ArrayList<User>();
    /**
     * Member list as last confirmed by the server; onSelectUsersSave diffs against it and
     * updateMembersUpdated rebuilds it after the requests succeed.
     */
    private ArrayList<User>         membersOriginals                = new ArrayList<User>();
    /**
     * Users to add and to remove, filled by onSelectUsersSave, sent by the member handlers and
     * emptied by updateMembersUpdated.
     */
    private ArrayList<User>         addMembers                      = new ArrayList<User>();
    private ArrayList<User>         delMembers                      = new ArrayList<User>();
    private Group                   group                           = null;
    /**
     * Extra locations for a new group only; an existing group keeps its extra points in
     * group.getPois() instead.
     */
    private ArrayList<GroupPoint>   pois                            = new ArrayList<GroupPoint>();
    /**
     * Each handler field holds its request while it runs; syncDone matches finished handlers by
     * identity and then nulls the field, except handlerCountries, which stays so doPais can read
     * getCountries().
     */
    private SyncHandlerAddNewGroup  handlerAddGroup                 = null;
    private SyncHandlerUpdateGroup  handlerUpdateGroup              = null;
    private SyncHandlerMemebersOfGroup handlerMembersGroup          = null;
    private SyncHandlerAddMembers   handlerAddMembers               = null;
    private SyncHandlerDeleteMembersGroup handlerDelMembers         = null;
    private SyncHandlerCountries    handlerCountries                = null;
    /**
     * One spinner shared by every request; whichever syncDone runs next dismisses it, and onStop
     * dismisses it too.
     */
    private ProgressDialog          progessDialog                   = null;
    /**
     * Set by doFoto or doFotoCover just before the context menu opens; onActivityResult reads it
     * to decide which image the result belongs to.
     */
    private Boolean                 isCover                         = false;
    private Button                  btnFb = null;
    private Button                  btnTw = null;
    private Button                  btnIg = null;
    private TextView                tvFb  = null;
    private TextView                tvTw  = null;
    private TextView                tvIg  = null;
    /**
     * Social account state for this session, copied into the group or the add request on save; an
     * empty string means not connected, which the btnFb and btnTw handlers test through length().
     */
    private String                  tw_access_token                 = "";
    private String                  tw_screen_name                  = "";
    private String                  facebookID                      = "";
    private String                  facebookToken                   = "";
    private String                  facebookName                    = "";
    private TextView                tvValuePais;
    /**
     * Country sent on save; doSave blocks saving while it is null or has an empty name.
     */
    private Country                 selectedCountry;
    private String                  countryID                       = "";
    /**
     * Country of the main location, set only by a main-location pick; for type 3 doSave replaces
     * selectedCountry with the matching entry from countriesArray.
     */
    private Country                 firstLocationCountry;
    /**
     * True when the map picker sets the main location, false when it adds an extra point;
     * onSelectCityMap branches on it.
     */
    private boolean                 isFirstLoc;
    /**
     * Member limit, 0 for none; only 0 and 50 are passed in this class.
     */
    private int                     groupMaxMembers                 = 0;
    /**
     * Group type 0 to 9 from the btnOp buttons; 3 goes with btnOpPrivate, and doSave sends a type
     * 3 new group as not public with its members.
     */
    private int                     typeID;
    /**
     * The logged-in account first, then its pages; the page dialog's item index is an index into
     * this list.
     */
    private List<FacebookData>      userFBPages;
    /**
     * Null until the country download succeeds; doPais does nothing and findCountryWithCountryCode
     * returns null until then.
     */
    private ArrayList<Country>      countriesArray;

    public void setMainGroupsFr(MainGroupsFragment mainGroupsFr) {
        this.mainGroupsFr = mainGroupsFr;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Must be called before the view is built; initView reads group once to choose between edit
     * and create mode.
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Sets the member limit and redraws the count label. For a new group, a change of limit while
     * members are chosen empties the list. For example, four members under type 3 (limit 50), then
     * a tap on btnOpRider (limit 0), clears them and the label shows "1". With a limit, a new
     * group shows members plus one, so two chosen gives "3/50". An existing group shows
     * group.getNumMembers() over the limit. Without a limit, an existing group uses the loaded
     * member count when present.
     */
    private void setGroupMaxMembers(int groupMaxMembers) {
        if (group == null) {
            if ((members.size() > 0) && (groupMaxMembers != this.groupMaxMembers)) {
                members.clear();
            }
        }
        this.groupMaxMembers = groupMaxMembers;
        if (groupMaxMembers > 0) {
            if (group != null) tvMembers.setText(group.getNumMembers() + "/" + groupMaxMembers);
            else                tvMembers.setText((members.size() + 1) + "/" + groupMaxMembers);
        } else {
            if (group != null) {
                if (members.size() > 0) tvMembers.setText(String.valueOf(members.size()));
                else                    tvMembers.setText(String.valueOf(group.getNumMembers()));
            } else tvMembers.setText(String.valueOf(members.size() + 1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view, and view lookups wait for onViewCreated.
        return inflater.inflate(R.layout.fragment_group_create, container, false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // initView reads the layout through getView() rather than the v argument.
        initView();
    }

    //*****************************************************************************
	// Overrides(Fragment)
	//*****************************************************************************
	@Override
	public void onStop() {
        // Only the add-group request is cancelled here; other running requests still call
        // syncDone, which ignores them once the fragment is no longer added.
        if (progessDialog != null) {
            if (handlerAddGroup != null) {
                handlerAddGroup.cancel();
            }
            progessDialog.dismiss();
            progessDialog = null;
        }
		
		super.onStop();
	}
	
	//*****************************************************************************
	// Overrides(View)
	//*****************************************************************************
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Both image views get the same two items, id 0 to take a photo and id 1 to pick one;
		// isCover, set before the menu opened, tells which view they apply to.
		if (v == ivFoto) {
			menu.add(0, 0, 0, R.string.capturePicture);
			menu.add(0, 1, 1, R.string.selectPicture);
		} else if (v == ibtnCover) {
            menu.add(0, 0, 0, R.string.capturePicture);
            menu.add(0, 1, 1, R.string.selectPicture);
        }

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		
	    // The item id doubles as the activity request code: 0 is handled by onActivityResult as a
	    // camera capture into capturedPictureFile, 1 as a picked image returned in the intent
	    // data.
	    switch (item.getItemId()) {
		    case 0: {
		    	try {
                    // The camera writes into a file of its own. onActivityResult makes it the
                    // current target's file, so a cancelled capture keeps both earlier files.
                    capturedPictureFile = AndroidUtils.createImageFile("WeRide");

                    // A null file is reported as external storage being needed and no camera is
                    // started.
                    if (capturedPictureFile == null) {
                        Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
                    } else {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedPictureFile));

                        // Asks the camera for at most 524288 bytes, which is 512 KiB.
                        cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 524288L);
                        startActivityForResult(cameraIntent, 0);
                    }
		    	} catch(IOException e) {
		    		Globals.handleException(getActivity(), TAG, e);
		    	}

		    	break;
		    }
		    case 1: {
		    	// The picker result comes back as request code 1, where onActivityResult resolves
		    	// the returned URI to a file path.
		    	Globals.pictureChoose(this, getActivity());
		    	break;
		    }
		    default: {
		    	result = super.onContextItemSelected(item);
		    }
	    }
	    
	    return result;
	}
	
	//*****************************************************************************
	// Overrides(Fragment)
	//*****************************************************************************
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result changes nothing, so the images chosen earlier stay in
		// place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 0: {
					try {
                        // The capture goes to the avatar or the cover depending on isCover, and
                        // the matching view is redrawn from that file.
                        if (!isCover) pictureFile = capturedPictureFile;
                        else          pictureFileCover = capturedPictureFile;
                        if (!isCover) AndroidUtils.setImageViewPicture(ivFoto, pictureFile);
                        else          AndroidUtils.setImageViewPicture(ibtnCover, pictureFileCover);
					} catch (Exception e) {
						Globals.handleException(getActivity(), TAG, e);
					}
					break;
				}
				case 1: {
					try {
						if (!isCover) {
							// The content URI is turned into a filesystem path; if resolving it
							// throws, the assignment is skipped and the previous file is kept.
							pictureFile = new File(AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
							AndroidUtils.setImageViewPicture(ivFoto, pictureFile);
						} else {
							pictureFileCover = new File(AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData()));
							AndroidUtils.setImageViewPicture(ibtnCover, pictureFileCover);
						}
					} catch (Exception e) {
						Globals.handleException(getActivity(), TAG, e);
					}
					break;
				}
			}
		}
	}

    //*****************************************************************************
    // Override BaseFragment
    //*****************************************************************************
    @Override
    public void onResume(){
        super.onResume();

        // The screen name sent to analytics depends on whether a group was given, that is, create
        // versus edit.
        if (group == null) WRAnalytics.trackScreenView("And_create_group");
        else               WRAnalytics.trackScreenView("And_Edit_group");
    }

	//*****************************************************************************
	// private Methods
	//*****************************************************************************
	private void initView() {
        // Views are looked up on the fragment's own view: screens hidden below it (group details,
        // the groups list) carry the same IDs.
        View a = getView();
        ivFoto       = (ImageView)a.findViewById(R.id.ivFoto);
        edName       = (EditText)a.findViewById(R.id.edName);
        // Wraps the layout's existing hint in an italic tag so it renders in italics; the other
        // text fields below get the same treatment.
        edName.setHint(Html.fromHtml("<i>" + edName.getHint() + "</i>"));
        edDescripcion = (EditText)a.findViewById(R.id.edDescripcion);
        edDescripcion.setHint(Html.fromHtml("<i>" + edDescripcion.getHint() + "</i>"));
        btnUbicacion = (Button)a.findViewById(R.id.btnUbicacion);
        btnUbicacionSel = (Button)a.findViewById(R.id.btnUbicacionSel);
        // The extra-location button stays disabled until a main location exists, which
        // onSelectCityMap or loadData with a non-empty city provides.
        enableAdditionalLocationButton(false);
        Button btnMembers  = (Button)a.findViewById(R.id.btnMembers);
        tvMembers = (TextView)a.findViewById(R.id.tvMembers);
        btnPublico = (Button)a.findViewById(R.id.btnPublico);
        btnPrivado = (Button)a.findViewById(R.id.btnPrivado);
        btnCarretera = (Button)a.findViewById(R.id.btnCarretera);
        btnTrail = (Button)a.findViewById(R.id.btnTrail);
        btnOffroad = (Button)a.findViewById(R.id.btnOffroad);
        btnSave      = (Button)a.findViewById(R.id.btnSave);
        lMembers  = (ViewGroup)a.findViewById(R.id.lMembers);
        lAddMembers = (ViewGroup)a.findViewById(R.id.lAddMembers);
        llPrivacyRB = (LinearLayout) a.findViewById(R.id.rbPrivacy);
        llPrivacyTV = (LinearLayout) a.findViewById(R.id.tvPrivacy);

        publicGroupInfoHeaderLayout  = (LinearLayout) a.findViewById(R.id.publicGroupInfoHeaderLayout);
        publicGroupInfoLayout  = (LinearLayout) a.findViewById(R.id.publicGroupInfoLayout);
        publicGroupSyncHeaderLayout  = (LinearLayout) a.findViewById(R.id.publicGroupSyncHeaderLayout);
        publicGroupSyncFBLayout  = (RelativeLayout) a.findViewById(R.id.publicGroupSyncFBLayout);
        publicGroupSyncTWLayout  = (RelativeLayout) a.findViewById(R.id.publicGroupSyncTWLayout);

        lPrivacy = (LinearLayout) a.findViewById(R.id.lPrivacy);
        lOptions = (LinearLayout) a.findViewById(R.id.lOptions);
        tvPrivacy = (TextView) a.findViewById(R.id.tvPrivacitat);
        Button btnPais = (Button) a.findViewById(R.id.btnPais);

        ibtnCover    = (ImageButton) a.findViewById(R.id.imgbtnEditCover);
        btnOpRider	  = (Button)a.findViewById(R.id.btnOpRider);
        btnOpPilot    = (Button)a.findViewById(R.id.btnOpPilot);
        btnOpAdventure = (Button)a.findViewById(R.id.btnOpAdventure);
        btnOpPrivate = (Button)a.findViewById(R.id.btnOpPrivate);
        btnOpMotoclub = (Button)a.findViewById(R.id.btnOpMotoclub);
        btnOpTaller = (Button)a.findViewById(R.id.btnOpTaller);
        btnOpMarca = (Button)a.findViewById(R.id.btnOpMarca);
        btnOpGaso = (Button)a.findViewById(R.id.btnOpGaso);
        btnOpRest = (Button)a.findViewById(R.id.btnOpRest);
        btnOpHotel = (Button)a.findViewById(R.id.btnOpHotel);
        lUbica = (LinearLayout)a.findViewById(R.id.lUbica);
        lvUbica = (ListView)a.findViewById(R.id.lvUbica);
        edWeb = (EditText)a.findViewById(R.id.edWeb);
        edWeb.setHint(Html.fromHtml("<i>" + edWeb.getHint() + "</i>"));
        edMail = (EditText)a.findViewById(R.id.edMail);
        edMail.setHint(Html.fromHtml("<i>" + edMail.getHint() + "</i>"));
        edPhone = (EditText)a.findViewById(R.id.edPhone);
        edPhone.setHint(Html.fromHtml("<i>" + edPhone.getHint() + "</i>"));
        edDirection = (EditText)a.findViewById(R.id.edDireccion);
        edDirection.setHint(Html.fromHtml("<i>" + edDirection.getHint() + "</i>"));
        btnFb = (Button) a.findViewById(R.id.btnFb);
        btnTw = (Button) a.findViewById(R.id.btnTw);
        btnIg = (Button) a.findViewById(R.id.btnIg);

        tvFb = (TextView) a.findViewById(R.id.tvFb);
        tvTw = (TextView) a.findViewById(R.id.tvTw);
        tvIg = (TextView) a.findViewById(R.id.tvIg);
        tvValuePais = (TextView) a.findViewById(R.id.tvValuePais);

        // Registering both views lets doFoto and doFotoCover open the menu with openContextMenu on
        // a plain tap.
        registerForContextMenu(ivFoto);
        registerForContextMenu(ibtnCover);
		
		// Create-mode defaults: private selected, btnCarretera selected for category 1, and a
		// count of 1; loadData overrides these in edit mode.
		btnPrivado.setSelected(true);
		btnCarretera.setSelected(true);
		tvMembers.setText("1");

        isFirstLoc = true;

        btnPais.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPais();
                }
            }
        );

        ivFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFoto();
            }
        });
        
        btnUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                doUbicacion(true);
            }
        });

        btnUbicacionSel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUbicacion(false);
            }
        });

        btnMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMembers();
            }
        });
        
        // These two buttons only switch the member sections; doSave decides public or private from
        // typeID, not from them.
        btnPublico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPrivado.setSelected(false);
                btnPublico.setSelected(true);
                lAddMembers.setVisibility(View.GONE);
                lMembers.setVisibility(View.GONE);                                
            }
        });        
        
        btnPrivado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPublico.setSelected(false);
                btnPrivado.setSelected(true);
                
                lAddMembers.setVisibility(View.VISIBLE);
                lMembers.setVisibility(View.VISIBLE);                
            }
        });          
        
        // Category ids are 1 for btnCarretera, 3 for btnTrail and 2 for btnOffroad; setCategoryID
        // keeps the three selections in step with that mapping.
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
                doSave();
            }
        });

        ibtnCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFotoCover();
            }
        });

        // Type buttons map to typeID 0 through 9 in this order; setGroupType redraws the selection
        // and the sections that depend on the type.
        btnOpRider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(0);
                }
            }
        );
        btnOpPilot    = (Button)a.findViewById(R.id.btnOpPilot);
        btnOpAdventure = (Button)a.findViewById(R.id.btnOpAdventure);
        btnOpPrivate = (Button)a.findViewById(R.id.btnOpPrivate);
        btnOpMotoclub = (Button)a.findViewById(R.id.btnOpMotoclub);
        btnOpTaller = (Button)a.findViewById(R.id.btnOpTaller);
        btnOpMarca = (Button)a.findViewById(R.id.btnOpMarca);
        btnOpGaso = (Button)a.findViewById(R.id.btnOpGaso);
        btnOpRest = (Button)a.findViewById(R.id.btnOpRest);
        btnOpHotel = (Button)a.findViewById(R.id.btnOpHotel);

        btnOpPilot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(1);
                }
            }
        );

        btnOpAdventure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(2);
                }
            }
        );

        btnOpPrivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(3);
                }
            }
        );

        btnOpMotoclub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(4);
                }
            }
        );

        btnOpTaller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(5);
                }
            }
        );

        btnOpMarca.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(6);
                }
            }
        );

        btnOpGaso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(7);
                }
            }
        );

        btnOpRest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(8);
                }
            }
        );

        btnOpHotel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGroupType(9);
                }
            }
        );

        btnFb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts as connected when the existing group has a page name or one was
                    // picked in this session; then a confirm dialog offers FacebookLogout,
                    // otherwise login starts and its result arrives in onFacebookLogged.
                    if (((group != null) && (group.getFacebookName().length() > 0)) || (facebookName.length() > 0)) {
                        Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, R.string.shareSettingsDeleteFacebookDataConfirmAlertMessage, R.string.delete, R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                FacebookLogout();
                            }
                        }, null);
                    } else {
                        FragmentActivity ctx = getActivity();
                        WRSocialNetworkManager.getInstance().loginWithFacebook(ctx, GroupCreateFragment.this);
                    }
                }
            }
        );

        btnTw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern for Twitter, except the session check uses the token; a
                    // successful login arrives in onTwitterLogged.
                    if (((group != null) && (group.getTwitterName().length() > 0)) || (tw_access_token.length() > 0)) {
                        Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, R.string.shareSettingsDeleteTwitterDataConfirmAlertMessage, R.string.delete, R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TwitterLogout();
                            }
                        }, null);
                    } else {
                        WRSocialNetworkManager.getInstance().loginWithTwitter(getActivity(), GroupCreateFragment.this);
                    }
                }
            }
        );

        // Tapping an extra location asks before removing it; position is final so the dialog
        // callback can use it later.
        lvUbica.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, R.string.editGroupDeleteLocationWarningMsg, R.string.delete, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (group != null) {
                            // For an existing group the point is removed from the group itself,
                            // and loadData redraws the whole form from the group, including the
                            // location list.
                            group.getPois().remove(position);
                            loadData();
                        } else {
                            // A new group keeps its extra locations in the local list
                            pois.remove(position);
                            loadPois(pois);
                        }
                    }
                }, null);
            }
        });

        if (group != null) {
            loadData();
            // Private existing groups are capped at 50 members; privacy is fixed for an existing
            // group here, with both buttons disabled and doSave writing back group.getIsPublic().
            if (!group.getIsPublic()) setGroupMaxMembers(50);

            btnMembers.setText(R.string.members);
            btnPrivado.setEnabled(false);
            btnPublico.setEnabled(false);
        } else  {
            // Create mode starts on type 0, which shows the public info and sync sections and sets
            // no member limit.
            setGroupType(0);
            tvValuePais.setText("");
        }

        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Runs in both modes; in edit mode syncDone uses the result to select the group's stored
        // country code.
        downloadListsInfo();
    }

    /**
     * Requires group to be non-null. Every field, the location and the social state are read back
     * from the group, so calling it again after an edit replaces unsaved typed text with the
     * group's stored values.
     */
    private void loadData() {
        btnSave.setText(R.string.save);
        edName.setText(group.getGroupName());
        edDescripcion.setText(group.getDescription());

        // Unparsable ids fall back to 0. For example, a category of "abc" becomes 0, which matches
        // none of 1, 2 or 3, so all three category buttons end up deselected.
        int cat = 0;
        try {
            cat = Integer.parseInt(group.getCategoryID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setCategoryID(cat);

        int type = 0;
        try {
            type = Integer.parseInt(group.getPublicCategoryID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setGroupType(type);

        // Both privacy rows are hidden first; a private group then shows only the text row and
        // hides the type options.
        llPrivacyRB.setVisibility(View.GONE);
        llPrivacyTV.setVisibility(View.GONE);
        if (group.getIsPublic()) {
            tvPrivacy.setText(R.string.publicGroup);
            // A public group may not switch to type 3, so its private option is disabled.
            btnOpPrivate.setEnabled(false);
        } else {
            tvPrivacy.setText(R.string.privateGroup);
            llPrivacyTV.setVisibility(View.VISIBLE);
            lOptions.setVisibility(View.GONE);
        }

        if (group.getIsPublic()){
            lAddMembers.setVisibility(View.GONE);
            lMembers.setVisibility(View.GONE);
        }
        lAddMembers.setVisibility(View.VISIBLE);

        // Picasso loads a remote avatar and shows ico_avatar_grupo while loading and on error;
        // with no URL the built-in ico_grupo is used.
        if ((group.getPictureURL() != null)&&(group.getPictureURL().length() > 0)) {
            String url = group.getPictureURL();
            Picasso.with(getActivity()).load(url).placeholder(R.drawable.ico_avatar_grupo).error(R.drawable.ico_avatar_grupo).into(ivFoto);
        } else ivFoto.setImageResource(R.drawable.ico_grupo);

        if ((group.getBackGroundImage() != null)&&(group.getBackGroundImage().length() > 0)) {
            String url = group.getBackGroundImage();
            Picasso.with(getActivity()).load(url).placeholder(R.drawable.loading_image).error(R.drawable.error_image).into(ibtnCover);
        } else ibtnCover.setImageResource(R.drawable.portada_1);

        // Copying the stored location into the fields lets doSave pass its city check without a
        // new pick.
        city = group.getCity();
        latitude = group.getLatitude();
        longitude = group.getLongitude();
        // Without a country list the old selection is cleared; syncDone sets it again once
        // countries arrive.
        if (countriesArray == null) selectedCountry = null;
        btnUbicacion.setText(group.getCity());
        if (group.getCity().length() > 0)    enableAdditionalLocationButton(true);
        if ((group.getPois().size() > 0)) loadPois(group.getPois());
        else lUbica.setVisibility(View.GONE);
        edWeb.setText(group.getWeb());
        edMail.setText(group.getEmail());
        edPhone.setText(group.getPhone());
        edDirection.setText(group.getAddress());

        // Copying the stored social values into the session fields makes doSave send them back
        // unchanged when the user does not touch them.
        if ((group.getFacebookName() != null)&&(group.getFacebookName().length() > 0)) {
            btnFb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.f_connected, 0, 0, 0);
            tvFb.setText(group.getFacebookName());
            facebookID = group.getFacebookID();
            facebookName = group.getFacebookName();
            facebookToken = group.getFacebookToken();
        } else btnFb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.f_notconnected, 0, 0, 0);

        if (group.getTwitterName().length() > 0) {
            btnTw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter_connected, 0, 0, 0);
            tvTw.setText(group.getTwitterName());
            tw_access_token = group.getTwitterID();
            tw_screen_name = group.getTwitterName();
        } else btnTw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter_notconnected, 0, 0, 0);

        // Instagram is only displayed; no field keeps it, and doSave does not send it.
        if ((group.getInstagramID() != null)&&(group.getInstagramID().length() > 0)) {
            btnIg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.inst_select, 0, 0, 0);
            tvIg.setText(group.getInstagramID());
        } else btnIg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.inst_desactivat, 0, 0, 0);
    }

    private void downloadListsInfo() {
        // The result arrives in syncDone, which stores the list in countriesArray.
        handlerCountries = new SyncHandlerCountries(getActivity(), this);
        handlerCountries.start();
    }

    /**
     * Enabling also switches the text colour between xlightGray and blue so the disabled state is
     * visible.
     */
    private void enableAdditionalLocationButton(boolean opt){
        btnUbicacionSel.setEnabled(opt);
        if (!opt) btnUbicacionSel.setTextColor(getResources().getColor(R.color.xlightGray));
        else      btnUbicacionSel.setTextColor(getResources().getColor(R.color.blue));
    }

	/**
	 * isCover must be set before the menu opens, because onActivityResult reads it long after this
	 * call returns.
	 */
	void doFoto() {
        isCover = false;
		getActivity().openContextMenu(ivFoto);
	}

    void doFotoCover() {
        isCover = true;
        getActivity().openContextMenu(ibtnCover);
    }

    /**
     * Only a change of value updates the buttons. For example, loadData with category "1" calls
     * setCategoryID(1) while the field already holds 1, so nothing runs and the selection initView
     * made stays.
     */
    private void setCategoryID(int catID) {
        if (categoryID != catID) {
            categoryID = catID;
            btnCarretera.setSelected(categoryID == 1);
            btnTrail.setSelected(categoryID == 3);
            btnOffroad.setSelected(categoryID == 2);
        }
    }

    /**
     * For an existing private group the public sections, privacy row and options are hidden
     * whatever tID is. Otherwise type 3 hides the public info and sync sections and sets a limit
     * of 50, and any other type shows them with no limit. That can clear the chosen members of a
     * new group through setGroupMaxMembers.
     */
    private void setGroupType(int tID) {
        if (typeID != tID) typeID = tID;

        if((group != null)&&(!group.getIsPublic())) {
            setPublicGroupLayoutsHidden(true);
            lPrivacy.setVisibility(View.GONE);
            lOptions.setVisibility(View.GONE);
        } else {
            if (typeID == 3) {
                setPublicGroupLayoutsHidden(true);
                setGroupMaxMembers(50);
            } else {
                setPublicGroupLayoutsHidden(false);
                setGroupMaxMembers(0);
            }

            btnOpPrivate.setSelected(typeID == 3);
            btnOpRider.setSelected(typeID == 0);
            btnOpPilot.setSelected(typeID == 1);
            btnOpAdventure.setSelected(typeID == 2);
            btnOpMotoclub.setSelected(typeID == 4);
            btnOpTaller.setSelected(typeID == 5);
            btnOpMarca.setSelected(typeID == 6);
            btnOpGaso.setSelected(typeID == 7);
            btnOpRest.setSelected(typeID == 8);
            btnOpHotel.setSelected(typeID == 9);
        }
    }

    /**
     * The picker is pushed onto the back stack and reports back through onSelectCityMap;
     * isFirstLoc tells that method whether to set the main location or add a point.
     */
    private void doUbicacion(boolean _isFirstLoc) {
        isFirstLoc = _isFirstLoc;
        SelCityMapFragment fr = new SelCityMapFragment();
        fr.setOnVauleSelectedListener(this);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-sel-city-map", true);
    }

    private void doMembers() {
    	// For an existing group the first tap loads the members and syncDone opens the picker once
    	// they arrive; later taps, or any tap on a new group, open it straight away.
    	if ((group != null)&&(members.size() == 0)) {
	        progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
	    	handlerMembersGroup = new SyncHandlerMemebersOfGroup(getActivity(), this);
	    	handlerMembersGroup.setGroupID(group.getGroupID());
	    	handlerMembersGroup.start();	    	
    	} else {
    		doShowMembers();
    	}
    }

    private void setPublicGroupLayoutsHidden(boolean hidden) {
        if (hidden){
            publicGroupInfoHeaderLayout.setVisibility(View.GONE);
            publicGroupInfoLayout.setVisibility(View.GONE);

            publicGroupSyncHeaderLayout.setVisibility(View.GONE);
            publicGroupSyncFBLayout.setVisibility(View.GONE);
            publicGroupSyncTWLayout.setVisibility(View.GONE);
        } else {
            publicGroupInfoHeaderLayout.setVisibility(View.VISIBLE);
            publicGroupInfoLayout.setVisibility(View.VISIBLE);

            publicGroupSyncHeaderLayout.setVisibility(View.VISIBLE);
            publicGroupSyncFBLayout.setVisibility(View.VISIBLE);
            publicGroupSyncTWLayout.setVisibility(View.VISIBLE);
        }

    }

    private void doShowMembers() {
    	// When a limit is set and no members are loaded, the picker allows one fewer. For example,
    	// a new type 3 group with none chosen gets 49, which matches the label's extra one; once
    	// members exist the full 50 is passed.
    	int maxMembers = groupMaxMembers;
    	if ((maxMembers > 0)&&(members.size() == 0)) {
    		maxMembers--;
    	}
        SelectUsersFragment fr = new SelectUsersFragment();
        fr.setCurrUsers(members);
        fr.setShowCurrent(true);
        fr.setMaxUsers(maxMembers);
        fr.setOnVauleSelectedListener(this);
        fr.setTitle(getString(R.string.members));
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-select-users", true);
    }

    private void doPais() {

        // Nothing happens until the country download has filled countriesArray.
        if (countriesArray != null && countriesArray.size() > 0){
            WRCustomListViewWithFilter filteredListFragment = new WRCustomListViewWithFilter();
            ArrayList<String> countriesNameArray = new ArrayList<String>();
            // The picker list starts with a "none" entry, followed by the country names in list
            // order.
            countriesNameArray.add(getString(R.string.none));

            Iterator<Country> iterator = countriesArray.iterator();
            while (iterator.hasNext()) {
                Country country = iterator.next();
                countriesNameArray.add(country.getName());
            }

            // The current country, or the "none" entry, is passed in as the preselected string.
            if (selectedCountry != null) filteredListFragment.setSelectedString(selectedCountry.getName());
            else filteredListFragment.setSelectedString(getString(R.string.none));
            filteredListFragment.setmItemsList(countriesNameArray);
            filteredListFragment.setOnVauleSelectedListener(new OnValueSelectedListener() {
                @Override
                public void onValueSelected(Object value) {
                    // A non-negative value is used directly as an index into
                    // handlerCountries.getCountries(); a negative one clears the country.
                    int selectedIndex = (Integer) value;

                    if (selectedIndex >= 0){
                        Country country = handlerCountries.getCountries().get(selectedIndex);
                        // The chosen country replaces the selection only when its identifier
                        // differs from countryID.
                        if (!countryID.equals(country.getIdentifier())) {
                            tvValuePais.setText(country.getName());
                            selectedCountry = country;
                        }
                    } else {
                        doClearPais();
                    }
                }
            });
            WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, filteredListFragment, "fragment-countries", true);
        }
    }

    private void doClearPais() {
        tvValuePais.setText(null);
        selectedCountry = null;
    }

    /**
     * Linear search by country code, ignoring case, so "fr" matches "FR"; returns null when the
     * list is not loaded or nothing matches.
     */
    private Country findCountryWithCountryCode(String countryCode) {
        Country country = null;
        if (countriesArray == null) return null;

        Iterator<Country> iterator = countriesArray.iterator();
        while (iterator.hasNext()) {
            country = iterator.next();

            if (country.getCode().equalsIgnoreCase(countryCode)) return country;
        }

        return null;
    }

    private void doSave() {
        // For type 3 the country comes from the main location when one was picked, replaced by the
        // list entry with the same code; with no such location, an existing selection is required
        // or saving stops here.
        if (typeID == 3){
            if (firstLocationCountry != null){
                // If the list is not loaded or has no such code this yields null, and the country
                // check below then reports the missing country.
                selectedCountry = findCountryWithCountryCode(firstLocationCountry.getCode());
            } else {
                if (selectedCountry == null) {
                    Globals.showDialog(getActivity(), R.string.error, R.string.locationRequiredErrorMessage);
                    return;
                }
            }
        }

        // Checks run in order, name, then city, then country, and only the first failure is shown.
        if (edName.getText().toString().length() == 0){
            Globals.showDialog(getActivity(), R.string.error, R.string.nameRequiredErrorMsg);
        } else if (city.length() == 0){
            Globals.showDialog(getActivity(), R.string.error, R.string.locationRequiredErrorMessage);
        }

        else if ((selectedCountry == null)||(selectedCountry.getName().length() == 0)){
            Globals.showDialog(getActivity(), R.string.error, R.string.newGroupEnterCountryErrorMsg);
        }

        else {
            if (group != null) {
                // An existing update handler is reused; syncDone nulls it after each result, so a
                // new one is normally made.
                if (handlerUpdateGroup == null) {
                    handlerUpdateGroup = new SyncHandlerUpdateGroup(getActivity(), this);
                }
                progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);                
                // The group object is changed in place before the request starts, so these values
                // stay on it even if the request fails.
                group.setGroupName(edName.getText().toString());
                group.setDescription(edDescripcion.getText().toString());
                group.setCategoryID(String.valueOf(categoryID));
                group.setIsPublic(group.getIsPublic());
                group.setCountryCode(selectedCountry.getCode());
                // A picture is set only when conversion returns a non-empty string; otherwise the
                // group keeps its current URL.
                if (pictureFile != null) {
                    String pic = getPicture();
                    if (pic.length() > 0) group.setPictureURL(pic);
                }
                if (pictureFileCover != null) {
                    String pic = getPictureCover();
                    if (pic.length() > 0) group.setBackGroundImage(pic);
                }
                if (city.length() > 0){
                    group.setCity(city);
                    group.setLatitude(latitude);
                    group.setLongitude(longitude);
                    handlerUpdateGroup.setCityChanged(true);

                } else handlerUpdateGroup.setCityChanged(false);

                group.setWeb(edWeb.getText().toString());
                group.setEmail(edMail.getText().toString());
                group.setPhone(edPhone.getText().toString());
                group.setAddress(edDirection.getText().toString());

                group.setPublicCategoryID(Integer.toString(typeID));

                group.setFacebookID(facebookID);
                group.setFacebookToken(facebookToken);
                group.setFacebookName(facebookName);

                group.setTwitterID(tw_access_token);
                group.setTwitterName(tw_screen_name);

                handlerUpdateGroup.setGroup(group);

                handlerUpdateGroup.start();
            } else {
                if (handlerAddGroup == null) {
                    handlerAddGroup = new SyncHandlerAddNewGroup(getActivity(), this);
                }
                progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
                handlerAddGroup.setName(edName.getText().toString());
                handlerAddGroup.setDescription(edDescripcion.getText().toString());
                handlerAddGroup.setCategoryID(categoryID);
                if (pictureFile != null) handlerAddGroup.setPictureURL(getPicture());
                // Only type 3 creates a non-public group, and only then is the member list sent.
                if (typeID == 3) {
                    handlerAddGroup.setIsPublic(false);
                    handlerAddGroup.setMembers(members);
                } else handlerAddGroup.setIsPublic(true);
                if (pictureFileCover != null) {
                    String pic = getPictureCover();
                    if (pic.length() > 0) handlerAddGroup.setBackgroundImage(pic);
                }

                handlerAddGroup.setCityName(city);
                handlerAddGroup.setLatitude(latitude);
                handlerAddGroup.setLongitude(longitude);
                handlerAddGroup.setCountryCode(selectedCountry.getCode());

                handlerAddGroup.setWeb(edWeb.getText().toString());
                handlerAddGroup.setEmail(edMail.getText().toString());
                handlerAddGroup.setPhone(edPhone.getText().toString());
                handlerAddGroup.setAddress(edDirection.getText().toString());

                handlerAddGroup.setPublicCategoryID(Integer.toString(typeID));

                handlerAddGroup.setFacebookID(facebookID);
                handlerAddGroup.setFacebookToken(facebookToken);
                handlerAddGroup.setFacebookName(facebookName);

                handlerAddGroup.setTwitterID(tw_access_token);
                handlerAddGroup.setTwitterName(tw_screen_name);
                // Extra locations gathered for the new group go with the request.
                handlerAddGroup.setPois(pois);

                handlerAddGroup.start();
            }
        }
    }

    private String getPicture() {
        // Converts the chosen file into the string form the request sends; callers treat an empty
        // result as no usable picture.
        return Globals.getPictureToSend(getActivity(), pictureFile);
    }

    private String getPictureCover() {
        return Globals.getPictureToSend(getActivity(), pictureFileCover);
    }

	//*****************************************************************************
	// Implements OnSelectUsersSaveListener
	//*****************************************************************************
	@Override
	public void onSelectUsersSave(ArrayList<User> users) {
		// A new group only keeps the choice locally and sends it with doSave; an existing group
		// sends the changes to the server at once.
		if (group == null) {
			for (User u : users) {
        		members.add(u);	
        	}
			// Only 0 and 50 are passed to setGroupMaxMembers in this class, so the fixed "/50"
			// matches the limit; the +1 matches the other new-group labels.
			if(groupMaxMembers > 0) {
                tvMembers.setText((members.size() + 1) + "/50");
            } else {
                tvMembers.setText(String.valueOf((members.size() + 1)));
            }

            // Removes the user picker from the back stack and returns to this form.
            getFragmentManager().popBackStack();

        } else {
    		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.saving);
    		addMembers.clear();
    		delMembers.clear();
			// Additions are chosen users missing from membersOriginals, and deletions are
			// originals missing from members, the list given to the picker. For example, originals
			// {A,B} with members and users {A,C} give add [C] and delete [B].
			for (User u : users) {
				if (!Globals.isUserInArray(membersOriginals, u.getUserID())) {
	        		addMembers.add(u);	
				}
        	}
			for (User u : membersOriginals) {
				if (!Globals.isUserInArray(members, u.getUserID())) {
					delMembers.add(u);
				}
        	}
			
			// When there is nothing to add, the deletions are sent at once; with nothing to change,
			// no request is sent and the spinner closes at once.
			if (addMembers.size() > 0) {
		    	handlerAddMembers = new SyncHandlerAddMembers(getActivity(), this);
		    	handlerAddMembers.setGroupID(group.getGroupID());
		    	handlerAddMembers.setMembers(addMembers);
		    	handlerAddMembers.start();    					
			} else if (delMembers.size() > 0) {
				startDeleteMembers();
			} else {
                progessDialog.dismiss();
                progessDialog = null;
			}
        }
		
		
	}

    /** Sends delMembers for removal from the group; syncDone answers it. */
    private void startDeleteMembers() {
        // Kept in a field so syncDone can recognise this handler when its result arrives.
        handlerDelMembers = new SyncHandlerDeleteMembersGroup(getActivity(), this);
        handlerDelMembers.setGroupID(group.getGroupID());
        handlerDelMembers.setMembers(delMembers);
        handlerDelMembers.start();
    }

    /**
     * Applies the confirmed diff to membersOriginals and makes members a copy of it. For example,
     * {A,B} with add [C] and delete [B] becomes {A,C}, shown as "2/50" under a limit. Unlike the
     * new-group label, no 1 is added here. The diff lists are emptied and the picker is popped.
     */
    private void updateMembersUpdated() {
        for (User u : addMembers) {
            membersOriginals.add(u);
        }
        for (User u : delMembers) {
            membersOriginals.remove(u);
        }

        members.clear();
        for (User u : membersOriginals) {
            members.add(u);
        }

        addMembers.clear();
        delMembers.clear();

        if (groupMaxMembers > 0) tvMembers.setText(members.size() + "/" + groupMaxMembers);
        else                     tvMembers.setText(String.valueOf(members.size()));

        getFragmentManager().popBackStack();
    }
	
	//*****************************************************************************
	// Implements OnSelectCityMapListener
	//*****************************************************************************
	@Override
	public void onSelectCityMap(String city, Country country, Double latitude, Double longitude) {
        // A main-location pick also stores the location's country for doSave and enables adding
        // extra points.
        if (isFirstLoc) {
            firstLocationCountry = country;
            this.city = city;
            this.latitude = latitude;
            this.longitude = longitude;
            btnUbicacion.setText(city);
            enableAdditionalLocationButton(true);
        } else {
            // An extra point carries only the place name and coordinates; the country is not kept.
            GroupPoint gp = new GroupPoint();
            gp.setTitle(city);
            gp.setLatitude(latitude);
            gp.setLongitude(longitude);
            if (group != null) {
                // For an existing group loadData redraws the list from group.getPois(), and like
                // every loadData call it resets the other fields from the group.
                group.getPois().add(gp);
                loadData();
            }else{
                pois.add(gp);
                loadPois(pois);
            }
        }
	}

    /**
     * The height of lUbica is set by hand from measured rows. For example, 3 rows of 48 px with a
     * divider of 2 px at density 2 give 144 + 6 + 20 = 170 px. An empty list gets just the 10 dp
     * margin.
     */
    private void loadPois(ArrayList<GroupPoint> pois){
        lUbica.setVisibility(View.VISIBLE);
        String[] list_ubic = new String[pois.size()];
        for (int i = 0 ; i < pois.size() ; i++){
            list_ubic[i] = pois.get(i).getTitle();
        }
        PoisAdapter adaptador = new PoisAdapter(getActivity());
        adaptador.addAll(list_ubic);
        lvUbica.setAdapter(adaptador);

        int totalHeight = 0;
        for (int i = 0; i < adaptador.getCount(); i++) {
            View v = adaptador.getView(i, null, lvUbica);
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += v.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = lUbica.getLayoutParams();
        DisplayMetrics metrics	= getActivity().getResources().getDisplayMetrics();
        // Converts 10 dp to pixels with rounding, so density 1.5 gives (int)(15 + 0.5) = 15.
        int marginPixels = (int)((10 * metrics.density) + 0.5f);
        params.height = totalHeight + (lvUbica.getDividerHeight() * adaptador.getCount()) + marginPixels;
        lUbica.setLayoutParams(params);
        lUbica.requestLayout();
        lUbica.setVisibility(View.VISIBLE);
    }

    //*****************************************************************************
    // Buttons connect Methods
    //*****************************************************************************
    private void FacebookLogout() {
        // Only clears local state and the group's copy; the server learns of it when doSave sends
        // the empty values.
        facebookName = "";
        facebookID = "";
        facebookToken = "";

        if (group != null){
            group.setFacebookName(facebookName);
            group.setFacebookID(facebookID);
            group.setFacebookToken(facebookToken);
        }

        tvFb.setText("Facebook");
        btnFb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.f_notconnected, 0, 0, 0);
    }

    void TwitterLogout() {
        // Same as FacebookLogout: the cleared token and name reach the server only through the
        // next save.
        tw_access_token = "";
        tw_screen_name = "";
        if (group != null) {
            group.setTwitterID("");
            group.setTwitterName("");
        }

        tvTw.setText("Twitter");
        btnTw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter_notconnected, 0, 0, 0);
    }
    //*****************************************************************************
    // SocialNetworkListener interface methods
    //*****************************************************************************
    @Override
    public void onFacebookLogged(FacebookData data) {
        if(data != null) {
            // The login result is also written to shared preferences under the facebook_ keys;
            // commit writes synchronously.
            SharedPreferences.Editor e = Globals.mSharedPreferences.edit();
            e.putString("facebook_user", data.name);
            e.putString("facebook_id", data.id);
            e.putString("facebook_access_token", data.access_token);
            e.commit();

            // The account itself is the first entry, so choosing item 0 in the page dialog selects
            // the user's own account.
            userFBPages = new ArrayList<>();
            userFBPages.add(data);

            WRSocialNetworkManager.getInstance().getFacebookUserPages(getActivity(), this);
        }
    }

    @Override
    public void onFacebookLoggedError(RuntimeException error) {
        // A cancelled login is silent. Other login errors show a dialog.
        if (!(error instanceof CancellationException)) {
            Globals.showDialog(getActivity(), R.string.error, R.string.serverErrorMessage);
        }
    }

    @Override
    public void onGetFacebookUserPages(List<FacebookData> pages) {
        // Relies on onFacebookLogged having created userFBPages before the pages request started.
        userFBPages.addAll(pages);

        final ArrayList<String> itemArray = new ArrayList<>();
        // Names are added in list order, so the dialog's clicked index picks the matching entry in
        // userFBPages.
        for (FacebookData data: userFBPages) {
            itemArray.add(data.name);
        }

        final CharSequence[] items = itemArray.toArray(new CharSequence[pages.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.facebook);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Picking an entry only fills the session fields and the label; nothing is sent
                // until doSave.
                facebookID = userFBPages.get(item).id;
                facebookName = userFBPages.get(item).name;
                facebookToken = userFBPages.get(item).access_token;

                tvFb.setText(facebookName);
                btnFb.setCompoundDrawablesWithIntrinsicBounds(R.drawable.f_connected, 0, 0, 0);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onGetFacebookUserPagesError(RuntimeException error) {
        // The login already happened, so only a message is shown and the session fields stay
        // unchanged.
        Globals.showDialog(getActivity(), R.string.error, R.string.couldntGetFacebookInfoAlertMessage);
    }

    /**
     * These share callbacks belong to SocialNetworkListener; this form shares nothing, so they do
     * nothing.
     */
    @Override
    public void onFacebookShareFinished() {

    }

    @Override
    public void onFacebookShareFinishedError(RuntimeException error) {

    }

    @Override
    public void onTwitterLogged(String twitterAccessToken, String twitterScreenName) {
        // The token is kept in tw_access_token and the screen name in tw_screen_name. doSave sends
        // both.
        tw_access_token = twitterAccessToken;
        tw_screen_name = twitterScreenName;

        tvTw.setText(tw_screen_name);
        btnTw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter_connected, 0, 0, 0);
    }

    @Override
    public void onTwitterLoggedError(RuntimeException error) {
        // A failed Twitter login leaves the session fields unchanged and shows a long toast
        // instead of a dialog.
        Toast.makeText(getActivity(), getString(R.string.loginWithTwitterErrorMessage), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTwitterShare() {

    }

    @Override
    public void onTwitterShareError(RuntimeException error) {

    }

    void onTwitterLoginResult()
    {
        // Shows the stored screen name when there is one; the connected icon is set either way.
        if (tw_screen_name.length() > 0) tvTw.setText(tw_screen_name);
        btnTw.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twitter_connected, 0, 0, 0);
    }

	//*****************************************************************************
	// Implements SyncHandlerDelegate
	//*****************************************************************************
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
        // Results that arrive after the fragment is detached are dropped entirely, including the
        // handler cleanup and spinner dismissal below.
        if (isAdded()){
            if (success) {
                if (handler == handlerAddGroup) {
                    Globals.showDialog(getActivity(), R.string.newGroupButtonTitle, R.string.newGroupCreatedCorrectly);
                    if (mainGroupsFr != null) mainGroupsFr.setButtonSelected(0);
                    // After a create, the groups tab content is replaced by a fresh GroupsFragment
                    // without adding to the back stack.
                    WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.groups_realtabcontent, new GroupsFragment(), "fragment-groups", false);
                } else if (handler == handlerUpdateGroup) {
                    Globals.showDialog(getActivity(), R.string.editGroupText, R.string.editGroupEditedCorrectly);
                    getFragmentManager().popBackStack();
                } else if (handler == handlerMembersGroup) {
                    // Loaded members fill both the baseline and the working list before the picker
                    // opens.
                    for (User u : handlerMembersGroup.getUsers()) {
                        membersOriginals.add(u);
                        members.add(u);
                    }

                    doShowMembers();
                } else if (handler == handlerAddMembers) {
                    // Deletions run only after additions succeed; if the add fails, no delete
                    // request is sent.
                    if (delMembers.size() > 0) {
                        startDeleteMembers();
                    } else {
                        updateMembersUpdated();
                    }
                } else if (handler == handlerDelMembers) {
                    updateMembersUpdated();
                } else if (handler == handlerCountries) {
                    // In edit mode the group's stored code selects the country; a code not in the
                    // list shows the generic country label.
                    countriesArray = handlerCountries.getCountries();
                    if (group != null) {
                        selectedCountry = findCountryWithCountryCode(group.getCountryCode());
                        if (selectedCountry != null) tvValuePais.setText(selectedCountry.getName());
                        else tvValuePais.setText(R.string.country);
                    }
                }
            } else {
                // A cancelled request, such as the add-group request from onStop, fails silently;
                // otherwise the server's message is shown, or a generic connection error when none
                // was given.
                if (!handler.getCancelled()) {
                    if ((handler.getErrorMessage() != null) && (handler.getErrorMessage().length() > 0)) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }
            // Clearing the finished handler lets a later doSave or doMembers create a new one;
            // handlerCountries is kept for doPais.
            if (handler == handlerAddGroup) {
                handlerAddGroup = null;
            } else if (handler == handlerUpdateGroup) {
                handlerUpdateGroup = null;
            } else if (handler == handlerMembersGroup) {
                handlerMembersGroup = null;
            } else if (handler == handlerAddMembers) {
                handlerAddMembers = null;
            } else if (handler == handlerDelMembers) {
                handlerDelMembers = null;
            }

            // Any open spinner is dismissed after each result handled here, success or failure.
            if (progessDialog != null) {
                progessDialog.dismiss();
                progessDialog = null;
            }
        }
	}

}
