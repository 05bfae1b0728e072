/*
 * Handles Microsoft sign-in through MSAL and the credential cache MSAL keeps in shared
 * preferences. startAuthentication runs an interactive token request on a background thread. The
 * callback from createAuthCallback then opens the add-account screen with the user, id and token.
 * If showReauthDialog has set pendingAccountInfo and pendingName first, the callback checks that
 * the same account was chosen and asks for a replace. acquireTokenSilently turns a cached account
 * into a GraphClient with no user interaction, and other helpers export, filter, restore or
 * rewrite stored account data. These calls share state through static fields.
 */
package my.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.microsoft.graph.extensions.Group;
import com.microsoft.graph.generated.BaseGroupCollectionResponse;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalDeclinedScopeException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUserCancelException;
import com.microsoft.identity.common.adal.internal.cache.StorageHelper;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import app.archive.StorageConstants;
import my.garlelio.StorageUtils;
import my.garlelio.MainActivity;
import my.garlelio.MessageDialog;
import my.maru2.R;

public class AccountHelper
{
    /**
     * The two scope sets differ only by team.readbasic.all, which the group variant adds so that
     * /me/joinedTeams can be queried in getJoinedTeams.
     */
    static final String personalScopes[] = new String[] {
            "user.read",
            "files.readwrite.all",
            "email"
    };
    static final String groupScopes[] = new String[] {
            "user.read",
            "files.readwrite.all",
            "email",
            "team.readbasic.all"
    };

    /**
     * Set by startAuthentication before the token request starts, and read later by the auth
     * callback to pick the scopes and the screen to open.
     */
    static boolean              useGroupScopes;
    /**
     * Created lazily by acquireTokenSilently, and created again on every startAuthentication.
     */
    static IMultipleAccountPublicClientApplication
                                msalClient;

    /**
     * Set only when the re-auth dialog is confirmed; while both are non-null, a successful sign-in
     * is treated as replacing that stored account rather than adding a new one.
     */
    public static String        pendingAccountInfo,
                                pendingName;
    /**
     * Non-null while a re-auth dialog is showing, so a second call to showReauthDialog does
     * nothing until it is confirmed or cancelled.
     */
    static MessageDialog        reauthDialog;

    static void initMsalClient(Activity activity) throws MsalException,InterruptedException
    {
        createMsalClient(activity);
    }

    static class AccountInfo
    {
        String      username, accessToken;

        public AccountInfo(String username, String accessToken)
        {
            this.username = username;
            this.accessToken = accessToken;
        }
    }

