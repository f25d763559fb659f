/*
 * Shows links to the terms and conditions and the privacy policy, and asks the user to accept both
 * before opening the dashboard. onCreate reads the stored record. If that record can be shown, it
 * is drawn at once and then refreshed from the server in the background; otherwise the screen
 * shows a loading state and waits for the server. loadTermsAndConditions merges the block it
 * receives with the stored record, clears the acceptance of any part that changed, saves the
 * record and redraws through showTermsValues. A 401 from the server opens a login dialog; the
 * credentials entered are saved as the user record and the fetch is repeated. setVisibility is the
 * one place that switches which sections appear.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.termsandconditions.TermsAndConditionsBlock;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.termsandconditions.TermsAndConditionsUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.AbstractServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.MainServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.StaticCredentialProvider;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TermsAndConditionsDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.NotificationUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.UserUtil;
import de.alrevio.peppergis.mobile.proto.Mobile;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Each step reads the stored record through a new DAO and releases that DAO in a finally block, so
 * no DAO is held across callbacks or between the background fetch and a click.
 */
public class TermsAndConditionActivity extends AppCompatActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.termsandconditions_main);
    	// block stays null when nothing is stored; that null goes to isShowable unchanged.
    	TermsAndConditionsBlock block=null;
    	MainDao dao=null;
    	TermsAndConditionsDo termsAndConditions;
		// The finally block releases the DAO even if the read throws, and the exception then
		// propagates out of onCreate.
		try{
			dao=MainDaoImpl.newInstance(this,true);
			termsAndConditions=dao.getTermsAndConditions();
		}finally{
			if(dao!=null){
				dao.release();
			}
		}
    	((Button)findViewById(R.id.mainAccept)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                TermsAndConditionActivity.this.updateTermsAndConditionsDoToChecked();
                Intent intent = new Intent(TermsAndConditionActivity.this,DashBoardActivity.class);
                intent.putExtra("runSyncImmediate",true);
                TermsAndConditionActivity.this.startActivity(intent);
			}
		});
    	final CheckBox termsAndConditionsCheckBox=(CheckBox)findViewById(R.id.mainTermsAndConditionsChecked);
    	final CheckBox policyCheckBox=(CheckBox)findViewById(R.id.mainPolicyChecked);
    	// Both checkboxes share this listener, so Accept is enabled only while both are ticked.
    	// With terms ticked and policy unticked, Accept is disabled and gets the red border.
    	View.OnClickListener checkListener=new View.OnClickListener() {
			public void onClick(View arg0) {
				boolean checked1=termsAndConditionsCheckBox.isChecked() && policyCheckBox.isChecked();
				TermsAndConditionActivity.this.setAcceptEnabled(checked1);
			}
		};
    	termsAndConditionsCheckBox.setOnClickListener(checkListener);
    	policyCheckBox.setOnClickListener(checkListener);
    	// These defaults of false leave both boxes unticked when no record is stored.
    	boolean termsAndConditionsChecked=false;
    	boolean policyChecked=false;
    	if(termsAndConditions!=null){
    		block=TermsAndConditionsUtil.getBlockFromDo(termsAndConditions);
    		termsAndConditionsChecked=termsAndConditions.getTermsAndConditionsChecked();
    		policyChecked=termsAndConditions.getPolicyChecked();
    	}
    	// If nothing can be shown, a forced load shows only the loading view and reports failures.
    	// Otherwise the stored values appear at once and a non-forced refresh follows; if that
    	// refresh fails, the stored view stays as it is.
    	if(!TermsAndConditionsUtil.isShowable(block)){
    		loadTermsAndConditions(true);
    	}else{
    		this.showTermsValues(block,termsAndConditionsChecked, policyChecked);
    		this.loadTermsAndConditions(false);
    	}
    }

    /**
     * The record is read fresh here rather than reused from onCreate, so changes the background
     * fetch saved, such as new URLs, are kept and only the two flags are set.
     */
    private void updateTermsAndConditionsDoToChecked(){
        MainDao dao=null;
        try{
            dao=MainDaoImpl.newInstance(this,false);
            TermsAndConditionsDo termsAndConditions=dao.getTermsAndConditions();
            if(termsAndConditions!=null){
                termsAndConditions.setPolicyChecked(true);
                termsAndConditions.setTermsAndConditionsChecked(true);
                dao.saveOrUpdate(termsAndConditions);
            }
        }finally{
            if(dao!=null){
                dao.release();
            }
        }
    }

    /**
     * Each non-blank URL becomes a link that opens it with ACTION_VIEW. The method then shows only
     * those links plus the buttons, hides the loading and error views, and restores the checkbox
     * states and Accept.
     */
    final void showTermsValues(final TermsAndConditionsBlock termsAndConditionsBlock,boolean termsAndConditionsChecked,boolean policyChecked){
        final String termsAndConditionsUrl=termsAndConditionsBlock.getTermsAndConditionsUrl();
        final String policyUrl=termsAndConditionsBlock.getPolicyUrl();
        boolean showTermsAndConditions=false;
        boolean showPolicy=false;
        boolean showTermsAndConditionsUrl=false;
        boolean showPolicyUrl=false;
        String termsAndConditionsText=null;
        if(!StringUtil.isBlank(termsAndConditionsText)){
        	WebView termsAndConditionsTextWV=(WebView)findViewById(R.id.mainTermsAndConditionsText);
        	termsAndConditionsTextWV.getSettings().setJavaScriptEnabled(true);
        	termsAndConditionsTextWV.loadDataWithBaseURL("", termsAndConditionsText, "text/html", "UTF-8", "");
            showTermsAndConditions=true;
        }
        if(!StringUtil.isBlank(termsAndConditionsUrl)){
            TextView termsAndConditionsUrlTV=(TextView)findViewById(R.id.mainTermsAndConditionsUrl);
            // The link label is fixed resource text underlined from index 0 to its length; the URL
            // itself is used only when the label is clicked.
            SpannableString content = new SpannableString(this.getResources().getString(R.string.termsAndConditions));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            termsAndConditionsUrlTV.setText(content);
            termsAndConditionsUrlTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(termsAndConditionsUrl));
                    TermsAndConditionActivity.this.startActivity(intent);
                }
            });
            showTermsAndConditionsUrl=true;
        }

        String policyText=null;
        if(!StringUtil.isBlank(policyText)){
        	WebView policyTextWV=(WebView)findViewById(R.id.mainPolicyText);
        	policyTextWV.getSettings().setJavaScriptEnabled(true);
        	policyTextWV.loadDataWithBaseURL("", policyText, "text/html", "UTF-8", "");
            showPolicy=true;
        }
        if(!StringUtil.isBlank(policyUrl)){
            TextView policyUrlTV=(TextView)findViewById(R.id.mainPolicyUrl);
            SpannableString content = new SpannableString(this.getResources().getString(R.string.policy));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            policyUrlTV.setText(content);
            policyUrlTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(policyUrl));
                    TermsAndConditionActivity.this.startActivity(intent);
                }
            });
            showPolicyUrl=true;
        }
        // A null error hides the error view. The accept argument true shows the button area, and
        // loading false hides the spinner.
        this.setVisibility(null,showTermsAndConditionsUrl,showTermsAndConditions,showPolicyUrl,showPolicy,true,false);
    	((CheckBox)findViewById(R.id.mainTermsAndConditionsChecked)).setChecked(termsAndConditionsChecked);
    	((CheckBox)findViewById(R.id.mainPolicyChecked)).setChecked(policyChecked);
    	// setChecked does not fire the checkboxes' click listener, so Accept must be enabled here
    	// directly, using the same both-ticked rule.
    	this.setAcceptEnabled(policyChecked && termsAndConditionsChecked);
    }
    
    /**
     * The enabled state and the background always change together: green border when enabled, red
     * border when disabled.
     */
    private void setAcceptEnabled(boolean acceptEnabled){
		Button buttonOk=(Button)findViewById(R.id.mainAccept);
		buttonOk.setEnabled(acceptEnabled);
		int backGroundResourceId=acceptEnabled?R.drawable.light_green_rounded_corner_border:R.drawable.dark_red_rounded_corner_border;
		buttonOk.setBackgroundResource(backGroundResourceId);
    }

    /**
     * With forced true, only the loading view is visible while the request runs. The Handler posts
     * to the looper of the calling thread, so the request starts after the current work on that
     * thread finishes, for example after onCreate returns.
     */
    private void loadTermsAndConditions(final boolean forced){
    	if(forced){
    		this.setVisibility(null,false,false,false,false,false,true);
    	}
		Handler handler=new Handler();
		handler.post(()->{
            new MainServerRequestObjectImpl(TermsAndConditionActivity.this,true).fetchTermsAndConditions(new ServerRequestResultHandler() {
                @Override
                public void handleResult(byte[] response) {
                    TermsAndConditionsBlock block = null;
                    TermsAndConditionsBlock deviceBlock=null;
                    boolean termsAndConditionsChecked=false;
                    boolean policyChecked=false;
                    boolean connectionError=false;
                    try{
                        block = TermsAndConditionsUtil.getBlockFromMessage(response);
                    } catch (InvalidProtocolBufferException e) {
                        if(forced){
                            setVisibility(R.string.errorNoConnectionToServer,false,false,false,false,false,false);
                            connectionError=true;
                        }
                    }
                    if(!connectionError){
                        MainDao dao=null;
                        try{
                            dao=MainDaoImpl.newInstance(TermsAndConditionActivity.this,false);
                            TermsAndConditionsDo termsAndConditions=dao.getTermsAndConditions();
                            // There are four cases. If both are null, nothing is saved and
                            // deviceBlock stays null, which leads to the no-terms error. Stored
                            // only shows the stored record. Server only creates a new record. Both
                            // present compares them.
                            if(termsAndConditions!=null || block!=null){
                                if(termsAndConditions!=null){
                                    if(block==null){
                                        deviceBlock=TermsAndConditionsUtil.getBlockFromDo(termsAndConditions);
                                        termsAndConditionsChecked=termsAndConditions.getTermsAndConditionsChecked();
                                        policyChecked=termsAndConditions.getPolicyChecked();
                                    }else{
                                        deviceBlock=TermsAndConditionsUtil.getBlockFromDo(termsAndConditions);
                                        // the stored version is replaced when the server sends a different one; changed parts must be accepted again
                                        Tupel<Boolean, Boolean> equals=TermsAndConditionsUtil.equals(block,deviceBlock);
                                        boolean termsAndConditionEquals=equals.getElement1();
                                        boolean policyEquals=equals.getElement2();
                                        // Example: the server's policy URL differs and its terms
                                        // are equal. Both texts are cleared and both URLs are
                                        // copied from the server, but only the policy flag resets
                                        // to false, so the user must tick policy again while terms
                                        // stays ticked.
                                        if(!termsAndConditionEquals || !policyEquals){
                                            termsAndConditions.setTermsAndConditionsText(null);
                                            termsAndConditions.setTermsAndConditionsUrl(block.getTermsAndConditionsUrl());
                                            termsAndConditions.setPolicyText(null);
                                            termsAndConditions.setPolicyUrl(block.getPolicyUrl());
                                            if(!termsAndConditionEquals){
                                                termsAndConditions.setTermsAndConditionsChecked(false);
                                            }
                                            if(!policyEquals){
                                                termsAndConditions.setPolicyChecked(false);
                                            }
                                            dao.saveOrUpdate(termsAndConditions);
                                            // deviceBlock is rebuilt from the saved record so the
                                            // screen shows exactly what was stored.
                                            deviceBlock=TermsAndConditionsUtil.getBlockFromDo(termsAndConditions);
                                        }
                                        termsAndConditionsChecked=termsAndConditions.getTermsAndConditionsChecked();
                                        policyChecked=termsAndConditions.getPolicyChecked();
                                    }
                                }else{
                                    // A first record built from the server block leaves both flags
                                    // unticked, because the checked variables keep their false
                                    // defaults in this branch.
                                    termsAndConditions=new TermsAndConditionsDo(new InternalStorageHandler(TermsAndConditionActivity.this),block.getTermsAndConditionsUrl(),null,block.getPolicyUrl(),null,false,false);
                                    dao.saveOrUpdate(termsAndConditions);
                                    deviceBlock=TermsAndConditionsUtil.getBlockFromDo(termsAndConditions);
                                }
                            }
                        }finally{
                            if(dao!=null){
                                dao.release();
                            }
                        }
                        // This check also runs on a non-forced refresh, so a result that cannot be
                        // shown replaces the stored view with the no-terms error.
                        if(!TermsAndConditionsUtil.isShowable(deviceBlock)){
                            setVisibility(R.string.errorNoTermsAndConditionsSet,false,false,false,false,false,false);
                        }else{
                            showTermsValues(deviceBlock,termsAndConditionsChecked, policyChecked);
                        }
                    }
                }

                @Override
                public void handleResult(String response) {

                }

                @Override
                public void handleCommunicationException(CommunicationException exception) {
                    Integer statusCode=exception.getStatusCode();
                    // On a 401, the login dialog opens with empty fields and the reload after
                    // login is forced. For other errors, a message appears only on a forced load;
                    // during a background refresh the stored view stays.
                    if(statusCode!=null && statusCode==401){
                        authenticateAndRetry("","",true);
                    }else {
                        if(forced){
                            TermsAndConditionActivity.this.setVisibility(R.string.errorNoConnectionToServer,false,false,false,false,false,false);
                        }
                    }
                }
            });
        });
    }

    /**
     * All sections, the loading view included, are hidden while the dialog is open. login and
     * password fill the fields, so after a failed attempt the user sees what they entered.
     */
    final void authenticateAndRetry(String login,String password, final boolean forced){
    	this.setVisibility(null,false,false,false,false,false,false);
		final Dialog dialog = new Dialog(this);
		// The transparent window background lets the shape of the dialog layout show without the
		// default frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.termsandconditions_login);
		// A tap outside keeps the dialog; back leaves the screen with it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(d -> finish());
		((EditText)dialog.findViewById(R.id.loginLogin)).setText(login);
		((EditText)dialog.findViewById(R.id.loginPassword)).setText(password);
		Button buttonOk=(Button)dialog.findViewById(R.id.loginOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText loginET=(EditText)dialog.findViewById(R.id.loginLogin);
				EditText passwordET=(EditText)dialog.findViewById(R.id.loginPassword);
				String login = loginET.getText().toString();
				String password = passwordET.getText().toString();
				TermsAndConditionActivity.this.storeUserDataAndRetry(login,password, forced);
				dialog.dismiss();
			}
		});			
		dialog.show();
    }

    /**
     * The credentials serve only this request, through a StaticCredentialProvider. On success, the
     * user record is replaced and the terms are loaded again with forced true.
     */
    private void storeUserDataAndRetry(final String login,final String password,final boolean forced){
		StaticCredentialProvider credentialProvider=new StaticCredentialProvider(login,password);
		new MainServerRequestObjectImpl(this,true,credentialProvider).fetchUserData(new AbstractServerRequestResultHandler(this, ConfigurationActivity.class) {
			
			@Override
			public void handleResult(byte[] result) {
				try {
					// A parse failure goes to handleCommunicationException below, which reopens
					// the login dialog.
					Mobile.UserData userData = Mobile.UserData.parseFrom(result);
					MainDao dao=null;
					try{
						UserDo ud = UserUtil.createUserDoFromUserData(userData,null,new InternalStorageHandler(TermsAndConditionActivity.this), forced);
						ud.setLogin(login);
						ud.setPassword(password);
						ud.setGpsActive(true);
						dao=MainDaoImpl.newInstance(TermsAndConditionActivity.this,false);
						UserDo userDo = dao.getUserDo();
						// The existing user is deleted before the new one is saved, so the new one
						// replaces it rather than being added beside it.
						if (userDo != null) {
							dao.delete(userDo);
						}
						dao.saveOrUpdate(ud);
					}finally{
						if(dao!=null){
							dao.release();
						}
					}
					// The reload is forced, so if it fails the error message appears instead of an
					// empty screen.
					loadTermsAndConditions(true);
				} catch (InvalidProtocolBufferException e1) {
					handleCommunicationException(new CommunicationException(e1));
				}
			}
			
			@Override
			public void handleCommunicationException(CommunicationException exception) {
				Integer statusCode=exception.getStatusCode();
				if(statusCode!=null && statusCode==401){
					// A 401 produces a notification with the authentication error; any other
					// status goes to the base handler.
					NotificationUtil.showNotification(getContext(),TermsAndConditionActivity.class,NotificationUtil.ERROR_ID,TermsAndConditionActivity.this.getResources().getString(R.string.error),TermsAndConditionActivity.this.getResources().getString(R.string.authenticationError));
				}else{
					super.handleCommunicationException(exception);
				}
				// In every error case, the dialog reopens with the values just entered, so the
				// user can correct them.
				authenticateAndRetry(login, password,true);
			}
		});		
    }

    /**
     * A null error hides the error view. Each boolean shows or hides one view, and GONE removes a
     * view from the layout. For example, passing errorNoConnectionToServer with all flags false
     * leaves only that message visible.
     */
    final void setVisibility(Integer error, boolean termsAndConditionsUrl,boolean termsAndConditionsText,boolean policyUrl, boolean policyText, boolean accept,boolean loading){
    	TextView errorTV=(TextView)findViewById(R.id.mainError); 
    	TextView termsAndConditionsUrlTV=(TextView)findViewById(R.id.mainTermsAndConditionsUrl);
    	WebView termsAndConditionsTextWV=(WebView)findViewById(R.id.mainTermsAndConditionsText);
    	TextView policyUrlTV=(TextView)findViewById(R.id.mainPolicyUrl);
    	WebView policyTextWV=(WebView)findViewById(R.id.mainPolicyText);
    	View buttonsV=this.findViewById(R.id.mainButtons);
    	View loadingV=this.findViewById(R.id.mainLoading);
    	if(error==null){
    		errorTV.setVisibility(View.GONE);
    	}else{
    		errorTV.setVisibility(View.VISIBLE);
    		errorTV.setText(error);
    	}
    	termsAndConditionsUrlTV.setVisibility(termsAndConditionsUrl?View.VISIBLE:View.GONE);
    	termsAndConditionsTextWV.setVisibility(termsAndConditionsText?View.VISIBLE:View.GONE);
    	policyUrlTV.setVisibility(policyUrl?View.VISIBLE:View.GONE);
    	policyTextWV.setVisibility(policyText?View.VISIBLE:View.GONE);
    	buttonsV.setVisibility(accept?View.VISIBLE:View.GONE);
    	loadingV.setVisibility(loading?View.VISIBLE:View.GONE);
    }
    
	/**
	 * Back sends an ACTION_MAIN intent with CATEGORY_HOME without calling super, so the user goes
	 * to the home screen instead of the previous screen.
	 */
	@Override
	public void onBackPressed() {	
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
}
