/*
 * Adds, edits or re-authorizes a Google Drive storage entry; the intent extras choose the mode.
 * With no "name" extra it adds an entry, fetching an OAuth token for the passed email on a
 * background thread. With "name" alone it edits the stored entry, whose scheme and shared folder
 * may change but whose token is reused. With "replace" as well it fetches a fresh token and
 * overwrites the entry. Three radio buttons pick the scheme (gdrv, gdr2, gdr3); buildPath packs
 * scheme, folder, token and email into one URL that saveStorage checks and stores, and the result
 * goes back in the "url" extra.
 */
package my.onedrive;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

import app.archive.GoogleDriveHelper;
import app.archive.StorageConstants;
import my.garlelio.AdBannerManager;
import my.garlelio.AppUtils;
import my.garlelio.MainActivity;
import my.garlelio.MessageDialog;
import my.garlelio.ShareUtils;
import my.garlelio.StorageUtils;
import my.maru2.R;

public class AddGDriveActivity extends Activity
{
	private EditText nameEdit;
	EditText addrEdit;
	Button saveButton;
	Button closeButton;
	/**
	 * Set from the presence of the "name" extra; onCreate tests replaceMode first, so the replace
	 * branch wins when both hold.
	 */
	boolean editMode;
	/**
	 * True while the background token request runs; cleared in its finally block. saveStorage
	 * refuses to save while it is set.
	 */
	boolean authBusy;
	boolean replaceMode;
	TextView logView;

	RadioButton privateRadio;
	RadioButton sharedRadio;
	RadioButton publicRadio;

	String email;
	/**
	 * Folder shown when the screen opened: "/" unless the stored entry uses the public scheme, in
	 * which case it is the decoded folder link.
	 */
	String defaultPath;
	/**
	 * Stored URL of the entry being edited or replaced; stays "" in add mode, so it never matches
	 * a built URL there.
	 */
	String originalUrl;
	String authToken;

	ViewGroup adContainer;
	AdBannerManager adController;


/**
 * Only edit mode shows "listup", and only while the entry's stored URL (looked up by the name
 * passed in) still starts with the selected scheme. Any scheme change gives "saveclose", and
 * replace mode always does. Add mode leaves the label alone.
 */
private void updateButtonByPath( String path )
{
	if( !replaceMode )
	{
		if( !editMode ) return;
		String scheme = getSelectedScheme();
		String url = StorageUtils.getStorageUrl( path );
		if( url != null && url.startsWith( scheme ) )
		{
			saveButton.setText( R.string.listup );
			return;
		}
	}
	saveButton.setText( R.string.saveclose );
}


/**
 * Called from the text watcher on both the name and address fields. In edit mode, retyping the
 * original folder link (equal to defaultPath) restores "listup"; any other text gives "saveclose".
 */
private void updateButtonByName( String name )
{
	if( !replaceMode )
	{
		if( !editMode || saveButton == null ) return;
		if( name.equals( defaultPath ) )
		{
			saveButton.setText( R.string.listup );
			return;
		}
	}
	saveButton.setText( R.string.saveclose );
}


