/*
 * Builds Google Drive clients from OAuth access tokens and caches one per account email, fetching
 * a new token through GoogleAuthUtil when none is cached or the cached one has aged out. getDrive
 * reports failures through its outError array; a user-recoverable auth error also posts
 * InvalidTokenRunnable to the UI thread, whose dialog stores the record in currentEmail and calls
 * requestSignIn. onSignedIn then opens AddGDriveActivity, marked as a replacement when
 * currentEmail names the same account. storeToken fills the cache with a token obtained elsewhere.
 */
package app.archive;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.HashMap;

import my.garlelio.AppUtils;
import my.garlelio.StorageUtils;
import my.garlelio.MessageDialog;
import my.maru2.R;
import my.onedrive.AddGDriveActivity;

public class GoogleDriveHelper
{
    /**
     * Keyed by account email; a CachedDrive with lastRefresh 0 has never received a token.
     */
    private static HashMap<String, CachedDrive> tokenCache = new HashMap<>();
    /**
     * Holds a whole storage record, not a bare email, while a re-sign-in is pending, and null
     * otherwise.
     */
    public static String currentEmail;

    public static void removeToken(String email)
    {
        tokenCache.remove(email);
    }

    /**
     * path is a storage record whose field 2 is the email; outError needs at least one slot and is
     * written only on failure, with BIT_256 for a recoverable auth error and BIT_64 for any other.
     */
    public static Drive getDrive(String path, Context context, int[] outError)
    {
        boolean needsRefresh = false;
        String[] parts = path.split(StorageConstants.RECORD_SEPARATOR);
        String email = parts[2];
        CachedDrive cached = tokenCache.get(email);

        // The entry is stored before the token fetch, so after a failed fetch it remains with
        // lastRefresh 0 and a null drive, and the next call tries again.
        if (cached == null)
        {
            cached = new CachedDrive();
            tokenCache.put(email, cached);
            needsRefresh = true;
        }
        else if (isExpired(cached))
            needsRefresh = true;

        if (needsRefresh)
            try
            {
                // GoogleAuthUtil.getToken blocks on the network, so this must run off the main
                // thread.
                String token = GoogleAuthUtil.getToken(context, new Account(email, "com.google"), "oauth2:profile email https://www.googleapis.com/auth/drive");
                initDrive(token, cached);
            }
            catch (UserRecoverableAuthException e)
            {
                // The pending re-sign-in is reset here; the dialog sets currentEmail again if the
                // user confirms, and it is shown only when the context is an Activity.
                currentEmail = null;
                outError[0] = StorageConstants.BIT_256;
                if (context instanceof Activity)
                    ((Activity) context).runOnUiThread(new InvalidTokenRunnable((Activity) context, path));
                return null;
            }
            catch (Exception e)
            {
                outError[0] = StorageConstants.BIT_64;
                return null;
            }
        // While fresh, the cached client is returned unchanged.
        return cached.drive;
    }

    public static void onSignedIn(final Activity activity, GoogleSignInAccount account)
    {
        Intent intent = new Intent(activity, AddGDriveActivity.class);
        // With a pending re-sign-in the chosen account must match field 2 of the stored record;
        // otherwise a warning shows the old account and confirming asks to sign in again, leaving
        // currentEmail set.
        if (currentEmail != null)
        {
            String[] parts = currentEmail.split(StorageConstants.RECORD_SEPARATOR);
            String oldEmail = parts[2];
            if (!oldEmail.equals(account.getEmail()))
            {
                MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.warning), AppUtils.styleParagraphs(activity.getString(R.string.reauth_desc2) + "\n\n" + activity.getString(R.string.ftp_user) + ": " + oldEmail), activity.getString(R.string.reauth))
                {
                    @Override
                    public void onConfirmed()
                    {
                        requestSignIn(activity, 23);
                    }
                };
                dialog.resizeDialog();
                return;
            }
            // Same account: the activity replaces the named storage entry, and the pending state
            // is cleared.
            intent.putExtra("name", StorageUtils.findStorageName(currentEmail));
            intent.putExtra("replace", true);
            currentEmail = null;
        }
        intent.putExtra("email", account.getEmail());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 24);
    }

    public static void storeToken(String email, String token)
    {
        // Replaces any cached client for the email with one built from this token, with a fresh
        // age.
        removeToken(email);
        CachedDrive cached = new CachedDrive();
        initDrive(token, cached);
        tokenCache.put(email, cached);
    }

    private static void initDrive(String token, CachedDrive handle)
    {
        // elapsedRealtime keeps advancing in deep sleep, so the token age includes sleep time.
        handle.lastRefresh = SystemClock.elapsedRealtime();
        GoogleCredential credential = new GoogleCredential();
        credential.setAccessToken(token);
        // The root URL comes from the maru.drive.url system property when set, otherwise the
        // library default.
        handle.drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName("MaruArar")
                .setRootUrl(System.getProperty("maru.drive.url", Drive.DEFAULT_ROOT_URL))
                .build();
    }

    // a cached token is renewed after 58 minutes
    private static boolean isExpired(CachedDrive cached)
    {
        // lastRefresh 0 means never fetched. The limit is 3,480,000 ms: refreshed at 1,000,000 and
        // checked at 4,500,000, the age of 3,500,000 exceeds it.
        return cached.lastRefresh == 0 || SystemClock.elapsedRealtime() - cached.lastRefresh > 58 * 60 * 1000;
    }

    public static void requestSignIn(Activity activity, int requestCode)
    {
        // Sign-in is refused in multi-window mode with a short message.
        if (activity.isInMultiWindowMode())
        {
            Toast.makeText(activity, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }
        GoogleSignInClient client = GoogleSignIn.getClient(activity, new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                .build());
        // Signing out first drops the remembered account, so the sign-in screen asks which account
        // to use.
        client.signOut();
        activity.startActivityForResult(client.getSignInIntent(), requestCode);
    }

    /**
     * A Drive client plus the elapsedRealtime at which its token was set.
     */
    static class CachedDrive
    {
        Drive drive;
        long lastRefresh;
    }
}
