/*
 * Shows the intro screen: a five-page image slider with a circle indicator, and buttons that open
 * the login screen, open the register screen or start a Facebook sign-in. The Facebook path has
 * two stages. WRSocialNetworkManager answers through onFacebookLogged, which saves the Facebook
 * data, fills facebookUserInfo and facebookID, and passes them to UserManagerWeRide.facebookLogin.
 * That call answers through onFacebookLogin or onFacebookLoginError, whose code decides between
 * the main screen, nick choice, an account-merge password dialog or an error. The flags
 * loggingWithFB and alreadyShown decide whether onResume records the screen view.
 */
package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.SocialNetworkListener;
import com.ixtevo.weride.interfaces.UserManagerLoginDelegate;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.managers.WRSocialNetworkManager;
import com.ixtevo.weride.obj.FacebookData;
import com.ixtevo.weride.obj.User;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.LinePageIndicator;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

@SuppressLint("ValidFragment")
public class IntroFragment extends BaseFragment implements SocialNetworkListener, UserManagerLoginDelegate
{
	LinePageIndicator mPageIndicator;
	/**
	 * Page count for the slider; with getItem this means drawables slide_image1 through
	 * slide_image5 must exist.
	 */
	private static final int NUM_PAGES = 5;
	ProgressDialog progressDialog = null;
	
	/**
	 * Set once onResume has recorded the screen view; the login and register buttons clear it, so
	 * coming back here through onFragmentResume records it again.
	 */
	private boolean alreadyShown = false;
	/**
	 * Set when a Facebook login starts and not cleared anywhere in this class, so from then on
	 * onResume neither records the view nor sets alreadyShown.
	 */
	private boolean loggingWithFB = false;
	/**
	 * Filled in onFacebookLogged and handed on to the nick chooser or the password dialog when the
	 * server answers 401 or 402.
	 */
	private User facebookUserInfo = new User();
	private String facebookID = null;
	

