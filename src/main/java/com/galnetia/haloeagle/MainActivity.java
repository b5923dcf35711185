/*
 * Hosts the React Native component "GalnetiaHome". When another app starts it for a result, it
 * checks the caller before taking in account-linking extras. The caller must match an expected
 * package name and a SHA-256 fingerprint of its signing certificate. Only then are the client id,
 * scopes and redirect URI read from the intent and passed to SLTimeZonePlugin. The live instance
 * sits in a static field from onCreate until onDestroy, so other code can reach it through
 * getInstance and call gobackGoogleHome, which sets the activity result and finishes.
 */
package com.galnetia.haloeagle;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.galnetia.haloeagle.TimezoneModule.SLTimeZonePlugin;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Formatter;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    /**
     * These three fields are set only when a verified caller's intent carries CLIENT_ID; otherwise
     * they stay null.
     */
    private String clientId;
    private String[] scopes;
    private String redirectUri;
    private static final String TAG = "GoogleFlip";

    private static final String CALLING_APP_PACKAGE_NAME = "com.google.android.googlequicksearchbox";
    /**
     * Compared case-insensitively against the output of byte2HexFormatted, so it must keep the
     * colon-separated pair layout.
     */
    private static final String CALLING_APP_FINGERPRINT = "F0:FD:6C:5B:41:0F:25:CB:25:C3:B5:33:46:C8:97:2F:AE:30:F8:EE:74:11:DF:91:04:80:AD:6B:2D:60:DB:83";

    private static final String SIGNATURE_DIGEST_ALGORITHM = "SHA-256";
    private static final String EXTRA_APP_FLIP_CLIENT_ID = "CLIENT_ID";
    private static final String EXTRA_APP_FLIP_SCOPES = "SCOPE";
    private static final String EXTRA_APP_FLIP_REDIRECT_URI = "REDIRECT_URI";

    private static MainActivity sInstance;
    @Override
    protected String getMainComponentName() {
        return "GalnetiaHome";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before the caller check, so getInstance returns this
        // activity even when validation fails.
        sInstance = this;

        SplashScreen.show(this,R.layout.launch_screen);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final Context appContext = getApplicationContext();
        // getCallingActivity is null unless the activity was started for a result, so an ordinary
        // launch fails validation and skips reading the extras.
        final ComponentName caller = getCallingActivity();

        // verify caller
        Log.d(TAG, "Checking intent sender cert and package name...\n");
        if (!validateCallingApp(caller, CALLING_APP_PACKAGE_NAME, CALLING_APP_FINGERPRINT,
                SIGNATURE_DIGEST_ALGORITHM)) {
            Log.e(TAG, "Intent sender certificate or package ID mismatch!");
            // Returning here happens after super.onCreate, so the React screen still runs; only
            // the extras are ignored.
            return;
        }
        Log.d(TAG, "Certificate match\n");

        if (intent.hasExtra(EXTRA_APP_FLIP_CLIENT_ID)){
            // Only CLIENT_ID is checked with hasExtra; a missing SCOPE or REDIRECT_URI simply
            // yields null.
            clientId = intent.getExtras().getString(EXTRA_APP_FLIP_CLIENT_ID);
            scopes = intent.getExtras().getStringArray(EXTRA_APP_FLIP_SCOPES);
            redirectUri = intent.getExtras().getString(EXTRA_APP_FLIP_REDIRECT_URI);
            Log.d(TAG, "passed in clientId: " + clientId + "\n");
            Log.d(TAG, "passed in Scopes: " + Arrays.toString(scopes) + "\n");
            Log.d(TAG, "passed in RedirectUri: " + redirectUri + "\n");

            SLTimeZonePlugin.setGoogleFlipReqExtra(clientId,scopes,redirectUri);
        } else {
            Log.d(TAG, "couldn't find extra " + EXTRA_APP_FLIP_CLIENT_ID);
        }
    }

    /**
     * @return the current MainActivity instance, or null if none is alive.
     */
    public static MainActivity getInstance() {
        return sInstance;
    }


    /**
     * result = 0: login ok
     *          -1: user cancel
     *          -2: other error
     */
    public void gobackGoogleHome(int result, String authCode, int errorType, int errorCode){
        Intent intent=new Intent();
        // For example, result 0 with authCode "abc" returns RESULT_OK carrying AUTHORIZATION_CODE
        // "abc". Any value other than 0, -1 or -2 sets no result, but finish still runs.
        if(result==0){
            intent.putExtra("AUTHORIZATION_CODE",authCode);
            setResult(Activity.RESULT_OK,intent);
        }else if(result==-1){
            setResult(Activity.RESULT_CANCELED,intent);
        }else if(result==-2){
            intent.putExtra("ERROR_TYPE", errorType);
            intent.putExtra("ERROR_CODE", errorCode);
            // Android defines RESULT_OK as -1 and RESULT_CANCELED as 0, so the raw code -2 is
            // distinct from both.
            setResult(-2,intent);
        }
        finish();
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cleared so getInstance returns null once the activity is gone.
        sInstance=null;
    }

    /**
     * @return the fingerprint of the given package, computed with the given digest algorithm.
     */
    private String getCertificateFingerprint(Context context, String appPackageName,
            String digestAlgorithm) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();

        // GET_SIGNATURES will give us the certificates used to sign the package.
        final PackageInfo packageInfo = pm.getPackageInfo(appPackageName, PackageManager.GET_SIGNATURES);
        final Signature[] signatures = packageInfo.signatures;

        // We want the first and only signature.
        final ByteArrayInputStream in = new ByteArrayInputStream(signatures[0].toByteArray());

        try {
            final CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            final X509Certificate x509cert =
                    (X509Certificate) certFactory.generateCertificate(in);
            // The digest covers the DER-encoded certificate; with "SHA-256" it yields 32 bytes,
            // which formats to 32 hex pairs joined by 31 colons.
            final MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
            final byte[] encodedDigest = messageDigest.digest(x509cert.getEncoded());
            return byte2HexFormatted(encodedDigest);
        } catch (CertificateException e) {
            Log.e(TAG, "Failed to process the certificate", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Failed to process the certificate", e);
        }
        // Reached only after a certificate or algorithm failure; the null result makes the
        // equalsIgnoreCase check in validateCallingApp fail.
        return null;
    }

    /**
     * Gets the hex digest as a string with colons after every 2 characters.
     * @param md byte array of the hex digest.
     * @return the hex digest as a string with colons after every 2 characters.
     */
    private String byte2HexFormatted(final byte[] md) {
        final Formatter formatter = new Formatter();

        // Each byte except the last is written with a trailing colon, so the result never ends in
        // one. For example, {0x0a, (byte) 0xff} gives "0a:ff", which is then uppercased to
        // "0A:FF". Formatter prints a negative byte as its unsigned 8-bit value.
        for (int i = 0; i < md.length - 1; ++i) {
            formatter.format("%02x:", md[i]);
        }
        // md must hold at least one byte; an empty array makes last -1 and the index throws.
        final int last = md.length - 1;
        formatter.format("%02x", md[last]);
        return formatter.toString().toUpperCase();
    }

    /**
     * @param caller the ComponentName of the caller app to check.
     * @param expectedCallerPackageName the expected package name of the calling app.
     * @param expectedCallerCertFingerprint the calling app's signing certificate hex digest.
     * @param certDigestAlgorithm the algorithm used to compute certDigestString.
     * @return true if the caller matches both the expected package name and its certificate digest.
     */
    private boolean validateCallingApp(final ComponentName caller,
            final String expectedCallerPackageName, final String expectedCallerCertFingerprint,
            final String certDigestAlgorithm) {
        // The package name is checked before any certificate lookup, so a wrong package never
        // reaches PackageManager.
        if (caller != null) {
            final String callingPackageName = caller.getPackageName();
            if (expectedCallerPackageName.equalsIgnoreCase(callingPackageName)) {
                try {
                    final String certDigestString =
                            getCertificateFingerprint(this.getApplicationContext(), callingPackageName,
                                    certDigestAlgorithm);
                    if (expectedCallerCertFingerprint.equalsIgnoreCase(certDigestString)) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A caller package that is not installed is logged and treated as a mismatch.
                    Log.e(TAG, "No such app is installed", e);
                }
            }
        }
        return false;
    }
}
