/*
 * Runs a licence request off the main thread. For a pickup it first fetches a challenge and stores
 * it in the request. It then posts the request's bytes and reads a little-endian result code from
 * the front of the reply. Any bytes after the code are written to the licence file before the code
 * is reported. Every exception collapses the result to RES_FAILED. The code always reaches the
 * callback through a Handler on the main looper, so the callback may touch views.
 */
package ru.welverix.license;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import ru.welverix.App;
import ru.welverix.util.CallbackN;
import ru.welverix.util.HTTPUtil;
import ru.welverix.util.SafeThread;

/**
 * Sends a licence request to the licence server and reports its result code on the main thread.
 * Reply of the server: HTTP 200 with a little-endian int result code, followed by the licence
 * file when one is issued; that file is stored before the code is reported.
 */
public class SendThread extends SafeThread
{
	// No answer from the server, or the request could not be built
	public static final int RES_FAILED = -1;

	private App m_App;
	private LicenseRequest m_Request;
	private CallbackN m_OnResult;

	public SendThread(App app, LicenseRequest request, CallbackN onResult)
	{
		super(app, "LicenseSend");
		m_App = app;
		m_Request = request;
		m_OnResult = onResult;
	}

	@Override
	public void run()
	{
		// Starting from RES_FAILED means a reply shorter than four bytes reports failure without
		// an exception; a 3-byte body, for example, leaves code at -1.
		int code = RES_FAILED;
		try
		{
			// An e-mail pickup proves the password against a fresh server challenge.
			if (m_Request.IsPickup())
				m_Request.SetChallenge(Get(Proto.ChallengeURL(), null));

			byte[] reply = Get(Proto.LicenseURL(), m_Request.Write());
			if (reply.length >= 4)
			{
				code = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt();
				// Only the bytes past the code form the licence file, so a reply of exactly four
				// bytes leaves any stored file untouched.
				if (reply.length > 4)
				{
					FileOutputStream os = new FileOutputStream(LicenseCheck.GetLicensePath(m_App));
					try
					{
						os.write(reply, 4, reply.length - 4);
					}
					finally
					{
						os.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			code = RES_FAILED;
		}

		final int result = code;
		new Handler(Looper.getMainLooper()).post(() -> m_OnResult.Call(result));
	}

	// GET, or POST of data when it is not null; the body of a 200 reply
	private static byte[] Get(String url, byte[] data) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		try
		{
			if (data != null)
				HTTPUtil.PostData(c, "application/octet-stream", data);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP code " + c.getResponseCode());
			byte[] buf = new byte[4096]; // a result code and a licence file, or a challenge
			return Arrays.copyOf(buf, HTTPUtil.Read(c, buf));
		}
		finally
		{
			c.disconnect();
		}
	}
}