	@Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
        	R.layout.fragment_intro,
            container,
            false);
    };
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        createPager();

        Button btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container,
						new LoginFragment(), "fragment-login", true);
				// Cleared so that returning to this screen makes onFragmentResume call onResume
				// and record the view again.
				alreadyShown = false;
			}
		});
        
        Button btnRegister = (Button) view.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container,
						new RegisterFragment(), "fragment-register", true);
				alreadyShown = false;
			}
		});
        
        // Facebook connect button
        Button btnLoginWithFacebook = (Button) view.findViewById(R.id.btnLoginWithFacebook);             
        btnLoginWithFacebook.setText(getString(R.string.loginWithFacebookButtonTitle));
        btnLoginWithFacebook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				loginWithFacebook();
			}
		});    
    }
        
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// While a Facebook login is under way, resuming (for example after the Facebook screen
    	// closes) does not count as a new view.
    	if(!loggingWithFB)
    	{
	    	WRAnalytics.trackScreenView("And_Intro_fragment");
	    	alreadyShown = true;
    	}
    }
    
    // Vuelve a llamar a onResume si la pantalla aún no se ha mostrado
    @Override
	public void onFragmentResume() 
	{
	    super.onFragmentResume();
	    
	    // Only replays onResume when the view has not yet been recorded, which avoids tracking the
	    // same display twice.
	    if(!alreadyShown)
	    	onResume();
	}

    private void createPager()
    {
        // The pager and indicator are found through the activity, so the activity's view tree must
        // contain R.id.pager and R.id.indicator when this runs.
        ViewPager mPager = (ViewPager) getActivity().findViewById(R.id.pager);
        // The child fragment manager is used because the slide pages are fragments nested inside
        // this one.
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        CirclePageIndicator mPageIndicator = (CirclePageIndicator) getActivity().findViewById(R.id.indicator);
        mPageIndicator.setViewPager(mPager);
	}

	@Override
	public void onSaveInstanceState (Bundle outState )
	{
	}

    class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position is zero-based, so position 0 asks for slide_image1 and position 4 for
            // slide_image5; a fresh page fragment is built on each call.
            return new ScreenSlidePageFragment("slide_image"+(position+1));
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + (position + 1);
        }
    }
    
    public static class ScreenSlidePageFragment extends Fragment  {
        
        String imgName;
        
        /** The system makes a page anew through this after rotation or a restore; the name comes back in the arguments. */
        public ScreenSlidePageFragment()
        {
        }

        /**
         * The name also goes into the arguments so that a page rebuilt through the no-argument
         * constructor can still find its image.
         */
        public ScreenSlidePageFragment(String imgName)
        {
            this.imgName = imgName;
            Bundle args = new Bundle();
            args.putString("imgName", imgName);
            setArguments(args);
        }   
        
        @SuppressLint("NewApi")
        @Override
        public View onCreateView(
        		LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) 
        {
        	
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.fragment_screen_slide_page, container, false);

            ImageView image = (ImageView) rootView.findViewById(R.id.slideImageView);
            // Read from the arguments rather than the field, because after a restore only the
            // arguments carry the name.
            imgName = getArguments().getString("imgName");
            // Resolves the drawable by name within this app's package; getIdentifier returns 0
            // when no drawable has that name.
            int id = getResources().getIdentifier(imgName, "drawable", getActivity().getPackageName());
            image.setImageDrawable(getResources().getDrawable(id));
            	
            return rootView;
        }
    }
	
	/**
	 * The result arrives later through onFacebookLogged or onFacebookLoggedError, with this
	 * fragment as listener.
	 */
	private void loginWithFacebook()
	{
		WRSocialNetworkManager.getInstance().loginWithFacebook(getActivity(), this);
		loggingWithFB = true;
	}
	
	/**
	 * Spinner shown while the server login with Facebook data runs; each Facebook callback below
	 * dismisses it first.
	 */
	private ProgressDialog progessDialog;
	
	@Override
	public void onFacebookLogged( FacebookData facebookData )
	{
		if ( progessDialog != null )
			progessDialog.dismiss();
			
		// A null result ends the flow here without any message.
		if ( facebookData == null )
			return;
		
		// Guardar datos del usuario de facebook y de la cuenta de facebook seleccionada
		SharedPreferences.Editor e = Globals.mSharedPreferences.edit();	
		e.putString("facebook_user", facebookData.name);
		e.putString("facebook_id", facebookData.id);
		e.putString("facebook_access_token", facebookData.access_token);
		// commit writes synchronously, so the saved Facebook name, id and token are on disk before
		// the server login starts.
		e.commit();
		
		facebookUserInfo.setID(facebookData.id);
		facebookUserInfo.setMail(facebookData.email);
		// First and last name are joined with one space, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
		facebookUserInfo.setFullName(facebookData.name+" "+facebookData.lastName);
		facebookUserInfo.setUserName(facebookData.nickName);
		facebookUserInfo.setGender(facebookData.gender);
		facebookUserInfo.setBirthday(facebookData.birthday);
		facebookUserInfo.setCityName(facebookData.cityName);
		// The country comes from the device locale, not from Facebook.
		facebookUserInfo.setCountry( Locale.getDefault().getCountry() );
		facebookID = facebookData.id;
		
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		// The answer comes back through onFacebookLogin or onFacebookLoginError.
		UserManagerWeRide.getInstance( getActivity() ).facebookLogin(facebookUserInfo, facebookID, this);
	}

	@Override
	public void onFacebookLoggedError( RuntimeException exception )
	{
		if ( progessDialog != null )
			progessDialog.dismiss();
		
		// A cancelled login ends quietly; any other failure shows the server error dialog.
		if (!(exception instanceof CancellationException))
		{
			Globals.showDialog(getActivity(), R.string.error, R.string.serverErrorMessage);
		}
	}
	
	@Override
	public void onGetFacebookUserPagesError( RuntimeException exception )
	{
		
		
	}

	@Override
	public void onGetFacebookUserPages( List<FacebookData> accounts )
	{
		
		
	}

	@Override
	public void onFacebookShareFinished()
	{
		
		
	}

	@Override
	public void onFacebookShareFinishedError( RuntimeException exception )
	{
		
		
	}

	@Override
	public void onTwitterLogged( String twitterAccessToken, String twitterScreenName )
	{
		
		
	}

	@Override
	public void onTwitterLoggedError( RuntimeException exception )
	{
		
		
	}

	@Override
	public void onTwitterShare()
	{
		
		
	}

	@Override
	public void onTwitterShareError( RuntimeException exception )
	{
		
		
	}

	@Override
	public void onLogin()
	{
		
	}

	@Override
	public void onLoginError( int code, String errorMsg )
	{
		
		
	}

	@Override
	public void onLogout()
	{
		
		
	}

	@Override
	public void onLogoutError( int code, String errorMsg )
	{
		
		
	}

	@Override
	public void onFacebookLogin()
	{
		if ( progessDialog != null )
			progessDialog.dismiss();
		
		// Facebook login succeeded on the server, so the app moves straight to the main screen.
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container,
				new MainFragment(), "fragment-main", false);
	}

	@Override
	public void onFacebookLoginError(int code, String errorMsg)
	{
		WRLog.e("LoginWithFacebook", "ErrorCode:" + code);
		// Here the spinner is cancelled instead of dismissed before the code is examined.
		if(progessDialog != null)
			progessDialog.cancel();
		
	 	// For 401, nick choice is opened with the Facebook data gathered in onFacebookLogged, so
	 	// those fields must already be set.
	 	if ( code == 401 /*WeRIDE User doesn't exist*/)
	 	{			 			
	 		// Usuario no existe, entonces invocar pantalla para Registrar
	 		// y utilizar datos de Facebook
	 		ChooseNickFragment chooseNick = new ChooseNickFragment();
	 		chooseNick.setFacebookUserInfo(facebookUserInfo);
	 		chooseNick.setFacebookID(facebookID);
	 		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container,
					chooseNick, "fragment-choose-nick", true);
	 	}
	 	else if ( code == 402 /*WeRIDE User exist using another account but has empty Facebook ID*/ )
	 	{
	 		// Creando el Dialogo para que el usuario introduzca la contraseña para unir las cuentas
			EnterYourPasswordDialogFragment fr = new EnterYourPasswordDialogFragment(this);
			// The dialog gets this fragment as listener; a merge answers through
			// onMergeWeRideFacebookAccounts or onMergeWeRideFacebookAccountsError.
			fr.userFacebookData = facebookUserInfo;
			fr.facebookID = facebookID;
			fr.show(getActivity().getSupportFragmentManager(), "NoticeDialogFragment");
	 	}
		else if(code == -1)
		{
			// Code -1 gets the generic server error, unlike the other unknown codes below.
			Globals.showDialog(getActivity(), R.string.error , R.string.serverErrorMessage);
		}
	 	else
	 	{
	 		// Every code other than 401, 402 and -1 ends with the Facebook-info error dialog.
	 		Globals.showDialog(getActivity(), R.string.error , R.string.couldntGetFacebookInfoAlertMessage);
	 		return;
	 	}
	}

	/**
	 * Reached after the password dialog merges the accounts; reuses onFacebookLogin to dismiss the
	 * spinner and open the main screen.
	 */
	@Override
	public void onMergeWeRideFacebookAccounts()
	{
		// Entrando con el usuario existente.
		onFacebookLogin();
	}

	@Override
	public void onMergeWeRideFacebookAccountsError(int code, String errorMsg)
	{
		Context ctx = getActivity();
 		// 501 gets the wrong-password message; any other code shows the server's message, or a
 		// connection error when that message is null or empty.
 		if(code == 501)
 		{
 			Globals.showDialog(ctx, R.string.error, R.string.enterYourPasswordDialogWrongPwdMessage);
 		}
 		else
 		{
 			if(errorMsg != null && errorMsg.length() > 0)
 				Globals.showDialog(ctx, R.string.error, errorMsg);
			else
				Globals.showDialog(ctx, R.string.error, R.string.connectionErrorMsg);
 		}
	}

}
