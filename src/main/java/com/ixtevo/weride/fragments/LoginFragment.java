/*
 * Runs the email-and-password login screen. Text watchers call checkFields so the login button is
 * enabled only while both fields pass. The mail icon turns blue while typing and green or red when
 * the field loses focus. A tap sends the credentials to UserManagerWeRide.loginUser with this
 * fragment as delegate. onLogin then routes the loaded user to the Ixtevo register screen, the
 * profile tip or the main screen. onLoginError shows a message or, for code 505, offers to resend
 * the validation mail through SyncHandlerResendValidationMail, whose result returns in syncDone.
 * Both paths share progessDialog, which onStop also closes.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.oblera.android.lib.Utils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.UserManagerLoginDelegate;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerLogin;
import com.ixtevo.weride.sync.SyncHandlerResendValidationMail;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginFragment extends BaseFragment implements UserManagerLoginDelegate, SyncHandlerDelegate 
{	
	private EditText edUserName = null;
	private EditText edPassword = null;
	private Button btnLogin = null;
	private ProgressDialog progessDialog = null;
	private ImageView ivMail;
	private SyncHandlerLogin handlerLogin = null;
	/**
	 * Built on the first resend and then reused; syncDone compares the reporting handler to it by
	 * identity to recognise a resend result.
	 */
	private SyncHandlerResendValidationMail handlerValidationMail = null;
	
	@Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState                  
    ) {
        return inflater.inflate(
        	R.layout.fragment_login,
            container,
            false);
    };
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
		super.onViewCreated(view, savedInstanceState);

		btnLogin = (Button) view.findViewById(R.id.btnLogin);
		// Starts disabled; only checkFields, run on each text change, enables it.
		btnLogin.setEnabled(false);
		
        ivMail = (ImageView) view.findViewById(R.id.ivMail);
        ImageView ivPassword = (ImageView) view.findViewById(R.id.ivPassword);

        ivMail.setImageResource(R.drawable.mail_blue);
        ivPassword.setImageResource(R.drawable.lock_blue);
        
        // Campo de mail
        edUserName = (EditText) view.findViewById(R.id.edUserName);
        edUserName.addTextChangedListener( new TextWatcher()
        {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				checkFields();
				// Any edit resets the icon to blue until the next loss of focus judges the field
				// again.
				ivMail.setImageResource(R.drawable.mail_blue);
			}

			@Override
			public void afterTextChanged( Editable editable )
			{
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}
		});
        
        edUserName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if ( !hasFocus )
				{
	  				// The icon turns green when validarMail passes; red is used only when text is
	  				// present, so an empty field keeps its blue icon.
	  				if (validarMail())
	  				{
	  					ivMail.setImageResource(R.drawable.mail_green);
	  				}
	  				else
	  				{
	  					if (edUserName.getText().length() > 0)
	  					{
	  						ivMail.setImageResource(R.drawable.mail_red);
	  					}
	  				}
				}
			}
		});

        
        // Campo de password
        edPassword = (EditText) view.findViewById(R.id.edPassword);
        edPassword.addTextChangedListener( new TextWatcher()
        {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				checkFields();
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void afterTextChanged( Editable s )
			{
			}
		});
        // Masks the typed password characters.
        edPassword.setTransformationMethod (new PasswordTransformationMethod());
        
        // establecer texto de tvRecoverPassword
        TextView tvRecoverPassword = (TextView) view.findViewById(R.id.tvRecoverPassword);
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        tvRecoverPassword.setText(Globals.getSpannableUnderline(getActivity(), R.string.clickHere));
        
        btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Checks run in order: an empty user name is reported before an empty password.
				if ( edUserName.getText().toString().length() == 0 )
				{
					Globals.showDialog(getActivity(), R.string.error, R.string.clickHere);
				}
				else if ( edPassword.getText().toString().length() == 0 )
				{
					Globals.showDialog(getActivity(), R.string.error, R.string.passwordRequired);
				}
				else 
				{
		    		// Hides the keyboard from whichever field holds focus before the spinner
		    		// appears.
		    		if ( edUserName.isFocused() )
					{
						AndroidUtils.hideKeyboard(getActivity(), edUserName);
					}
					else if ( edPassword.isFocused() )
					{
						AndroidUtils.hideKeyboard(getActivity(), edPassword);
					}
				
					progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.checkingUser);
					
	            	UserManagerWeRide manager = UserManagerWeRide.getInstance( getActivity() );
					// Completion arrives through onLogin or onLoginError on this fragment.
					manager.loginUser( edUserName.getText().toString(), edPassword.getText().toString(), LoginFragment.this );
				}					
			}
		});
        
        tvRecoverPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new RememberPwdFragment(), "fragment-remember-pwd", true);
			}
		});
    }
    
    private void checkFields()
    {
		// Both checks must pass; otherwise the button is disabled again, e.g. after the password
		// is cleared.
		if (validarMail() && validarPassword())
		{
			btnLogin.setEnabled(true);			
		}							
		else
		{
			btnLogin.setEnabled(false);			
		}
    }
    
  	private boolean validarMail()
	{
		return edUserName.getText().toString().length() != 0 || isValidEmailAddress(edUserName.getText().toString());
	}
  	
  	private boolean isValidEmailAddress(String email) {
  	       Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
  	       Matcher m = p.matcher(email);
  	       return m.matches();
  	}
  	
  	private boolean validarPassword()
	{
	    return edPassword.getText().length() > 0;	
	}
  	
  	/**
  	 * Offers to resend the validation mail; OK shows a sending spinner and starts the resend with
  	 * the trimmed mail, whose result arrives in syncDone.
  	 */
  	private void showDialogReenviar(Context ctx, int title, String msg)
  	{
		
		Globals.showDialogWithTwoButtons(ctx, title, msg ,R.string.forward, R.string.cancel, 
  			
			// Acción boton OK
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{						
					if(handlerValidationMail == null)
						handlerValidationMail = new SyncHandlerResendValidationMail(getActivity(), LoginFragment.this);
					
					progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
					handlerValidationMail.setMail(edUserName.getText().toString().trim());
					handlerValidationMail.start();
				}
			},
			// Acción boton Cancel
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			}
		);
  	}
  	
	@Override
	public void onStop()
	{		
		// A non-null spinner marks a request in flight; it is dismissed and nulled so later
		// callbacks, which check for null, skip it.
		if(progessDialog != null)
		{
			if(handlerLogin != null)
				handlerLogin.cancel();
			
			progessDialog.dismiss();
			progessDialog = null;
		}
		
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		WRAnalytics.trackScreenView("And_Login_fragment");
	}

	@Override
	public void onLogin()
	{
		// Nulled after dismissal so onStop does not treat the finished request as still pending.
		if ( progessDialog != null )
		{
			progessDialog.dismiss();
			progessDialog = null;
		}

		// The user loaded by the completed login decides the next screen; a null user is treated
		// as error 400.
		User user = UserManagerWeRide.getInstance(getActivity()).getUser_2();
		if (user != null)
		{
			// Ixtevo accounts go to the registration screen with the logged-in user instead
			// of entering the app.
			if (user.isIxtevoUser())
			{
				IxtevoRegisterFragment rfrag = new IxtevoRegisterFragment();
				rfrag.setUser(user);
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container,
						rfrag, "fragment-register", true);
			} 
			else
			{

			    // The profile tip is due when no tip date is stored, or when Utils.daysBetween
			    // from that date to now returns 0 or less; a positive count means it is not due.
			    boolean view_profile_tip = false;
			    Date date_profile = Globals.getProfileTipDate(getActivity());
			    if(date_profile == null){
			        view_profile_tip = true;
                }else{
                    int days = Utils.daysBetween(date_profile, Utils.now());
                    if(days <= 0){
                        view_profile_tip = true;
                    }
                }

                // && binds tighter than ||: the main screen opens when the user has both bio and
                // moto or the tip is not due, e.g. bio present, moto missing and tip due opens
                // ProfileTipFragment.
                if(user.getHasBio() && user.getHasMoto() || !view_profile_tip){
                    WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new MainFragment(), "fragment-main", false);
                }else{
                    ProfileTipFragment rfrag = new ProfileTipFragment();
                    WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, rfrag, "fragment-profile-tip", false);
                }
			}
		}
		else
		{
		    // The empty message makes onLoginError fall back to the connection error dialog.
		    onLoginError(400, "");
		}
	}

	@Override
	public void onLoginError(int code, String errorMsg)
	{
		if (progessDialog != null)
			progessDialog.dismiss();
		Context ctx = getActivity();
		// 505 builds the question from the expired-validation text plus the trimmed mail and "?",
		// then offers the resend.
		if(code == 505)
		{
			String message = ctx.getResources().getString(R.string.validationTimeExpiredAlertMessage);
			message += " " + edUserName.getText().toString().trim() + "?";
			showDialogReenviar(ctx, R.string.attention, message);
		}
		else
		{
			// Any other code shows the server's message, or the connection error when that message
			// is null or empty.
			if(errorMsg != null && errorMsg.length() > 0)
				Globals.showDialog(ctx, R.string.error, errorMsg);
			else
				Globals.showDialog(ctx, R.string.error, R.string.connectionErrorMsg);
		}
	}

	@Override
	public void onLogout()
	{
		
		
	}

	@Override
	public void onLogoutError(int code, String errorMsg)
	{
		
		
	}

	@Override
	public void onFacebookLogin()
	{
		
		
	}

	@Override
	public void onFacebookLoginError(int code, String errorMsg)
	{
		progessDialog.dismiss();
		Context ctx = getActivity();
		if(errorMsg != null && errorMsg.length() > 0)
			Globals.showDialog(ctx, R.string.error, errorMsg);
		else
			Globals.showDialog(ctx, R.string.error, R.string.connectionErrorMsg);
	}

	@Override
	public void onMergeWeRideFacebookAccounts()
	{
		
		
	}

	@Override
	public void onMergeWeRideFacebookAccountsError(int code, String errorMsg)
	{
		
		
	}
	
	@Override
	public void syncDone(boolean success, SyncHandler handler)
	{
		if (progessDialog != null)
			progessDialog.dismiss();
		// Dialogs need an attached activity, so a result arriving after the fragment is removed
		// only closes the spinner.
		if (!isAdded())
			return;
		if(success)
		{
			// A successful result from any handler other than the resend handler shows nothing.
			if(handler == handlerValidationMail)
			{
				// Mostrando el dialog de que se envió la confirmación con éxito
				String message = getResources().getString(R.string.verificationMailResentAlertMessage) +
								 	" " + edUserName.getText().toString().trim();
				Globals.showDialog(getActivity(), R.string.information, message); 
			}
		}
		else
		{
			// On failure the handler's own message is shown when present, else the connection
			// error.
			if(handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0)
				Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
			else
				Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
		}
	}
}
