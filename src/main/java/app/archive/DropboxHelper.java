/*
 * Keeps one shared Dropbox client built from a credential stored inside a storage record, and
 * drives re-authentication of such records. getClient reuses the cached client while the record's
 * access token matches and is not near expiry, otherwise builds a new one, refreshing an expiring
 * credential and writing the updated record back to storage and bookmarks. Re-authentication goes
 * through showReauthDialog, which stores the pending record and calls startAuth, then
 * startAddDrop, which checks the signed-in account against that record before opening
 * AddDropActivity as a replacement. Static fields carry this state between calls.
 */
package app.archive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;

import java.util.ArrayList;

import my.garlelio.AppUtils;
import my.garlelio.StorageUtils;
import my.garlelio.MainActivity;
import my.garlelio.MessageDialog;
import my.garlelio.ShareUtils;
import my.onedrive.AddDropActivity;
import my.maru2.R;

public class DropboxHelper
{
    /**
     * Last client built, shared by all callers; lastCredential is the credential it was built
     * from, whose access token getClient compares.
     */
    private static DbxClientV2 client;
    private static DbxCredential lastCredential;
    private static DbxRequestConfig requestConfig;
    /**
     * Scopes requested by every startAuth call.
     */
    public static ArrayList<String> SCOPES = new ArrayList<>();
    /**
     * Storage name and full record of the account being re-authorized, set only when the reauth
     * dialog is confirmed; while either is null, startAddDrop treats the result as a new account.
     */
    public static String pendingName;
    public static String pendingPath;
    /**
     * Non-null while a reauth dialog is showing, so a second request is dropped until it is
     * cancelled or confirmed.
     */
    static MessageDialog reauthDialog;
    static
    {
        SCOPES.add("account_info.read");
        SCOPES.add("files.metadata.read");
        SCOPES.add("files.metadata.write");
        SCOPES.add("files.content.read");
        SCOPES.add("files.content.write");
        SCOPES.add("sharing.read");
        SCOPES.add("sharing.write");
    }

    public static void clearClient()
    {
        // The next getClient then finds no cached client and builds a fresh one.
        client = null;
    }

    public static String[] findRecord(String[] matchRecord)
    {
        // Each line of remoteInfo is a tab-separated entry whose second field is a record; returns
        // the first entry whose record matches matchRecord in fields 0 and 2, or null if none
        // does.
        if (MainActivity.remoteInfo == null)
            return null;
        String[] entries = MainActivity.remoteInfo.split("\n");
        for (String entry : entries)
        {
            String[] record = entry.split("\t");
            String[] pathRecord = record[1].split(StorageConstants.RECORD_SEPARATOR);
            if (pathRecord[0].equals(matchRecord[0]) && pathRecord[2].equals(matchRecord[2]))
                return record;
        }
        return null;
    }

    public static DbxRequestConfig getRequestConfig()
    {
        // Built on first use and then reused for every client.
        // The system property maru.dropbox.url points the client at a local replacement service.
        if (requestConfig == null)
            requestConfig = System.getProperty("maru.dropbox.url") == null ? DbxRequestConfig.newBuilder("Maru2").build()
                    : DbxRequestConfig.newBuilder("Maru2").withHttpRequestor(localserver.DropboxReplacement.requestor(System.getProperty("maru.dropbox.url"))).build();
        return requestConfig;
    }

