/*
 * Lets the user add or edit a saved FTP storage entry and test the connection before saving.
 * onCreate wires the form; in edit mode it fills the fields from the stored connection string of
 * the storage named by the "name" intent extra. buildUrl checks the fields and joins them into one
 * connection string with StorageConstants.RECORD_SEPARATOR. The save and apply handlers store that
 * string through StorageUtils, and testConnection passes it to checkConnection on a background
 * AsyncTask. During a test the form is disabled, and it is re-enabled when the result message is
 * shown.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.archive.StorageConstants;
import my.ixmetra.FtpCloudFile;
import org.apache.commons.net.ftp.FTPFile;
import my.garlelio.AdBannerManager;
import my.garlelio.MessageDialog;
import my.garlelio.AppUtils;
import my.garlelio.AutoHideText;
import my.garlelio.ListDialog;
import my.garlelio.MainActivity;
import my.garlelio.ShareUtils;
import my.garlelio.StorageUtils;
import my.garlelio.TextViewView;
import my.maru2.R;

public class AddFtpActivity extends Activity
{
    /**
     * Form fields are looked up in onCreate and read by buildUrl; the check boxes and edits are
     * also toggled by the enable/disable helpers during a connection test.
     */
    private EditText nameEdit;
    private EditText hostEdit;
    private EditText userEdit;
    private EditText passEdit;
    private CheckBox passiveCheck;
    private CheckBox anonymCheck;
    private CheckBox showPasswordCheck;
    private TextView logView;
    /**
     * Shows text of the form "<charset label> <name> >"; buildUrl and showCharsetDialog take the
     * charset name from its second space-separated token.
     */
    private TextView charsetView;
    /**
     * True when the activity was started with a "name" extra; it decides whether buildUrl enforces
     * the name rules and whether save updates or adds a storage.
     */
    boolean isEditing;
    /**
     * Stored connection string of the storage being edited; stays null when adding, so the
     * "replaced" reply extra is then null.
     */
    private String originalUrl;
    private String originalName;
    /**
     * Writes status text into logView and hides it again after 2000 ms, as set up in onCreate.
     */
    AutoHideText logWriter;
    ViewGroup adContainer;
    AdBannerManager adView;
    Button saveButton;
    Button testButton;
    Button applyButton;
    private String buildUrl( boolean requireName )
    {
    	final String name = nameEdit.getText().toString();
    	if( requireName )
    	{
	    	// A name that is blank or longer than 8 characters is rejected.
	    	if( name.trim().length() == 0 || name.length() > 8 )
			{
				logView.setTextColor( getResources().getColor( R.color.warn_text ) );
				showMessage( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.storage_name ) ) );
				return null;
			}
			
			if( originalName == null )
			{
				if( StorageUtils.getStorageUrl( name ) != null )
				{
					logView.setTextColor( getResources().getColor( R.color.warn_text ) );
					showMessage( getString( R.string.samestorage ) );
					return null;
				}
			}

			// "usb" is refused in any letter case.
			if( name.equalsIgnoreCase( "usb" ) )
			{
				logView.setTextColor( getResources().getColor( R.color.warn_text ) );
				logView.setText( getString( R.string.samestorage4 ).replace( "{0}", name ) );
				return null;
			}
    	}

		final String host = hostEdit.getText().toString();
		if( host.trim().length() == 0 )
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			showMessage( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.ftp_server ) ) );
			return null;
		}
		// The host must end in a character of the second class; for example, a trailing '.' or
		// space fails the match.
		if( !Pattern.compile( "^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]" ).matcher( host ).matches() )
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			showMessage( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.ftp_server ) ) );
			return null;
		}

		// label[1] is the charset name only when the label has the "<label> <name> >" form written
		// by updateCharsetLabel, showCharsetDialog or onCreate.
		final String[] label = charsetView.getText().toString().split( " " );
		String resolvedHost = host;
		String path = "/";
		final int slashIndex = host.indexOf( '/' );
		// A slash at index 0 is not taken as a path, so the host gets a trailing "/" and the path
		// stays "/".
		if( slashIndex > 0 )
		{
			path = host.substring( slashIndex );
		}
		else
		{	
			resolvedHost += "/";
		}
		String connStr;
		if( !anonymCheck.isChecked() )
		{
			final String user = userEdit.getText().toString();
			if( user.trim().length() == 0 )
			{
				logView.setTextColor( getResources().getColor( R.color.warn_text ) );
				showMessage( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.storage_user ) ) );
				return null;
			}

			final String pass = passEdit.getText().toString();
			if( pass.trim().length() == 0 )
			{
				logView.setTextColor( getResources().getColor( R.color.warn_text ) );
				showMessage( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.storage_pass ) ) );
				return null;
			}

			connStr = "ftp://" + resolvedHost + StorageConstants.RECORD_SEPARATOR +
				 									  user + StorageConstants.RECORD_SEPARATOR +
				 									  pass + StorageConstants.RECORD_SEPARATOR +
				 									  passiveCheck.isChecked() + StorageConstants.RECORD_SEPARATOR +
				 									  label[1] + StorageConstants.RECORD_SEPARATOR +
				 									  path;
		}
		else
		{
			// anonymous login: user and password are stored as "-"
			connStr = "ftp://" + resolvedHost + StorageConstants.RECORD_SEPARATOR +
									   "-" + StorageConstants.RECORD_SEPARATOR +
									   "-" + StorageConstants.RECORD_SEPARATOR +
									   passiveCheck.isChecked() + StorageConstants.RECORD_SEPARATOR +
									   label[1] + StorageConstants.RECORD_SEPARATOR +
									   path;
		}
		try
		{
			// Used only as a format check; the parsed result is discarded, and any exception
			// rejects the input.
			ParsedUrl.parse(connStr);
		}
		catch( Exception e )
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			showMessage( getString( R.string.isempty2 ).replace( "{0}", getString( R.string.ftp_server ) ) );
			return null;
		}
	
		// Even an unchanged entry matches itself here, so this duplicate check is limited to
		// requireName mode.
		final String sameName = StorageUtils.findStorageName( connStr );
		if( requireName && sameName != null )
		{
			logView.setTextColor( getResources().getColor( R.color.warn_text ) );
			showMessage( getString( R.string.samestorage2 ).replace( "{0}", sameName ) );
			return null;
		}
		return connStr;
	}

	/**
	 * Runs the test without the name rules. It locks every input so the connection string cannot
	 * change while the background task runs. The name field is left alone in edit mode, because
	 * onCreate keeps it disabled there.
	 */
	private void testConnection()
	{
		final String connStr = buildUrl(false);
		if (connStr == null)
			return;

		logView.requestFocus();
		// The colour for this "connecting" text is chosen by whether the second byte of
		// MainActivity.showLast is exactly 1 (for example 0x01AB matches and 0x02AB does not).
		// onPostExecute repeats the same test.
		if ((MainActivity.showLast & 0xff00) == 256)
			logView.setTextColor(getResources().getColor(R.color.mycharcol));
		else
			logView.setTextColor(getResources().getColor(R.color.mylightgrey2));
		showMessage(getString(R.string.connecting));

		saveButton.setEnabled(false);
		testButton.setEnabled(false);
		applyButton.setEnabled(false);
		if (originalName == null)
			disableEditText(nameEdit);
		disableEditText(hostEdit);
		disableEditText(userEdit);
		disableEditText(passEdit);
		disableTextView(charsetView);
		disableCheckBox(anonymCheck);
		disableCheckBox(passiveCheck);
		disableCheckBox(showPasswordCheck);

		new AsyncTask<String, Integer, Integer>()
		{
			// One-element holder shared between threads: doInBackground may store the server reply
			// in it, and onPostExecute reads it afterwards.
			String[] detail = new String[1];

			@Override
			protected Integer doInBackground(String... arg0)
			{
				// The result is a string resource id, not a status code; onPostExecute turns it
				// into the message with getString.
				return checkConnection(arg0[0], detail);
			}

			protected void onProgressUpdate(Integer... progress)
			{
			}

			@Override
			protected void onPostExecute(Integer result)
			{
				try
				{
					testButton.setEnabled(true);
					saveButton.setEnabled(true);
					applyButton.setEnabled(true);
					if (originalName == null)
						enableEditText(nameEdit);
					enableEditText(hostEdit);
					// The user and password fields stay disabled while anonymous login is checked,
					// matching the anonymCheck listener.
					if (!anonymCheck.isChecked())
					{
						enableEditText(userEdit);
						enableEditText(passEdit);
					}
					enableTextView(charsetView);
					enableCheckBox(anonymCheck);
					enableCheckBox(passiveCheck);
					enableCheckBox(showPasswordCheck);

					String message = getString( result.intValue() );
					// connect_read is the one success result; every other id is shown in the
					// warning colour.
					if( result.intValue() == R.string.connect_read )
					{
						final int color;
						if( (MainActivity.showLast & 0xFF00) == 256 )
							color = getResources().getColor( R.color.mycharcol );
						else
							color = getResources().getColor( R.color.mylightgrey2 );
						logView.setTextColor( color );
						if( message != null )
						{
							if( detail[0] != null )
							{
								// The server reply is appended on a second line and styled by
								// AppUtils.styleSubtitle in the same colour.
								CharSequence ss = AppUtils.styleSubtitle( message + "\n" + detail[0], color );
								showLogMessage( ss, true );
							}
							else
								showLogMessage( message, true );
						}
						else
							showMessage( "" );
					}
					else
					{
						logView.setTextColor( getResources().getColor( R.color.warn_text ) );
						if( message != null )
							showLogMessage( message, true );
						else
							showMessage( "" );
					}
				}
				catch( Exception e ) {}
			}
		}.execute( connStr );
	}

	
	public void goHelp( View v )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://help.example/ftp-settings") );
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION );
		startActivity( intent );
	}
	/**
	 * Shows the locale's charset when it is in TextViewView.charsetNames, otherwise the first name
	 * in that list.
	 */
	void updateCharsetLabel()
	{
		String charset = AppUtils.getCharsetForLocale();
		for( String s : TextViewView.charsetNames )
		{
			if( s.equals(charset) )
			{
				charsetView.setText(getString( R.string.charset ) + " " + s + " >");
				return;
			}
		}
		charsetView.setText(getString( R.string.charset ) + " " + TextViewView.charsetNames.get(0) + " >");
	}

	void disableCheckBox( CheckBox v )
	{
		v.setEnabled( false );
		Context context = v.getContext();
		v.setTextColor( context.getResources().getColor( R.color.mydarkgrey4 ) );
	}
    /**
     * Each button handler depends on the views and fields set here, so these steps must run before
     * any click.
     */
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        AppUtils.applyTheme(this, true);
    	originalName = getIntent().getStringExtra( "name" );

    	// Clears the status text on each edit so an old test result is not shown against changed
    	// input.
    	final TextWatcher clearLog = new TextWatcher()
    	{
	 		public void onTextChanged(CharSequence s, int start, int before, int count) {}
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged( Editable s )
			{
        		logView.setText( "" );
			}
    	};

    	final int garleLioId;
    	// Screens with a diagonal above 10 get the inline-inflated layout, whose ad container has
    	// a different id.
    	if( AppUtils.getScreenDiagonalExact( getWindowManager().getDefaultDisplay() ) > 10 )
    	{
    		setContentView( ShareUtils.inflateInlineLayout( R.layout.ftp_settings, this ) );
    		garleLioId = R.id.garlelio2;
    	}
    	else
    	{
	      	garleLioId = R.id.garlelio;
	        setContentView( R.layout.ftp_settings );
    	}

		adContainer = (ViewGroup)findViewById( garleLioId );

		nameEdit = (EditText)findViewById( R.id.name );
		hostEdit = (EditText)findViewById( R.id.host );
		userEdit = (EditText)findViewById( R.id.username );
		passiveCheck = (CheckBox)findViewById( R.id.passiv );
		anonymCheck = (CheckBox)findViewById( R.id.anonym );
		passEdit = (EditText)findViewById( R.id.passwd );
		charsetView = (TextView)findViewById( R.id.charset );
		logView = (TextView)findViewById( R.id.log );
		logView.setMovementMethod( new ScrollingMovementMethod() );
        logWriter = new AutoHideText( logView, 2000 );
		showPasswordCheck = (CheckBox)findViewById( R.id.showpw );
			
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				// Switching the input type moves the cursor, so it is put back at the end of the
				// text.
				passEdit.setInputType( isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
		    	        	                             		 : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
				int position = passEdit.getText().length();
				passEdit.setSelection( position );
			}
    	});

		if( (MainActivity.showLast & 0xFF00) == 256 )
		{
			charsetView.setTextColor( getResources().getColorStateList( R.color.textcolor_maincolor_r ) );
		}
		isEditing = originalName != null;
    	if( isEditing )
    	{
    		TextView title = (TextView)findViewById( R.id.title );
    		title.setText( R.string.editftp );
			nameEdit.setText( originalName );
    		originalUrl = StorageUtils.getStorageUrl( originalName );

    		// The form is filled back from the stored string. The host field gets parsed.host, and
    		// the charset label is rebuilt in the same "<label> <name> >" form.
    		ParsedUrl parsed = ParsedUrl.parse( originalUrl );
			hostEdit.setText( parsed.host );
			if( parsed.anonymous )
			{
				anonymCheck.setChecked( true );
				userEdit.setEnabled( false );
				passEdit.setEnabled( false );
			}
			else
			{		
				userEdit.setText( parsed.user );
				passEdit.setText( parsed.password );
			}
			passiveCheck.setChecked( parsed.passive );
			charsetView.setText( getString( R.string.charset ) + " " + parsed.charset + " >" );
			// The name cannot change while editing, since it is the key passed to
			// StorageUtils.updateStorage.
			disableEditText( nameEdit );
			hostEdit.requestFocus();
		}
		else
		{
			// In edit mode the name field never changes, so only a new entry gets the log-clearing
			// watcher on it.
			nameEdit.addTextChangedListener( clearLog );
			nameEdit.requestFocus();
			updateCharsetLabel();
		}

		hostEdit.addTextChangedListener( clearLog );
		userEdit.addTextChangedListener( clearLog );
		anonymCheck.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
		    {
		    	if( isChecked )
		    	{
		    		disableEditText( userEdit );
		    		disableEditText( passEdit );
		    	}
		    	else
		    	{
		    		enableEditText( userEdit );
		    		enableEditText( passEdit );
		    	}
		    }
		});
		passEdit.addTextChangedListener( clearLog );

        if( adContainer != null )
			adContainer.setVisibility( View.VISIBLE );
		charsetView.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				showCharsetDialog();
			}
		});

		saveButton = (Button)findViewById( R.id.bg3 );
		saveButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v)
			{
				// In edit mode buildUrl skips the name and duplicate checks, so the entry can be
				// saved under its existing name.
				final String connStr = buildUrl( !isEditing );
				if( connStr != null )
				{
					final String newUrl = connStr;
					if( isEditing )
					{
						final String[] prefixes1 = originalUrl.split( StorageConstants.RECORD_SEPARATOR );
						final String[] prefixes2 = newUrl.split( StorageConstants.RECORD_SEPARATOR );
						// check protocol and host changed
						if( !prefixes1[0].equals( prefixes2[0] ) )
						{
							// Saving waits for the confirmation. Without it, nothing is stored and
							// the activity stays open, because the handler returns right after
							// showing the dialog.
							new MessageDialog( AddFtpActivity.this, getString( R.string.warning ), getString( R.string.urlchanged ).replace( "{0}", originalName ) )
							{
								public void onConfirmed()
								{
									StorageUtils.updateStorage( originalName, newUrl );
									// The last argument is false here, but true in the unconfirmed
									// path below.
									ShareUtils.renameOrDeleteBookmark( AddFtpActivity.this, originalUrl, newUrl, false );
									MainActivity.refreshStorages( AddFtpActivity.this );
									Intent replyIntent = new Intent();
									replyIntent.putExtra( "url", newUrl );
									replyIntent.putExtra( "replaced", originalUrl );
									AddFtpActivity.this.setResult( RESULT_OK, replyIntent );
									AddFtpActivity.this.finish();
								}
							}.resizeDialog();
							return;
						}
						StorageUtils.updateStorage( originalName, newUrl );
						// Bookmarks pointing at the old string are handed to ShareUtils together
						// with the new one.
						ShareUtils.renameOrDeleteBookmark( AddFtpActivity.this, originalUrl, newUrl, true );
					}
					else
						StorageUtils.addStorage( nameEdit.getText().toString(), newUrl );

					MainActivity.refreshStorages( AddFtpActivity.this );
					// The caller receives the new string and the replaced one; when adding,
					// "replaced" is null.
					Intent replyIntent = new Intent();
					replyIntent.putExtra( "url", newUrl );
					replyIntent.putExtra( "replaced", originalUrl );
					setResult( RESULT_OK, replyIntent );
					finish();
				}
			}
		});
		
		testButton = (Button)findViewById( R.id.bg4 );
		testButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v)
			{
				testConnection();
			}
		});

		applyButton = (Button)findViewById( R.id.bg5 );
		// Works like save, but does not touch bookmarks and finishes without setting a result.
		applyButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v)
			{
				final String connStr = buildUrl( !isEditing );
				if( connStr != null )
				{
					if( isEditing )
					{
						final String[] prefixes1 = originalUrl.split( StorageConstants.RECORD_SEPARATOR );
						final String[] prefixes2 = connStr.split( StorageConstants.RECORD_SEPARATOR );
						// check protocol and host changed
						if( !prefixes1[0].equals( prefixes2[0] ) )
						{
							new MessageDialog( AddFtpActivity.this, getString( R.string.warning ), getString( R.string.urlchanged ).replace( "{0}", originalName ) )
							{
								public void onConfirmed()
								{
									StorageUtils.updateStorage( originalName, connStr );
									MainActivity.refreshStorages( AddFtpActivity.this );
									AddFtpActivity.this.finish();
								}
							}.resizeDialog();
							return;
						}
						StorageUtils.updateStorage( originalName, connStr );
					}
					else
						StorageUtils.addStorage( nameEdit.getText().toString(), connStr );

					MainActivity.refreshStorages( AddFtpActivity.this );
					finish();
				}
			}
		});

		saveButton.setBackgroundResource( AppUtils.getCoverDrawableId() );
		testButton.setBackgroundResource( AppUtils.getPrimaryDrawable() );
		saveButton.setTextColor( AppUtils.getHighlightColor() );
		testButton.setTextColor( AppUtils.getHighlightColor() );
    }

	/**
	 * When the window gains focus, a banner is shown if the screen is taller than 400 dp;
	 * otherwise the ad container is hidden. When focus is lost, the pending banner is cancelled
	 * and dropped, so showAd creates a new one next time.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if(hasFocus)
        {
			if( AppUtils.getScreenHeightDp( getWindowManager().getDefaultDisplay() ) > 400 )
				showAd();
			else
				adContainer.setVisibility( View.GONE );
        }
		else
		{
			if( adView != null )
			{
				adView.cancelPending();
				adView = null;
			}
        }
	}

	/**
	 * Hiding the cursor together with disabling keeps the field from looking editable during a
	 * test.
	 */
	void disableEditText( EditText v )
	{
		v.setCursorVisible( false );
		v.setEnabled( false );
		Context context = v.getContext();
		v.setTextColor( context.getResources().getColor( R.color.mydarkgrey4 ) );
	}
	void disableTextView(TextView v)
	{
		v.setEnabled( false );
		Context context = v.getContext();
		v.setTextColor( context.getResources().getColor( R.color.mydarkgrey4 ) );
	}

	void enableCheckBox(CheckBox v)
	{
		v.setEnabled( true );
		Context context = v.getContext();
		v.setTextColor( AppUtils.resolveThemeAttr( context, R.attr.myBaseText ) );
	}
	
	void enableEditText( EditText v )
	{
		v.setCursorVisible( true );
		v.setEnabled( true );
		Context context = v.getContext();
		v.setTextColor( AppUtils.resolveThemeAttr( context, R.attr.myBaseText2 ) );
	}

	void enableTextView(TextView v)
	{
		v.setEnabled( true );
		final Resources resources = getResources();
		// Uses the same showLast test as the connecting message to choose between the two colour
		// state lists.
		if( (MainActivity.showLast & 0xFF00) == 256 )
			v.setTextColor( resources.getColorStateList( R.color.textcolor_maincolor_r ) );
		else
			v.setTextColor( resources.getColorStateList( R.color.textcolor_maincolor ) );
	}

	void showMessage(CharSequence msg)
	{
        logWriter.showMessage( msg, false );
	}

	void showLogMessage(CharSequence msg, boolean force)
	{
        logWriter.showMessage( msg, force );
	}

	/**
	 * Preselects the current charset by looking up the label's second token in the list. The list
	 * is copied so onChosen can map selectedIndex back to a name.
	 */
	void showCharsetDialog()
    {
		final ArrayList<String> list = new ArrayList<String>();
		list.addAll( TextViewView.charsetNames );

		String[] label = charsetView.getText().toString().split( " " );
		new ListDialog( AddFtpActivity.this, getString( R.string.charset ), list.toArray( new String[list.size()] ), list.indexOf(label[1]) )
		{
			public void onChosen()
			{
				charsetView.setText( getString( R.string.charset ) + " " + list.get(selectedIndex) + " >" );
			}
		}.showDialog();
    }

	/**
	 * Any earlier banner is cancelled first, so only one is kept in adView.
	 */
	public void showAd()
    {
    	if( adContainer == null )
    		return;

    	if( adView != null )
    		adView.cancelPending();
    	adView = AdBannerManager.getBannerForGroup( adContainer, this );
		adView.resume();
    }

    // return its reason
	int checkConnection( String con, String[] subtitleContainer )
	{
		FtpCloudFile sess = new FtpCloudFile( con, true );
		try
		{	
			// The session is closed once before connecting and again in each exit path below,
			// including the finally block.
			sess.close();
			boolean success = sess.connectWithUi( logView, this );
			if( !success )
			{
				sess.close();
				// The low 16 bits are compared for equality, so a kind with both flags set matches
				// neither check and gives notconnect.
				if( (sess.getKind() & 0xffff) == StorageConstants.BIT_32 )
					return R.string.cannotconnect3;
				if( (sess.getKind() & 0xffff) == StorageConstants.BIT_16 )
					return R.string.cannotconnect_anonym2;
				return R.string.notconnect;
			}
		}
		catch( Exception e )
		{
			String reason = e.getMessage();
			if( reason == null )
				return R.string.notconnect;
			if( reason.indexOf( "Failed to connect" ) >= 0 )
				return R.string.cannotconnect3;
			else if( reason.indexOf( "unknown user name or bad password" ) >= 0 )
				return R.string.invaliduser;
			else if( reason.indexOf( "The network name cannot be found" ) >= 0 )
				return R.string.sharednotfound;
			else
				return R.string.notconnect;
		}

		try
		{
			FTPFile[] entrys = sess.fetchEntries();
			if( entrys == null || entrys.length == 0 )
			{
				if( sess.status == StorageConstants.BIT_4 )
					return R.string.cannotconnect_anonym3;
				// A space as the first or last character of the connection string gives
				// cannotconnect5 instead of the plain "no files" message.
				if( con.charAt(0) == ' ' )
					return R.string.cannotconnect5;
				else if( con.charAt( con.length() - 1 ) == ' ' )
					return R.string.cannotconnect5;
				return R.string.connect_nofile;
			}

			// check resolved real path
			subtitleContainer[0] = sess.getServerReply();
			return R.string.connect_read;
		}
		catch( Exception e )
		{
			// A listing that throws is reported as cannotconnect_anonym3, unless the string begins
			// or ends with a space, in which case it gives cannotconnect5.
			if( con.charAt(0) != ' ' )
			{
				if( con.charAt( con.length() - 1 ) != ' ' )
					return R.string.cannotconnect_anonym3;
			}
			return R.string.cannotconnect5;
		}
		finally
		{
			sess.close();
		}
	}
}