	/**
	 * Builds the URL the current selection would store and warns when another entry already holds
	 * it. The entry's own originalUrl is excluded, so it never flags itself. It returns early for
	 * the public scheme with a blank address, and before a token exists, leaving the old message
	 * in place. The public address is used as typed here.
	 */
	private void updateSameStorageWarning()
	{
		String scheme = getSelectedScheme();
		String sharePath;
		if( scheme.equals( "gdr3://" ) )
		{
			sharePath = addrEdit.getText().toString();
			if( sharePath.trim().length() == 0 ) return;
		}
		else
			sharePath = "/";

		if( authToken == null ) return;

		scheme = buildPath( scheme, sharePath, authToken );
		String msg;

		if( (msg = StorageUtils.findStorageName( scheme )) != null && !scheme.equals( originalUrl ) )
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			logView.setText( getString( R.string.samestorage3 ).replace( "{0}", msg ) );
		}
		else
			logView.setText( "" );
	}


	final String buildPath( String scheme, String sharePath, String token )
	{
		return scheme + sharePath + StorageConstants.RECORD_SEPARATOR + token + StorageConstants.RECORD_SEPARATOR + email;
	}

	static void disableEditText( EditText t )
	{
		t.setCursorVisible( false );
		t.setEnabled( false );
	}


	/**
	 * Returns the stored URL, or null after showing why it refused. The checks run in this order:
	 * auth still busy, name blank or longer than 8 characters (e.g. "mydrive12" fails), name
	 * already taken in add mode, the name "usb" in any case, then the same URL already stored in
	 * add mode. Replace mode updates the existing entry, otherwise a new one is added; preferences
	 * are then saved.
	 */
	String saveStorage( String scheme, String sharePath, String token )
	{
		if( authBusy )
		{
			// Uses the same neutral colour that onCreate picks for the log, so this is shown as a
			// notice rather than a warning.
			logView.setTextColor( getResources().getColor( (MainActivity.showLast & 0xff00) == 0x100? R.color.mycharcol: R.color.mylightgrey2 ) );
			logView.setText( R.string.requestingauth );
			return null;
		}

		String name = nameEdit.getText().toString();
		String msg;

		if( name.trim().length() == 0 || name.length() > 8 )
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			logView.setText( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.storage_name ) ) );
			return null;
		}
		else if( !editMode && StorageUtils.getStorageUrl( name ) != null )
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			logView.setText( getString( R.string.samestorage ) );
			return null;
		}
		else if( name.equalsIgnoreCase( "usb" ) )
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			logView.setText( getString( R.string.samestorage4 ).replace( "{0}", name ) );
			return null;
		}

		// From here on, scheme holds the full URL that is compared, stored and returned.
		scheme = buildPath( scheme, sharePath, token );
		msg = StorageUtils.findStorageName( scheme );

		if( !editMode && msg != null )  // exclude editgdr mode
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			logView.setText( getString( R.string.samestorage3 ).replace( "{0}", msg ) );
			return null;
		}

		if( replaceMode ) StorageUtils.updateStorage( nameEdit.getText().toString(), scheme );
		else              StorageUtils.addStorage( nameEdit.getText().toString(), scheme );
		MainActivity.savePreferences( this );
		return scheme;
	}


	public void goHelp( View v )
	{
		Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://blog.example/help" ) );
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION );
		startActivity( i );
	}


	String getSelectedScheme()
	{
		// Private is the fallback, so gdrv is returned whenever neither of the other two radios is
		// checked.
		return sharedRadio.isChecked()? "gdr2://": publicRadio.isChecked()? "gdr3://": "gdrv://";
	}


	/**
	 * The previous banner's pending work is cancelled before a new banner is requested; this does
	 * nothing when the layout has no ad container.
	 */
	public void refreshAd()
	{
		if( adContainer == null ) return;
		if( adController != null )
			adController.cancelPending();
		adController = AdBannerManager.getBannerForGroup( adContainer, this );
		adController.resume();
	}


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		AppUtils.applyTheme( this, true );

        int garleLio_id;

		// Screens with a diagonal over 10 use the inline-inflated layout, whose ad container has a
		// different id.
		if( AppUtils.getScreenDiagonalExact( getWindowManager().getDefaultDisplay() ) > 10 )
		{
			setContentView( ShareUtils.inflateInlineLayout( R.layout.remote_settings2, this ) );
			garleLio_id = R.id.garlelio2;
		}
		else
		{
	        setContentView( R.layout.remote_settings2 );
	        garleLio_id = R.id.garlelio;
		}

		adContainer = findViewById( garleLio_id );

		nameEdit = findViewById( R.id.name );
		nameEdit.requestFocus();

		saveButton = findViewById( R.id.bg3 );
		closeButton = findViewById( R.id.bg5 );

		// Shared by the name and address fields: any edit clears the log and recomputes the save
		// button label from the edited text.
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged( Editable editable )
			{
				logView.setText( "" );
				updateButtonByName( editable.toString() );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
			}
		};

		nameEdit.addTextChangedListener( textWatcher );
		privateRadio = findViewById( R.id.prv );
		sharedRadio = findViewById( R.id.shared );
		publicRadio = findViewById( R.id.pub );
		addrEdit = findViewById( R.id.pubaddr );
		addrEdit.addTextChangedListener( textWatcher );
		addrEdit.setHint( "https://drive.google.com/..." );

		logView = findViewById( R.id.log );
		final EditText usernameEdit = findViewById( R.id.username );
		
		Intent intent = getIntent();
		final String name = intent.getStringExtra( "name" );
		editMode = name != null;
		replaceMode = intent.getBooleanExtra( "replace", false );
		originalUrl = "";
		// Defaults for add mode; the edit and replace branches below overwrite them from the
		// stored URL.
		defaultPath = "/";

		// In replace mode the radios are locked to the stored scheme. FLAG_BIT29 means shared and
		// FLAG_BIT30 means public, and the public folder link is shown read-only.
		if( replaceMode )
		{
			email = intent.getStringExtra( "email" );
			originalUrl = StorageUtils.getStorageUrl( name );
			ParsedUrl url = ParsedUrl.parse( originalUrl );
	
			if( (url.flags & StorageConstants.FLAG_BIT29) != 0 )
			{
				privateRadio.setEnabled( false );
	        	privateRadio.setChecked( false );
	        	sharedRadio.setChecked( true );
				publicRadio.setEnabled( false );
			}
			else if( (url.flags & StorageConstants.FLAG_BIT30) != 0 )
			{
				privateRadio.setEnabled( false );
	        	privateRadio.setChecked( false );
	        	sharedRadio.setEnabled( false );
				publicRadio.setChecked( true );
				addrEdit.setVisibility( View.VISIBLE );
				disableEditText( addrEdit );
				defaultPath = ShareUtils.decodeShareUrl( url.folderPath );
				addrEdit.setText( defaultPath );
			}
			else
			{
				sharedRadio.setEnabled( false );
				publicRadio.setEnabled( false );
			}
		}
		else if( !editMode )
			email = intent.getStringExtra( "email" );
		else
		{
			originalUrl = StorageUtils.getStorageUrl( name );
			ParsedUrl url = ParsedUrl.parse( originalUrl );
			usernameEdit.setText( url.email );
			email = url.email;
			authToken = url.token;
			
			if( (url.flags & StorageConstants.FLAG_BIT29) != 0 )
	        {
	        	privateRadio.setChecked( false );
	        	sharedRadio.setChecked( true );
	        }
	        else if( (url.flags & StorageConstants.FLAG_BIT30) != 0 )
	        {
	        	publicRadio.setChecked( true );
	        	privateRadio.setChecked( false );
				addrEdit.setVisibility( View.VISIBLE );
	        	defaultPath = ShareUtils.decodeShareUrl( url.folderPath );
				addrEdit.setText( defaultPath );
	        }
		}

		// Each listener unchecks the other two radios itself, then refreshes the button label and
		// the duplicate warning for the new scheme.
		privateRadio.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged( CompoundButton c, boolean checked )
		    {
	            if( checked )
	            {
					sharedRadio.setChecked( false );
					publicRadio.setChecked( false );
					addrEdit.setVisibility( View.INVISIBLE );
					logView.setText( "" );
					updateButtonByPath( name );
					updateSameStorageWarning();
	            }
		    }
		} );

		sharedRadio.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged( CompoundButton c, boolean checked )
		    {
	            if( checked )
	            {
					privateRadio.setChecked( false );
					publicRadio.setChecked( false );
					addrEdit.setVisibility( View.INVISIBLE );
					logView.setText( "" );
					updateButtonByPath( name );
					updateSameStorageWarning();
	            }
		    }
		} );


		publicRadio.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged( CompoundButton c, boolean checked )
		    {
	            if( checked )
	            {
	    			privateRadio.setChecked( false );
	    			sharedRadio.setChecked( false );
					addrEdit.setVisibility( View.VISIBLE );
					// Clearing the address fires the text watcher, so the button label is
					// recomputed against the empty text.
					addrEdit.setText( "" );
	                logView.setText( "" );
					updateButtonByPath( name );
					updateSameStorageWarning();
	            }
		    }
		} );

		disableEditText( usernameEdit );
		usernameEdit.setTextColor( getResources().getColor( R.color.mylightgrey4 ) );
		if( editMode || replaceMode )
			nameEdit.setTextColor( getResources().getColor( R.color.mylightgrey4 ) );

		if( adContainer != null )
			adContainer.setVisibility( View.VISIBLE );

        saveButton.setBackgroundResource( AppUtils.getCoverDrawableId() );
        saveButton.setTextColor( AppUtils.getHighlightColor() );
        logView.setTextColor( getResources().getColor( (MainActivity.showLast & 0xff00) == 0x100? R.color.mycharcol: R.color.mylightgrey2 ) );

		// authBusy is set before the background request starts, so a save attempted meanwhile only
		// shows the "requesting" notice.
		if( replaceMode )
		{
			((TextView) findViewById( R.id.title )).setText( getString( R.string.editgdr ) + "("  + getString( R.string.reauth ) + ")" );
			disableEditText( nameEdit );
			nameEdit.setText( name );
			authBusy = true;
			AppUtils.runInBackground( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The request asks for profile, email and full Drive scope for the stored
						// account; it runs off the UI thread, and all view updates go through
						// runOnUiThread.
						authToken = GoogleAuthUtil.getToken(
								getApplicationContext(),
								new Account( email, "com.google" ),
								"oauth2:profile email https://www.googleapis.com/auth/drive"
								);
					}
					catch( Exception e  )
					{
						runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								logView.setTextColor( getResources().getColor( R.color.warn_text ) );
								logView.setText( R.string.addnotgdrive );
							}
						} );
						// The finally block still runs after this return, so authBusy is cleared
						// on failure too.
						return;
					}
					finally
					{
						authBusy = false;
					}

					runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							logView.setText( R.string.reauth_desc3 );
							// If no token came back, the save and close buttons are not given the
							// handlers below.
							if( authToken != null )
							{
								usernameEdit.setText( email );
								saveButton.setOnClickListener( new View.OnClickListener()
								{
									public void onClick( View v )
									{
										String sharePath;
										String scheme = getSelectedScheme();
										if( scheme.equals( "gdr3://" ) )
										{
											sharePath = addrEdit.getText().toString();
											if( !sharePath.startsWith( "https://drive.google.com/" ) )
											{
												logView.setText( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.folderid ) ) );
												return;
											}
										}
										else
											sharePath = "/";

										// The path is converted with toShareUrl before saving,
										// matching how the edit branch builds its URL.
										sharePath = ShareUtils.toShareUrl( sharePath );
										String scheme2 = saveStorage( scheme, sharePath, authToken );
										// saveStorage has already shown the reason on the log.
										if( scheme2 == null ) return;
                                        Intent i = new Intent();
                                        i.putExtra( "url", scheme2 );
                                        setResult( RESULT_OK, i );
                                        finish();
									}
								} );
								closeButton.setText( R.string.cnl );
								closeButton.setOnClickListener( new View.OnClickListener()
								{
									public void onClick( View v )
									{
										finish();
									}
								} );
							}
						}
					} );
				}
			}, this );
		}
		else if( editMode )
		{
			((TextView) findViewById( R.id.title )).setText( R.string.editgdr );
			nameEdit.setText( name );
			disableEditText( nameEdit );
			logView.setText( R.string.editgdr_desc );
			// Set after nameEdit.setText, whose watcher call may have changed the label, so edit
			// mode always opens with "listup".
			saveButton.setText( R.string.listup );
			saveButton.setOnClickListener(  new View.OnClickListener()
			{
				public void onClick( View v )
				{
					String scheme = getSelectedScheme();
					String sharePath;
					if( scheme.equals( "gdr3://" ) )
					{
						sharePath = addrEdit.getText().toString();
						if( !sharePath.startsWith( "https://drive.google.com/" ) )
						{
							logView.setText( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.folderid ) ) );
							return;
						}
					}
					else
						sharePath = "/";

					// A dialog confirms the change when the scheme or folder differs from the
					// stored entry. For example, a public entry switched to private fails the
					// prefix test.
					if( !originalUrl.startsWith( scheme ) || !defaultPath.equals( sharePath ) )
					{
						new MessageDialog( AddGDriveActivity.this, getString( R.string.info ), getString( R.string.modechanged ).replace( "{0}", name ) )
						{
							@Override
							public void onConfirmed()
							{
								// keep the stored token, replace only the scheme and the shared folder
								String newUrl = buildPath( scheme, ShareUtils.toShareUrl( sharePath ), originalUrl.split( StorageConstants.RECORD_SEPARATOR )[1] );
								StorageUtils.updateStorage( name, newUrl );
								// The bookmark under the old URL is removed; the caller gets the
								// new URL in "url" and the old one in "replaced".
								ShareUtils.removeBookmark( AddGDriveActivity.this, originalUrl );

								Intent i = new Intent();
								i.putExtra( "url", newUrl );
								i.putExtra( "replaced", originalUrl );
								setResult( RESULT_OK, i );
								finish();
							}}.resizeDialog();
						return;
					}
					else
					{
						// Nothing changed, so the stored URL is returned as is.
						Intent i = new Intent();
						i.putExtra( "url", originalUrl );
						setResult( RESULT_OK, i );
						finish();
					}
				}
			} );
			closeButton.setText( R.string.closefile );
			closeButton.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					finish();
				}
			} );
		}
		else
		{
			((TextView) findViewById( R.id.title )).setText( R.string.addgdr );
			logView.setText( R.string.please );
			// As in replace mode, saving is blocked until the token request finishes.
			authBusy = true;
			AppUtils.runInBackground( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						authToken = GoogleAuthUtil.getToken(
								getApplicationContext(),
								new Account( email, "com.google" ),
								"oauth2:profile email https://www.googleapis.com/auth/drive"
								);

						runOnUiThread(  new Runnable()
						{
							@Override
							public void run()
							{
								logView.setText( "" );
								if( authToken != null )
								{
									usernameEdit.setText( email );
									saveButton.setOnClickListener( new View.OnClickListener()
									{
										public void onClick( View v )
										{
											String sharePath;
											String scheme = getSelectedScheme();
											if( scheme.equals( "gdr3://" ) )
											{
												sharePath = addrEdit.getText().toString();
												if( !sharePath.startsWith( "https://drive.google.com/" ) )
												{
													logView.setText( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.folderid ) ) );
													return;
												}
											}
											else
												sharePath = "/";

											sharePath = ShareUtils.toShareUrl( sharePath );
											scheme = saveStorage( scheme, sharePath, authToken );
											if( scheme == null ) return;
											// In add mode the token is also stored under the email
											// after a successful save.
											GoogleDriveHelper.storeToken( email, authToken);
											Intent i = new Intent();
											i.putExtra( "url", scheme );
											setResult( RESULT_OK, i );
											finish();
										}
									} );
									// In add mode the close button also saves and stores the
									// token, but it finishes without setting a result.
									closeButton.setOnClickListener( new View.OnClickListener()
									{
										public void onClick( View v )
										{
											String sharePath;
											String scheme = getSelectedScheme();
											if( scheme.equals( "gdr3://" ) )
											{
												sharePath = addrEdit.getText().toString();
												if( !sharePath.startsWith( "https://drive.google.com/" ) )
												{
													logView.setText( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.folderid ) ) );
													return;
												}
											}
											else
												sharePath = "/";

											if( saveStorage( scheme, ShareUtils.toShareUrl( sharePath ), authToken ) == null ) return;
											GoogleDriveHelper.storeToken( email, authToken );
											finish();
										}
									} );
									// Checks the private-scheme URL, the one getSelectedScheme
									// returns by default, so an account already added shows the
									// warning right away.
									String scheme = buildPath( "gdrv://", "/", authToken );
									String msg = StorageUtils.findStorageName( scheme );
									if( !editMode && msg != null )
									{
										logView.setTextColor( getResources().getColor( R.color.warn_text ) );
										logView.setText( getString( R.string.samestorage3 ).replace( "{0}", msg ) );
									}
									else
										logView.setText( "" );
								}
								else
								{
									logView.setTextColor( getResources().getColor( R.color.warn_text ) );
									logView.setText( R.string.addnotgdrive );
								}
							}
						} );
					}
					catch( Exception e )
					{
						runOnUiThread(  new Runnable()
						{
							@Override
							public void run()
							{
								logView.setTextColor( getResources().getColor( R.color.warn_text ) );
								logView.setText( R.string.addnotgdrive );
							}
						} );
					}
					finally
					{
						authBusy = false;
					}
				}
			}, this );
		}
	}
	

	/**
	 * The banner is reloaded when focus returns; on focus loss pending work is cancelled and the
	 * controller dropped, so the next refreshAd starts fresh.
	 */
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		if( hasFocus )
			refreshAd();
		else if( adController != null )
		{
			adController.cancelPending();
			adController = null;
		}
	}
}