    public static String exportAccountCache(Context context)
    {
        SharedPreferencesFileManager storage = new SharedPreferencesFileManager(
                context, "com.microsoft.identity.client.account_credential_cache",
                new StorageHelper(context));

        Map<String, String> cacheInfo = storage.getAll();
        // An empty cache gives null rather than an empty string.
        if (cacheInfo.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String,String> entry: cacheInfo.entrySet())
            {
                sb.append(StorageConstants.RECORD_SEPARATOR);
                sb.append(entry.getKey()).append(StorageConstants.RECORD_SEPARATOR)
                        .append(entry.getValue());
            }
            // Drops the leading separator so the result alternates key, value, key, value, the
            // layout restoreCacheEntries reads back.
            return sb.substring(1);
        }
        return null;
    }

    public static void removeAccountsWithPrefix(Context context, String prefix)
    {
        SharedPreferencesFileManager storage = new SharedPreferencesFileManager(
                context, "com.microsoft.identity.client.account_credential_cache",
                new StorageHelper(context));

        // The entries must be read before clear(), because the entries that are kept are written
        // back from this snapshot.
        Map<String, String> cacheInfo = storage.getAll();
        storage.clear();
        if (cacheInfo.size() > 0)
        {
            for (Map.Entry<String,String> entry: cacheInfo.entrySet())
            {
                String key = entry.getKey();
                // Only keys starting with the prefix are dropped; every other entry is written
                // back unchanged.
                if (!key.startsWith(prefix))
                    storage.putString(key, entry.getValue());
            }
        }
    }

    static AuthenticationCallback createAuthCallback(final Activity activity)
    {
        return new AuthenticationCallback()
        {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult)
            {
                String email = authenticationResult.getAccount().getUsername();
                String accessToken = authenticationResult.getAccessToken();
                String uniqueId = authenticationResult.getAccount().getId();
                // The screen depends on the scope set the request was started with.
                Intent intent = new Intent(activity, useGroupScopes ? AddMSOnedriveGroup.class :
                        AddMSOnedriveActivity.class);
                if (pendingAccountInfo != null && pendingName != null)
                {
                    // Field 2 of the stored account string holds the account id, which is compared
                    // with the id MSAL returned.
                    String oldIdentifier = pendingAccountInfo.split(StorageConstants.RECORD_SEPARATOR)[2];
                    // Ids are normalized so that dashes and leading zeros do not make the same
                    // account look different.
                    if (!normalizeAccountId(oldIdentifier).equals(normalizeAccountId(uniqueId)))
                    {
                        // a different account was chosen, offer to authenticate again
                        new MessageDialog(activity, activity.getString(R.string.warning),
                                activity.getString(R.string.reauth_desc2), activity.getString(
                                R.string.reauth))
                        {
                            @Override
                            public void onConfirmed()
                            {
                                startAuthentication(activity, useGroupScopes);
                            }
                        }.show();
                        // The add-account screen is not opened when the account differs.
                        return;
                    }

                    intent.putExtra("name", pendingName);
                    intent.putExtra("replace", true);
                }
                intent.putExtra("user", email);
                intent.putExtra("uid", uniqueId);
                intent.putExtra("token", accessToken);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Clear-top and no-animation flags bring an existing instance of the screen
                // forward, and the result comes back under request code 27.
                activity.startActivityForResult(intent, 27);
            }

            @Override
            public void onError(MsalException exception)
            {
                // A declined scope gets an explanatory dialog, a user cancel is silent, and any
                // other failure gets a short toast.
                if (exception instanceof MsalDeclinedScopeException)
                {
                    new MessageDialog(activity, activity.getString(R.string.warning),
                            activity.getString(R.string.typemismatch), false, false)
                            .resizeDialog();
                }
                else if (!(exception instanceof MsalUserCancelException))
                    Toast.makeText(activity, R.string.cannotload, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel()
            {
            }
        };
    }

    public static GraphClient acquireTokenSilently(String acctId, boolean groups, Activity activity,
                                                   int[] ret) throws MsalException,InterruptedException
    {
        if (msalClient == null)
            createMsalClient(activity);

        IAccount account;
        try
        {
            account = msalClient.getAccount(acctId);
        }
        catch (Exception e)
        {
            // A failed or missing account lookup reports ERROR_RECOVERABLE through ret[0], when
            // ret is given, and returns null; failures from acquireTokenSilent itself are thrown
            // to the caller instead.
            if (ret != null)
                ret[0] = StorageConstants.ERROR_RECOVERABLE;
            return null;
        }
        if (account == null)
        {
            if (ret != null)
                ret[0] = StorageConstants.ERROR_RECOVERABLE;
            return null;
        }
        IAuthenticationResult result = msalClient.acquireTokenSilent(groups ? groupScopes :
                personalScopes, account, account.getAuthority());
        return new GraphClient(new AccountInfo(account.getUsername(), result.getAccessToken()));
    }

    static ArrayList<Group> getJoinedTeams(GraphClient client)
    {
        GraphRequest<BaseGroupCollectionResponse> req = new GraphRequest<>("/me/joinedTeams",
                BaseGroupCollectionResponse.class);
        client.query(req, "$select=id,displayName");
        // A query with no value gives null, which callers can tell apart from an empty team list.
        if (req.getValue() == null)
            return null;

        ArrayList<Group> list = new ArrayList<>();
        for (Group g : req.getValue().value)
            list.add(g);

        // sort
        Collections.sort(list, new Comparator<Group>()
        {
            @Override
            public int compare(Group o1, Group o2)
            {
                return o1.displayName.compareTo(o2.displayName);
            }
        });
        return list;
    }

    private static void createMsalClient(Activity activity) throws MsalException,InterruptedException
    {
        msalClient = PublicClientApplication.createMultipleAccountPublicClientApplication(
                activity, R.raw.ms_auth_config);
    }

    public static String rewriteAccountEntries(String old)
    {
        StringBuilder sb = new StringBuilder();
        // Each line is expected to hold a name, a tab, then the account string; the leading
        // newline added for each line is removed by substring(1) at the end.
        for (String e: old.split("\n"))
        {
            String x[] = e.split("\t");
            sb.append('\n');
            if (!x[1].startsWith("ms5://") && !x[1].startsWith("ms6://"))
            {
                sb.append(e);
                continue;
            }

            sb.append(x[0]).append('\t');
            x = x[1].split(StorageConstants.RECORD_SEPARATOR);
            // Fields 0 and 2 are kept and field 1 is replaced by "-", giving the form that
            // matchesStoredAccount looks for.
            sb.append(x[0]).append(StorageConstants.RECORD_SEPARATOR).
                    append('-').append(StorageConstants.RECORD_SEPARATOR).
                    append(x[2]);
        }
        return sb.substring(1);
    }

    public static boolean matchesStoredAccount(String acctInfo)
    {
        // With no remote info there is nothing to compare against, so every account counts as a
        // match.
        if (MainActivity.remoteInfo == null)
            return true;

        String parsed[] = acctInfo.split(StorageConstants.RECORD_SEPARATOR);
        for (String x : MainActivity.remoteInfo.split("\n"))
        {
            String acctX[] = x.split("\t")[1].split(StorageConstants.RECORD_SEPARATOR);
            // A match needs the same fields 0 and 2, with "-" in field 1.
            if (acctX[0].equals(parsed[0]) && acctX[2].equals(parsed[2]) &&
                    acctX[1].equals("-"))
                return true;
        }
        return false;
    }

    // account identifier can come with dashes and leading zeros
    // make the comparing logic so that they don't matter
    static String normalizeAccountId(String id)
    {
        // For example, "00ab-12" becomes "00ab12", firstIndex is 2, and "ab12" is returned; an
        // all-zero id such as "000" leaves firstIndex at -1, which is reset to 0, so the id comes
        // back unchanged.
        char chr[] = id.replace("-", "").toCharArray();
        int firstIndex = -1;
        for (int z = 0; z < chr.length; z++)
        {
            if (chr[z] != '0' && firstIndex == -1)
                firstIndex = z;
        }
        
        if (firstIndex < 0)
            firstIndex = 0;
        return new String(chr, firstIndex, chr.length - firstIndex);
    }

    public static void restoreCacheEntries(Context context, String key, String old)
    {
        SharedPreferencesFileManager storage = new SharedPreferencesFileManager(context,
                key, new StorageHelper(context));

        String x[] = old.split(StorageConstants.RECORD_SEPARATOR);
        // Values are taken in key, value pairs; a trailing unpaired element is ignored.
        for (int z = 0; z + 1 < x.length; z += 2)
            storage.putString(x[z], x[z + 1]);
    }

    public static void showReauthDialog(Activity activity, String acctInfo, final Runnable onSuccess, int signatureReason)
    {
        if (reauthDialog != null)
            return;
        pendingName = null;
        pendingAccountInfo = null;
        // Either flag bit selects the group scopes, but FLAG_16384 as the whole reason overrides
        // this below, both in the message and in the scopes used.
        boolean useGroup = (signatureReason & StorageConstants.FLAG_BIT27) != 0 ||
                (signatureReason & StorageConstants.FLAG_BIT28) != 0;
        // The {0} placeholder gets a group suffix only when the reason is not FLAG_16384 and a
        // group bit is set.
        String s = (signatureReason == StorageConstants.FLAG_16384 ?
                activity.getString(R.string.reauth_desc) : activity.getString(R.string.reauth_desc4)).replace("{0}",
                signatureReason != StorageConstants.FLAG_16384 && useGroup ?
                "MSOneDrive(" + activity.getString(R.string.account_group) + ")" :
                "MSOneDrive");
        final String accountId = acctInfo;
        (reauthDialog = new MessageDialog(activity, activity.getString(R.string.guide),
                s, activity.getString(R.string.reauth))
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
                // Set before authentication starts so that the callback can compare the chosen
                // account with this one.
                pendingAccountInfo = accountId;
                pendingName = StorageUtils.findStorageName(accountId);
                if (onSuccess != null)
                    onSuccess.run();
                startAuthentication(activity, signatureReason != StorageConstants.FLAG_16384 && useGroup);
            }
        }).resizeDialog();
    }

    public static void startAuthentication(final Activity activity, final boolean useGroups)
    {
        // account chooser dialog will start soon
        useGroupScopes = useGroups;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    initMsalClient(activity);
                    msalClient.acquireToken(activity, useGroupScopes ? groupScopes : personalScopes,
                            createAuthCallback(activity));
                }
                catch (Exception e)
                {
                    // Failures happen on the background thread, so the toast is posted to the UI
                    // thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(activity, R.string.cannotload, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
