/*
 * Drives a registration form: the username is checked against the server once typing pauses, the
 * email format and a non-empty password are checked locally, and the register button is enabled
 * only when all three pass. Text watchers and focus listeners reset and recompute each field's
 * state. The delayed input_finish_checker starts the asynchronous username check, and syncDone
 * receives the outcome of both the username check and the registration request. The flags
 * userNameAlreadyChecked, usernameCheckError and checkingUsername are shared between these
 * callbacks and decide whether checkUserName starts a request or reports the cached result. A
 * successful registration stores the returned user and leads to the welcome screen.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.ClickSpan;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerCheckUsername;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerRegister;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterFragment extends BaseFragment implements SyncHandlerDelegate  {

	
	private boolean countriesLoaded = false;
	
	private EditText edUserName = null;
	private EditText edEmail = null;
	private EditText edPassword = null;
	private EditText edRepeatPassword = null;

	private Button btnRegister = null;

	private ImageView ivUserName = null;
	private ImageView ivEmail = null;
	private ImageView ivPassword = null;
	
	/**
	 * Optional prefill: when set before the view is created, its username and email are copied
	 * into the fields.
	 */
	private User user = null;
	
	/**
	 * Created on the first register tap and reused for later attempts; syncDone compares it by
	 * identity to tell which request finished.
	 */
	private SyncHandlerRegister handlerRegister = null;
	
	/**
	 * Replaced by a new instance on each username check; once that check completes, checkUserName
	 * reports its getUserNameAlreadyExists result.
	 */
	private SyncHandlerCheckUsername handlerCheckUsername = null;
	/**
	 * True when the last finished check found the name taken; it keeps the register button off
	 * even though a check has been done.
	 */
	private boolean usernameCheckError = false;

	/**
	 * Posts the delayed username check; each username edit cancels the pending post and schedules
	 * a new one.
	 */
	private Handler checkingHandler = new Handler();

	/**
	 * Set only while a registration request runs; onStop uses its presence to decide whether to
	 * cancel that request.
	 */
	private ProgressDialog progessDialog = null;

	/**
	 * Set only by a successful username check in syncDone and cleared by any username edit; while
	 * false, checkUserName starts a request instead of returning a result.
	 */
	private boolean userNameAlreadyChecked = false;
	
	/**
	 * Time of the latest username edit; with editTimeMargin of 1500 ms it defines the quiet period
	 * before the name is checked.
	 */
	private Long last_text_edit = System.currentTimeMillis();
	private Long editTimeMargin = 1500l;
	
	private ProgressBar checkUsernamePB = null;
	/**
	 * True from the start of a username request until its syncDone; it keeps the focus listener
	 * from showing the red icon for a name still being checked.
	 */
	private boolean checkingUsername = false;
	
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Register");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_register, container, false);
	}


	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		

		edUserName = (EditText) view.findViewById(R.id.et_username_register);
		edEmail = (EditText) view.findViewById(R.id.et_email_register);
		edPassword = (EditText) view.findViewById(R.id.et_password_register);
		
		btnRegister = (Button) view.findViewById(R.id.btnRegister);
		TextView tvInfoRegistro = (TextView) view.findViewById(R.id.tvInfoRegistro);

		ivUserName = (ImageView) view.findViewById(R.id.iv_username_register);
		ivEmail = (ImageView) view.findViewById(R.id.iv_email_register);
		ivPassword = (ImageView) view.findViewById(R.id.iv_password_register);
		
		CheckBox passwordShowCheckbox = (CheckBox) view.findViewById(R.id.passwordShowCheckBox);
		
		this.checkUsernamePB = (ProgressBar) view.findViewById(R.id.pb_username_register);
		
		// Stays off until checkRegisterButtonStatus finds a finished username check and valid
		// fields.
		btnRegister.setEnabled(false);
		
		if (user != null) {
			edUserName.setText(user.getUserName());
			edEmail.setText(user.getMail());
		}
		
		
		// Two strings are joined by a space, and the part from registerInfo2 onward becomes a link
		// to the usage conditions; the index check skips the link if that text is not found.
		tvInfoRegistro.setText(getString(R.string.registerInfo1) + " " + getString(R.string.registerInfo2));
		
		String total = tvInfoRegistro.getText().toString();
		int index = total.indexOf(getString(R.string.registerInfo2));
		
		if (index >= 0) {
			String clicableText = total.substring(index);
			Globals.clickify(tvInfoRegistro, clicableText, new ClickSpan.OnClickListener() {
				@Override
				public void onClick() {
					UsageConditionsFragment fr = new UsageConditionsFragment();
					WRUtils.FragmentTransition((BaseActivity) RegisterFragment.this.getActivity(), R.id.container, fr, "fragment-usage-conditions", true);
				}
			});
		}

		//check username
		edUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (v == edUserName) {
					
					// On leaving the field, checkUserName itself starts the server check if the
					// name was not checked yet; it then returns false with checkingUsername set,
					// so the icon is left alone. A true result means a finished check found the
					// name free, so the green icon from syncDone stays. An empty name gets the
					// neutral icon, and a name with a space gets the red one.
					if (!hasFocus) {
						
						if (checkUserName()) {
							if(!userNameAlreadyChecked){
								ivUserName.setImageResource(R.drawable.user_blue);
							}
						} else {
							if (edUserName.length() == 0) {
								ivUserName.setImageResource(R.drawable.user_blue);	
							} else {
								//only change image if it's not being checked
								if(!checkingUsername)
									ivUserName.setImageResource(R.drawable.user_red);
							}
							
						}
						
					}
				}
			}
		});
		
		edUserName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter re-evaluates the button; returning false lets the field still handle the
				// key.
				if (keyCode == KeyEvent.KEYCODE_ENTER)  
					checkRegisterButtonStatus();
					
				return false;
			}
		});
		
		edUserName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		
		edUserName.addTextChangedListener(new TextWatcher() {
			
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit invalidates the previous check: the button is disabled, the icon reset
				// and both check flags cleared, so a stale result cannot enable registration.
				btnRegister.setEnabled(false);
				btnRegister.setBackgroundColor(Color.GRAY);
				ivUserName.setImageResource(R.drawable.user_blue);
				userNameAlreadyChecked = false;
				usernameCheckError = false;
				
				// Typing "rider" quickly drops each pending check and reschedules it 1500 ms after
				// the last key, so one request is sent rather than five.
				checkingHandler.removeCallbacks(input_finish_checker);
				last_text_edit = System.currentTimeMillis();
				checkingHandler.postDelayed(input_finish_checker, editTimeMargin);
            }
			
			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
			
			@Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		//check email
		edEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (v == edEmail) {
					
					if (!hasFocus) {
						
						// checkEmail(true) shows an error dialog for a badly formatted address; an
						// empty field just returns to the neutral icon.
						if (checkEmail(true)) {

							ivEmail.setImageResource(R.drawable.mail_green);
							
						} else {
							
							if (edEmail.length() == 0) {
								
								ivEmail.setImageResource(R.drawable.mail_blue);
									
							} else {
								
								ivEmail.setImageResource(R.drawable.mail_red);
								
							}
							
						}
						
					}
					
				}
				
				
			}
		});
		
		edEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button goes off at once during an edit; afterTextChanged turns it back on
				// only if every check passes.
				btnRegister.setEnabled(false);
				btnRegister.setBackgroundColor(Color.GRAY);
            }
			
			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
			
			@Override
            public void afterTextChanged(Editable s) {
				checkRegisterButtonStatus();
            }
        });
		
		//check password
		edPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
			
			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
			
			@Override
            public void afterTextChanged(Editable s) {
				
				// Only emptiness is checked, so any single character turns the icon green.
				if (checkPassword())
					ivPassword.setImageResource(R.drawable.lock_green);
				else {
					if (edPassword.length() == 0)
						ivPassword.setImageResource(R.drawable.lock_blue);
					else
						ivPassword.setImageResource(R.drawable.lock_red);
					}
				
				checkRegisterButtonStatus();
				
            }
        });
		
		//show password
		passwordShowCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					edPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				else
					edPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});
		
		//button listener
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
		
		btnRegister.setBackgroundColor(Color.GRAY);
	}

	

	@Override
	public void onStop() {
		// A dialog exists only while a registration runs, so that request is cancelled here; its
		// syncDone then sees getCancelled and shows no error dialog.
		if (this.progessDialog != null) {
			if (handlerRegister != null)
				handlerRegister.cancel();
			
			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onStop();
	}
	
	

	boolean isValidEmailAddress(String email) {
    	
		Pattern p = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher m = p.matcher(email);
		return m.matches();
	}


	/**
	 * Returns false without a request when the name is empty or contains a space. If the name is
	 * not yet checked, it starts an asynchronous server check, shows the progress bar and locks
	 * the field until syncDone, returning false meanwhile. Once checked, it returns true only if
	 * that check found the name free.
	 */
	private boolean checkUserName() {
		
		boolean result = false;
		
		//no user name and username with spaces are not allowed
		if ((edUserName.getText().toString().length() != 0) &&
				(!edUserName.getText().toString().contains(" "))) {
			
			if (userNameAlreadyChecked == false) {
					
				handlerCheckUsername = new SyncHandlerCheckUsername(getActivity(), this);
				handlerCheckUsername.setUsername(edUserName.getText().toString());
				handlerCheckUsername.start();
				checkUsernamePB.setVisibility(View.VISIBLE);
				checkingUsername = true;
				edUserName.setEnabled(false);
				
			} else {
				
				if (handlerCheckUsername.getUserNameAlreadyExists())
					result = false;
				else
					result = true;
				
			}
		}
		
		return result;
	}
	
	/**
	 * Empty input fails without output; showOutput decides whether a bad format also raises a
	 * dialog, which the focus listener asks for and checkFields does not.
	 */
	private boolean checkEmail(boolean showOutput) {

		boolean result = false;
		
		if (edEmail.getText().toString().length() != 0) {			
			
			if (!isValidEmailAddress(edEmail.getText().toString())) {
				if (showOutput)
					Globals.showDialog(getActivity(), R.string.error, R.string.mailFormatNotCorrectErrorMessage);
			} else {
				result = true;
			}
		}
		
		return result;
		
	}
	
	private boolean checkPassword() {
		
		boolean result = false;
	
		if (edPassword.getText().toString().length() != 0)			
			result = true;
	
		return result;
		
	}
	
	/**
	 * The username gate comes first, so checkFields, which goes through checkUserName, only runs
	 * after a check has finished and never starts a new request from here.
	 */
	private void checkRegisterButtonStatus() {
		
		if(!userNameAlreadyChecked || usernameCheckError){
			btnRegister.setEnabled(false);
			btnRegister.setBackgroundColor(Color.GRAY);
			return;
		}
		
		if (checkFields()) {
			btnRegister.setEnabled(true);
			btnRegister.setBackgroundResource(R.drawable.bg_selector_login_button);
		} else {
			btnRegister.setEnabled(false);
			btnRegister.setBackgroundColor(Color.GRAY);
		}
	}
	
	private void doRegister() {
	
		
		checkFields();
		// Hides the keyboard of whichever field has focus before the spinner appears.
		if (edUserName.isFocused())
			AndroidUtils.hideKeyboard(getActivity(), edUserName);
		else if (edEmail.isFocused())
			AndroidUtils.hideKeyboard(getActivity(), edEmail);
		else if (edPassword.isFocused())
			AndroidUtils.hideKeyboard(getActivity(), edPassword);
		else if (edRepeatPassword != null && edRepeatPassword.isFocused())
			AndroidUtils.hideKeyboard(getActivity(), edRepeatPassword);
		
		if (this.handlerRegister == null) {
			this.handlerRegister = new SyncHandlerRegister(getActivity(), this);
		}
		
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
		handlerRegister.setUserName(edUserName.getText().toString());
		handlerRegister.setEmail(edEmail.getText().toString());
		handlerRegister.setPassword(edPassword.getText().toString());
		// The country sent is the region of the device's default locale, such as ES for a Spanish
		// locale.
		String countryCode = Locale.getDefault().getCountry();
		WRLog.e("code", "countrycode: " + countryCode);
		handlerRegister.setCountryCode(countryCode);
		handlerRegister.setHasMoto(false);
		
		handlerRegister.start();
		
		
	}

	/**
	 * Navigation to the welcome screen waits until the user confirms the verification-mail dialog.
	 */
	private void registerSuccessfull() {
		
		Globals.showDialogWithButton(getActivity(), R.string.information, R.string.verificationMailSentAlertMessage,
				R.string.ok, new DialogInterface.OnClickListener() {
					
				    @Override
			        public void onClick(DialogInterface dialog, int which) {
				    	
				    	dialog.dismiss();
				    	
				    	WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new WelcomeFragment(), "fragment-welcome", false);
				    }
			    });
		
	}
	
	private boolean checkFields() {
		return checkUserName() && checkEmail(false) && checkPassword();
	}

	@Override
	public void syncDone(boolean result, SyncHandler handler) {
		
		// Results that arrive after the fragment is detached are dropped without touching views or
		// the activity.
		if (isAdded()) {
			if (result == true) {
				
				if (handler == handlerCheckUsername) {
					SyncHandlerCheckUsername handlerCheck = (SyncHandlerCheckUsername) handler;
					
					
					if (handlerCheck.getUserNameAlreadyExists() == false) {
						usernameCheckError = false;
						ivUserName.setImageResource(R.drawable.user_green);
					} else {
						usernameCheckError = true;
						ivUserName.setImageResource(R.drawable.user_red);
					}
					// Marking the name checked before checkRegisterButtonStatus lets the button
					// logic use this result; a taken name still keeps the button off through
					// usernameCheckError.
					checkingUsername = false;
					userNameAlreadyChecked = true;
					checkRegisterButtonStatus();
					checkUsernamePB.setVisibility(View.INVISIBLE);
					edUserName.setEnabled(true);
				} else if (handler == handlerRegister) {
					
					// The returned user becomes the current user, and its id, name and units are
					// saved through Globals before the device token is updated.
					User user = handlerRegister.user;
					UserManagerWeRide.getInstance(getActivity()).setUser(user);
					
					Globals.setUserData(getActivity(), user.getUserID(),
							user.getUserName(), user.getUserUnits());
					
					UserManagerWeRide.getInstance(getActivity()).updateDeviceToken();
					registerSuccessfull();
				}
			} else {
				
				// A failed check leaves userNameAlreadyChecked false, so the button stays off
				// until another check succeeds.
				if (handler == handlerCheckUsername) {
					checkingUsername = false;
					checkUsernamePB.setVisibility(View.INVISIBLE);
					edUserName.setEnabled(true);
				}
				// Cancelled requests, such as those cancelled in onStop, show no dialog; otherwise
				// the handler's own message is preferred over the generic connection error.
				if (handler.getCancelled() == false) {
				
					if (handler.getErrorMessage().length() > 0) 
						Globals.showDialog(this.getActivity(), R.string.error, handler.getErrorMessage());
					else 
						Globals.showDialog(this.getActivity(), R.string.error, R.string.connectionErrorMsg);
					
				}
			}
			
			if (progessDialog != null) {
				progessDialog.dismiss();
				progessDialog = null;
			}
			
		}
		
	}
	
	//Runnable that checks if username has ended with proper blanking time
		private Runnable input_finish_checker = new Runnable() {
		    public void run() {
		    	 // This time test is a second guard besides removeCallbacks: with edits at t=1000
		    	 // and t=1800 ms, only the run at 3300 ms passes, since 3300 ≥ 1800 + 1500. A name
		    	 // already checked is not sent again.
		    	 if (System.currentTimeMillis() >= (last_text_edit + editTimeMargin) 
		    			 && !userNameAlreadyChecked) {
		    		 checkUserName();
		         }
		    }
		};
		
}