    public static boolean hasAccount(String credentialBase64)
    {
        // Field 1 holds a three-character prefix followed by the credential text; any parse
        // failure or missing field gives false instead of an exception.
        String[] info = credentialBase64.split(StorageConstants.RECORD_SEPARATOR);
        try
        {
            return DbxCredential.Reader.readFully(info[1].substring(3)).getRefreshToken() != null;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    public static DbxClientV2 createClient(DbxCredential credential)
    {
        lastCredential = credential;
        return client = new DbxClientV2(getRequestConfig(), credential);
    }

    public static DbxClientV2 getClient(String[] record)
    {
        try
        {
            // client is cleared first, so any failure below leaves it null and the method returns
            // null.
            DbxClientV2 cachedClient = client;
            client = null;
            String[] parts = record[1].split(StorageConstants.RECORD_SEPARATOR);
            DbxCredential credential = DbxCredential.Reader.readFully(parts[1].substring(3));
            DbxCredential lastCredential1 = lastCredential;
            // Reuse only when the stored access token equals the record's and the credential the
            // client was built with is not close to expiry.
            if (cachedClient != null && lastCredential1 != null &&
                    lastCredential1.getAccessToken().equals(credential.getAccessToken()) &&
                    !lastCredential1.aboutToExpire())
            {
                return client = cachedClient;
            }
            // refresh an expiring credential and store the updated record
            if (credential.aboutToExpire())
            {
                DbxRefreshResult credRefreshed = credential.refresh(getRequestConfig());
                // The refreshed access token is combined with the old refresh token and app key,
                // so the record can be refreshed again later.
                credential = new DbxCredential(credRefreshed.getAccessToken(), credential.getExpiresAt(), credential.getRefreshToken(), credential.getAppKey());
                client = new DbxClientV2(getRequestConfig(), credential);
                lastCredential = credential;
                // Fields 0 and 2 are kept and field 1 is replaced: for parts "A", "v2:old" and "e"
                // the new record is A, then v2: plus the new credential text, then e, joined by
                // RECORD_SEPARATOR.
                String record1Updated = parts[0] + StorageConstants.RECORD_SEPARATOR
                        + "v2:" + serializeCredential(credential)
                        + StorageConstants.RECORD_SEPARATOR + parts[2];
                // The updated record is saved under record[0], and the bookmark that pointed at
                // the old record is moved to the new one.
                StorageUtils.updateStorage(record[0], record1Updated);
                if (MainActivity.instance != null)
                    ShareUtils.renameOrDeleteBookmark(MainActivity.instance, record[1], record1Updated, true);
            }
            else
            {
                client = new DbxClientV2(getRequestConfig(), credential);
                lastCredential = credential;
            }
        }
        catch (Exception e)
        {
        }
        return client;
    }

    /**
     * Does nothing when Auth.getDbxCredential() returns null. Without a pending reauth, it opens
     * AddDropActivity to add an account. Otherwise it checks the account in the background before
     * replacing the record.
     */
    public static void startAddDrop(final Activity activity)
    {
        final DbxCredential session = Auth.getDbxCredential();
        if (session != null)
        {
            if (pendingName == null || pendingPath == null)
            {
                Intent intent = new Intent(activity, AddDropActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Request code 22 with no extras: no reauth is pending, so a new account is added.
                activity.startActivityForResult(intent, 22);
            }
            else
                AppUtils.runInBackground(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // The new session replaces the cached client before the account
                            // lookup, which needs the network and so runs in the background.
                            clearClient();
                            DbxClientV2 users = createClient(session);
                            String[] newRecord = pendingPath.split(StorageConstants.RECORD_SEPARATOR);
                            // Field 2 of the pending record must equal the signed-in account's
                            // email; a different account gets a warning whose confirmation starts
                            // OAuth again.
                            if (!newRecord[2].equals(users.users().getCurrentAccount().getEmail()))
                            {
                                activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.warning),
                                                activity.getString(R.string.reauth_desc2),
                                                activity.getString(R.string.reauth))
                                        {
                                            @Override
                                            public void onConfirmed()
                                            {
                                                startAuth(activity);
                                                MainActivity.pendingDropboxAdd = true;
                                            }
                                        };
                                        dialog.resizeDialog();
                                    }
                                });
                            }
                            else
                            {
                                Intent intent = new Intent(activity, AddDropActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // These extras tell AddDropActivity to replace the pending storage
                                // entry instead of adding another.
                                intent.putExtra("name", pendingName);
                                intent.putExtra("replace", true);
                                activity.startActivityForResult(intent, 22);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }, activity);
        }
    }

    public static void showReauthDialog(final Activity activity, String uri, Runnable runnable)
    {
        if (reauthDialog != null)
            return;
        final String path = uri;
        final Runnable startAddDrop2 = runnable;
        // Pending values are cleared when the dialog opens and set only on confirm, so a cancelled
        // dialog leaves no stale reauth behind.
        pendingPath = pendingName = null;
        reauthDialog = new MessageDialog(activity, activity.getString(R.string.guide),
                activity.getString(R.string.reauth_desc).replace("{0}", "Dropbox"),
                activity.getString(R.string.reauth))
        {
            @Override
            public void onCancelled()
            {
                reauthDialog = null;
            }

            @Override
            public void onConfirmed()
            {
                reauthDialog = null;
                // The pending values are set before OAuth starts, so a later startAddDrop treats
                // the result as a reauth of this record.
                pendingPath = path;
                pendingName = StorageUtils.findStorageName(pendingPath);
                if (startAddDrop2 != null)
                    startAddDrop2.run();
                startAuth(activity);
                MainActivity.pendingDropboxAdd = true;
            }
        };
        reauthDialog.resizeDialog();
    }

    public static void startAuth(Context context)
    {
        // Starts the PKCE OAuth flow with SCOPES; its result is read later through
        // Auth.getDbxCredential in startAddDrop.
        Auth.startOAuth2PKCE(context, "YOUR_DROPBOX_APP_KEY", getRequestConfig(), SCOPES);
    }

    public static String serializeCredential(DbxCredential credential)
    {
        // Newlines are dropped and tabs and RECORD_SEPARATOR become spaces, so the text fits
        // inside one record field; "a\tb\nc" becomes "a bc".
        String credentialStr = credential.toString();
        StringBuilder builder = new StringBuilder();
        char[] chars = credentialStr.toCharArray();
        for (char ch : chars)
        {
            if (ch != '\n')
            {
                if (ch == '\t' || ch == StorageConstants.RECORD_SEPARATOR.charAt(0))
                    ch = ' ';
                builder.append(ch);
            }
        }
        return builder.toString();
    }
}
