/*
 * Binds to the package named in the start intent, asks it for a string by transaction code 2, and
 * posts that string to the devicereg.php endpoint with a language flag, the extension need, a
 * cookie and an SHA-1 over those fields. A JSON reply may carry a Key, which starts PickupService,
 * and an OrderID, which is shown to the user and sent back to the package by transaction code 3.
 * The service stops itself when the first connection reports it is done.
 */
package ru.welverix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.welverix.license.LicenseAppConnection;
import ru.welverix.license.LicenseUtil;
import ru.welverix.license.OrderCookies;
import ru.welverix.license.Proto;
import ru.welverix.util.HTTPFormBuilder;
import ru.welverix.util.HTTPPostThread;
import ru.welverix.util.Util;

public class LicAppCheckService extends Service
{
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Both start callbacks read the target package from the "Package" extra.
        return Start(intent.getStringExtra("Package"));
    }

    /**
     * Older start callback; it runs the same work and drops the return code.
     */
    @Override public void onStart(Intent intent, int startId)
    {
        Start(intent.getStringExtra("Package"));
    }

    private int Start(final String packName)
    {
        LogFile.LogInfo("Connecting to lic app");

        LicenseAppConnection connection = new LicenseAppConnection(this, packName) {
            @Override public void OnConnected(IBinder service, Parcel request, Parcel reply) throws RemoteException {
                LogFile.LogInfo("Connected to lic app");
                // The reply is read only when transact reports success.
                if (service.transact(2, request, reply, 0)) {
                    String aIntent = reply.readString();
                    LogFile.LogInfo("Got AIntent: " + Util.IfNull(aIntent));
                    ProcessLicAppResponse((App)getApplication(), aIntent, packName);
                }
            }
            @Override public void OnDone() { stopSelf(); }
        };

        // If binding starts, the intent is redelivered should the process die before stopSelf; a
        // failed bind leaves nothing to restart.
        return connection.Connect() ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    public static void ProcessLicAppResponse(final App app, final String aIntent, final String packName)
    {
        if (aIntent != null && aIntent.length() > 0) {
            String device = App.LANG("0", "1"); boolean needext = app.NeedLicenseExtension();

            // Use the registration ID as the cookie if there is one, otherwise generate a new cookie.
            String reg = OrderCookies.GetRegID();
            String cookie = reg != null ? reg : OrderCookies.GenerateCookie(app);

            HTTPFormBuilder form = new HTTPFormBuilder()
                .Add("AIntent", aIntent).Add("Lang", device).Add("NeedExt", needext)
                .Add("Cookie", cookie).Add("IsRegID", reg != null)
                .Add("Hash", Util.SafeSHA1("HASH_SALT_PLACEHOLDER" + cookie + aIntent +
                        device + (needext ? "NeedExt" : "") + (reg != null ? "IsRegID" : "")));

            // Only a reply typed application/json is handled; any other reply is dropped.
            HTTPPostThread.PostForm(app, "PostAIntent", Proto.URLBase() + "devicereg.php", form, (type, json) -> {
                if (type.equals("application/json")) OnDeviceregResponse(app, json, packName);
            });
        }
    }

    private static void OnDeviceregResponse(App app, String json, String packName)
    {
        // Malformed JSON, or a value that is not a string, is ignored without action.
        try {
            JSONObject jo = new JSONObject(json);
            if (jo.has("Key")) {
                Intent intent = new Intent(app, PickupService.class).putExtra("Key", jo.getString("Key"));
                app.startService(intent);
            }
            if (jo.has("OrderID")) {
                GotOrderID(app, jo.getString("OrderID"), packName);
            }
        } catch (JSONException e) {

        }
    }

    private static void GotOrderID(final App app, String orderID, final String packName)
    {
        // The order is shown to the user first, then a new connection passes the request to the
        // package under code 3.
        LicenseUtil.DisplayFoundOrder(app, orderID);

        LicenseAppConnection connection = new LicenseAppConnection(app, packName) {
            @Override public void OnConnected(IBinder service, Parcel request, Parcel reply) throws RemoteException {
                // Sends the prepared request; the reply is not read.
                service.transact(3, request, reply, 0);
            }
        };
        connection.Connect();
    }

    private static String GetCookie(Context ctx)
    {
        // Cached cookie first, then one load from preferences, and an empty string when none is
        // stored.
        String cookie = OrderCookies.Get();

        if (cookie == null) {
            OrderCookies.Load(ctx, Util.Prefs(ctx));
            cookie = OrderCookies.Get();
            if (cookie == null) {
                cookie = "";
            }
        }

        return cookie;
    }
}
