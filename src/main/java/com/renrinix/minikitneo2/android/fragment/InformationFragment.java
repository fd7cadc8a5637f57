/*
 * Shows device details and support links, and checks the device firmware against a server. Values
 * come from the ParamsEntity of the bound MinikitNeoService: onResume registers a bind listener
 * and fills the UI at once if the service already exists, onPause removes the listener, and the
 * parameter and connection callbacks refresh the text and the firmware-refresh button. The refresh
 * button starts ServiceTask, which shows a progress dialog, posts to a URL built from the mapped
 * firmware language, reads a version from the returned HTML and compares its major.minor with the
 * device's version. The pi value also updates the automatic-theme preference and may restart
 * MainActivity.
 */
package com.renrinix.minikitneo2.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;
import com.renrinix.minikitneo2.android.entries.ParamsEntity;
import com.renrinix.minikitneo2.android.fragment.dialog.ProgressDialogFragment;
import com.renrinix.minikitneo2.android.service.MinikitNeoService;
import com.renrinix.minikitneo2.android.service.NeoServiceState;
import com.renrinix.minikitneo2.android.utils.ApiHelper;
import com.renrinix.minikitneo2.android.utils.DialogUtils;
import com.renrinix.minikitneo2.android.utils.PrefUtils;
import com.renrinix.minikitneo2.android.utils.ThemeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class InformationFragment extends BaseStateFragment implements View.OnClickListener {
    public final static String TAG = InformationFragment.class.getSimpleName();
    private TextView phoneSupport;
    private TextView siteSupport,informationHelpdesk;
    private TextView tvDeviceLanguage;
    private TextView firmwareVersion;
    private TextView pi;
    private TextView btAddress;
    /**
     * Debounce flag: set on an accepted click and cleared 100 ms later, so clicks in between are
     * ignored.
     */
    private boolean isClicked;
    private ImageButton firmwareUpdate,btnHeaderRight;
    /**
     * Both maps are built in onCreateView from parallel resource arrays: the firmware language key
     * maps to a display name here and to a server parameter in mLanguageServerConverter.
     */
    private HashMap<String,String> mLanguageConverter;
    private HashMap<String,String> mLanguageServerConverter;
    /**
     * Refreshed from the default Locale on each updateUi call.
     */
    private String curLocale;

    /**
     * Runs when MainActivity reports that the service is bound, covering the case where onResume
     * found no service yet.
     */
    private MainActivity.OnServiceBoundListener mBindListener = new MainActivity.OnServiceBoundListener(){

        @Override
        public void onServiceBound() {
            MainActivity activity = (MainActivity) getActivity();
            MinikitNeoService service = activity.getService();
            ParamsEntity params = service.getParamsEntity();
            updateUi(params);
            switchUpdateButton(service.getServiceState() == NeoServiceState.ST_CONNECTED);
        }

        @Override
        public void onServiceUnbound() { }

    };

    View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_information, container, false);
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {

            }
        });

        initHeader(rootView, R.string.info_minikit_information);

        informationHelpdesk=(TextView)rootView.findViewById(R.id.informationHelpdesk);
        informationHelpdesk.setOnClickListener(this);
        btnHeaderRight=(ImageButton) rootView.findViewById(R.id.btn_header_right);
        btnHeaderRight.setVisibility(View.VISIBLE);
        btnHeaderRight.setOnClickListener(this);

        String[] lngKeySet = getResources().getStringArray(R.array.language_keys);
        String [] lngServersValues = getResources().getStringArray(R.array.language_server_values);
        String[] lngValuesSet = getResources().getStringArray(R.array.language_values);
        mLanguageConverter = new HashMap<String, String>();
        mLanguageServerConverter = new HashMap<String, String>();
        // The loop length comes from the keys array, so the value arrays must be at least as long
        // or the loop throws ArrayIndexOutOfBoundsException. A duplicate key keeps the value from
        // its last index.
        for (int i=0;i<lngKeySet.length;++i) {
            mLanguageConverter.put(lngKeySet[i],lngValuesSet[i]);
            mLanguageServerConverter.put(lngKeySet[i],lngServersValues[i]);
        }

        tvDeviceLanguage = (TextView) rootView.findViewById(R.id.language);
        firmwareVersion = (TextView) rootView.findViewById(R.id.firmware_version);
        pi = (TextView) rootView.findViewById(R.id.pi);
        pi.setMovementMethod(new ScrollingMovementMethod());
        TextView softwareVersionView = (TextView) rootView.findViewById(R.id.software_version);
        softwareVersionView.setText(getSoftWareVersion());

        btAddress = (TextView) rootView.findViewById(R.id.bt_address);
        TextView modifyRegistration = (TextView) rootView.findViewById(R.id.modify_registration);
        modifyRegistration.setOnClickListener(this);
        phoneSupport = (TextView) rootView.findViewById(R.id.phone_support);
        phoneSupport.setOnClickListener(this);
        String phone=phoneSupport.getText().toString();
        // Removes every "(0)" from the displayed support number, e.g. "12 (0)34" becomes "12 34".
        // The dial action later uses this edited text.
        phoneSupport.setText(phone.replace("(0)", ""));
        siteSupport = (TextView) rootView.findViewById(R.id.site_support);
        siteSupport.setOnClickListener(this);
        TextView productsSupport = (TextView) rootView.findViewById(R.id.products);
        productsSupport.setOnClickListener(this);
        TextView legal = (TextView) rootView.findViewById(R.id.legal);
        legal.setOnClickListener(this);
        firmwareUpdate = (ImageButton) rootView.findViewById(R.id.firmware_version_refresh);
        firmwareUpdate.setOnClickListener(this);
        // The firmware refresh starts disabled until onResume or the bind listener reports a
        // connected service.
        switchUpdateButton(false);
      
        return rootView;
    }

    /**
     * Each of the four fields starts as the unknown string and is replaced only when params and
     * that value are non-null, so a null params shows unknown everywhere.
     */
    private void updateUi(ParamsEntity params) {
        String curLanguage = getString(R.string.unknown);
        String curFirmwareVersion = getString(R.string.unknown);
        String curPI = getString(R.string.unknown);
        String curBTAddress = getString(R.string.unknown);

        curLocale = Locale.getDefault().getLanguage();

        if (params != null) {
            if (params.getFirmwareLanguage() != null) {
                curLanguage = convertLanguage(params.getFirmwareLanguage());
            }

            if (params.getFirmwareVersion() != null) {
                curFirmwareVersion = params.getFirmwareVersion();
            } else {
                // For the es and pl locales, a missing firmware version sets the text size to 12
                // (sp, the setTextSize default unit). Nothing here resets the size when a version
                // arrives later.
                if(curLocale.equals("es")) {
                    firmwareVersion.setTextSize(12);
                } else if(curLocale.equals("pl")){
                    firmwareVersion.setTextSize(12);
                }
            }

            if (params.getPi() != null) {
                curPI = params.getPi();
                // Applied only when pi is present, and it may finish and relaunch the activity.
                setThemeFromPi(curPI);
            }

            if (params.getBluetoothAddress() != null) {
                curBTAddress = params.getBluetoothAddress();
            }
        }

        tvDeviceLanguage.setText(curLanguage);
        firmwareVersion.setText(curFirmwareVersion);
        pi.setText(curPI);
        btAddress.setText(curBTAddress);
    }

    /**
     * A key with no entry in the display map, including null, shows the unknown string.
     */
    private String convertLanguage(String pLngKey) {
        String rPhoneLng=mLanguageConverter.get(pLngKey);
        if(rPhoneLng==null)
            rPhoneLng=getResources().getString(R.string.unknown);
        return rPhoneLng;    
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        final MainActivity activity = (MainActivity) getActivity();

        // The listener is registered before the service check, so a service bound later still
        // fills the UI through onServiceBound.
        activity.addOnServiceBoundListener(mBindListener);

        final MinikitNeoService service = activity.getService();

        // A null service means it is not bound yet; the UI keeps its placeholders until the
        // listener fires.
        if (service != null) {
            updateUi(service.getParamsEntity());

            switchUpdateButton(service.getServiceState() == NeoServiceState.ST_CONNECTED);
        }
      
       
    }

    @Override
    public void onPause() {
        super.onPause();
        final MainActivity activity = (MainActivity) getActivity();
        // Pairs with the registration in onResume, so the listener never outlives the visible
        // fragment.
        activity.removeOnServiceBoundListener(mBindListener);
    }

    /**
     * One click is handled at a time: the flag blocks the next click and a main-thread Handler
     * clears it after 100 ms.
     */
    @Override
    public void onClick(View v) {
        if (!isClicked) {
            isClicked = true;
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    isClicked = false;  
                }
            }, 100);
            switch (v.getId()) {
                case R.id.firmware_version_refresh:
                    // Without a network, an error alert is shown and no request is started.
                    boolean isNetwork=((MainActivity) getActivity()).checkNetworkStatus();
                    if (isNetwork) {
                        // Takes the language and version from the service's current parameters;
                        // the version is kept for the comparison in onPostExecute.
                        ParamsEntity mParamsEntity = ((MainActivity) getActivity()).getService().getParamsEntity();
                        new ServiceTask(mParamsEntity.getFirmwareLanguage(), mParamsEntity.getFirmwareVersion()).execute();
                    } else {
                        String title = getString(R.string.dialog_title_error);
                        String text = getString(R.string.internet_connection);
                        DialogUtils.showAlert(getActivity(), title, text, null, false);
                    }
                    break;
                case R.id.informationHelpdesk:
                    // Each click toggles the selected state, and that state drives whether both
                    // support links are visible or gone.
                    v.setSelected(!v.isSelected());
                    if(v.isSelected()){
                        phoneSupport.setVisibility(View.VISIBLE);
                        siteSupport.setVisibility(View.VISIBLE);
                    }else {
                        phoneSupport.setVisibility(View.GONE);
                        siteSupport.setVisibility(View.GONE);
                    }
                    break;
                case R.id.phone_support:
                    // ACTION_DIAL only opens the dialer with the number filled in, and it runs
                    // only when the SIM state is READY; otherwise a toast is shown.
                    if(isTelephonyEnabled()) {              
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        // Uri.encode escapes spaces and symbols such as + in the displayed number
                        // before it goes into the tel: URI.
                        callIntent.setData(Uri.parse("tel:" +Uri.encode(phoneSupport.getText().toString())));
                        startActivity(callIntent);
                    } else {
                        Toast.makeText(getActivity(),R.string.sim_card_not_detected,Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.site_support:
                    Intent forumIntent = new Intent(Intent.ACTION_VIEW);
                    forumIntent.setData(Uri.parse(getString(R.string.forum_site)));
                    startActivity(forumIntent);
                    break;
                case R.id.products:
                    Intent productsIntent = new Intent(Intent.ACTION_VIEW);
                    productsIntent.setData(Uri.parse(getString(R.string.products_site)));
                    startActivity(productsIntent);
                    break;
                case R.id.legal:
                    ((MainActivity)getActivity()).startLegalNoticeFragment(LegalNoticeFragment.DEFAULT_MODE);
                    break;
                case R.id.modify_registration:                    
                    ((MainActivity)getActivity()).startRegisterFragment(true);
                    break;
                case R.id.btn_header_right:
                	// Help opens only while a fragment tagged MainFragment.TAG is in the support
                	// fragment manager.
                	Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
                	if(fragment!=null)
                		((MainActivity) getActivity()).startHelpFragment();
            }

        }
    }

    @Override
    public void onParametrsChanged() {
        super.onParametrsChanged();
        // Re-reads the parameters from the service on each change, so the text always reflects its
        // latest values.
        ParamsEntity params = ((MainActivity) getActivity()).getService().getParamsEntity();
        updateUi(params);
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        switchUpdateButton(isConnected);
    }

    /**
     * Enables the refresh button only when connected, and dims it to alpha 125 of 255 when not.
     * API levels below Jelly Bean use setAlpha(int), newer ones use setImageAlpha.
     */
    @SuppressLint("NewApi")
    private void switchUpdateButton(boolean isConnected) {
        firmwareUpdate.setEnabled(isConnected);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            firmwareUpdate.setAlpha(!isConnected ? 125 : 255);
        } else {
            firmwareUpdate.setImageAlpha(!isConnected ? 125 : 255);
        }
    }

    private boolean isTelephonyEnabled(){
        TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // True only when a TelephonyManager exists and reports SIM_STATE_READY; absent, locked or
        // unknown SIMs all give false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
    
    /**
     * One-shot task: the constructor and onPreExecute run on the UI thread, and doInBackground
     * does the HTTP request. Each refresh click creates a new instance.
     */
    private class ServiceTask extends AsyncTask<Void, Void, String> {
        /**
         * Connection and socket read timeouts are both 30 000 ms, so a stalled server ends the
         * request after about 30 seconds.
         */
        private final int TIMEOUT_CONNECTION = 30000;
        private final int TIMEOUT_SOCKET = 30000;

        private String mLanguage;
        private String mKitVersion;
        private String mServerUri;

        public ServiceTask(String current_language,String current_version) {
            // The device language is mapped to its server value; an unmapped key gives null, which
            // StringBuilder later appends as the text null.
            mLanguage = mLanguageServerConverter.get(current_language);
            mKitVersion = current_version;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new DialogUtils.ProgressDialogBuilder(getActivity())
                    .setMessage(R.string.registration_please_wait)
                    .setOnDismissListener(new ProgressDialogFragment.OnDismiss() {
                        @Override
                        public void onDismiss() {
                            // Dismissing the progress dialog cancels the task with interruption;
                            // AsyncTask then calls onCancelled instead of onPostExecute, so no
                            // result alert appears.
                            cancel(true);
                        }
                    })
                    .show();
            // Builds the request as <server url>?<server_param>=<mapped language>, with the base
            // URL passed through ApiHelper.serverUrl.
            StringBuilder mStringBuilder = new StringBuilder(ApiHelper.serverUrl(getResources().getString(R.string.server_url)));
            mStringBuilder.append("?").append(
                    getResources().getString(R.string.server_param)).append("=")
                    .append(mLanguage);
            mServerUri = mStringBuilder.toString();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null unless the request succeeds and the pattern matches; onPostExecute turns
            // null into the sorry message.
            String versionFromAPI = null;
            //Prepare http-client
            DefaultHttpClient mHttpClient = new DefaultHttpClient();

            HttpParams mHttpParams = mHttpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(mHttpParams, TIMEOUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(mHttpParams, TIMEOUT_SOCKET);

            // Turns off Expect: 100-continue, so the POST is sent without waiting for an interim
            // server reply.
            mHttpClient.getParams().setParameter("http.protocol.expect-continue", false);

            HttpPost post = new HttpPost(mServerUri);

            try {
                HttpResponse httpResponse = mHttpClient.execute(post);
                InputStream inputStream = httpResponse.getEntity().getContent();
                String result = convertStreamToString(inputStream);

                //The available version is read from a hidden "num_version" input of the page
                Pattern pattern = Pattern.compile("<input type=\"hidden\" name=\"num_version\" value=\"(.*?)\">");
                Matcher matcher = pattern.matcher(result);
                if (matcher.find()) {
                    versionFromAPI = matcher.group(1);
                }

            } catch (Exception e) {
              
            }
            return versionFromAPI;
        }

        @Override
        protected void onPostExecute(String verstionFromApi) {
            super.onPostExecute(verstionFromApi);

            // The progress dialog is removed before the result alert is shown.
            DialogUtils.removeProgressDialog(getActivity());

            String message;

            // Null or empty versions and unparsable versions both show the sorry message;
            // otherwise the alert says whether major.minor matches.
            if (verstionFromApi == null || verstionFromApi.length() == 0) {
                message = getString(R.string.sorry_message);
            } else {
                try {
                    boolean softOk = compareNormalizedVersions(verstionFromApi, mKitVersion);
                    message = softOk ? getString(R.string.soft_ok) : getString(R.string.soft_not_ok);
                } catch (Exception e) {
                    message = getString(R.string.sorry_message);
                }
            }

            DialogUtils.showAlert(getActivity(), getString(R.string.dialog_title_information), message, null, false);
        }
        
        /**
         * Joins lines with no separator, so the whole page becomes one line for the regex. The
         * stream is closed in finally even if reading fails, and a null stream throws
         * ConnectException.
         */
        private String convertStreamToString(InputStream is) throws IOException,ConnectException {
            if (is != null) {
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    is.close();
                }
                return sb.toString();
            } else {
                throw new ConnectException();
            }
        }
    }

    /**
     * Returns the package versionName, or an empty string if the lookup throws.
     */
    private String getSoftWareVersion(){
        Activity mActivity=getActivity();
        String version="";
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(
                    mActivity.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {

        }
        return version;
    }

    public void setThemeFromPi(String pi) {
    	if(getActivity() == null || pi == null ) {
    		return;
    	}
    	Context context = getActivity().getApplicationContext();

    	// The theme number is read from pi; a result equal to THEME_DEFAULT is saved as
    	// THEME_GREEN before being stored in preferences.
    	int automaticThemeNumber = ThemeUtils.extractThemeNubmerFromPi(pi);
    	// THEME_DEFAULT from pi is stored as THEME_GREEN.
    	if(automaticThemeNumber == ThemeUtils.THEME_DEFAULT) {
    	    automaticThemeNumber = ThemeUtils.THEME_GREEN;
    	}
        PrefUtils.setAutomaticThemeNumber(context,automaticThemeNumber);

        // A restart happens only when the user's theme setting is automatic and the automatic
        // theme now in use differs from the one just stored; otherwise only the preference
        // changes.
        if(ThemeUtils.getTheme(context) == ThemeUtils.THEME_AUTOMATIC && ThemeUtils.getRealAutomaticTheme() != PrefUtils.getAutomaticThemeNumber(context)) {
            // The restarting flag is set before the activity finishes, so the relaunched
            // MainActivity can tell a theme restart from a normal start.
            ThemeUtils.setIsThemeRestarting(context, true);

            getActivity().finish();

            Intent finishIntent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with NEW_TASK starts MainActivity fresh after the current instance is
            // finished, so the new theme is applied.
            finishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(finishIntent);
        }
    }

    /**
     * Compares the major and minor parts of the version from the server
     * with those of the version obtained from the minikit.
     *
     * @param semanticVersionFromApi String, the version string from the server
     * @param versionFromKit String obtained version of minikit
     * @return boolean, True if major and minor parts are equal
     */
    private static boolean compareNormalizedVersions(String semanticVersionFromApi, String versionFromKit)
            throws NumberFormatException, NullPointerException {
        //Split actual version in 2 halves
        final String[] versionPartsFromKit = versionFromKit.split("\\.");
        // Only the first two dot-separated parts are compared as integers, so a patch part is
        // ignored. For example, kit "2.5" and server "2.5.1" give 2==2 and 5==5, so true, while
        // server "2.6" gives false. A version without a dot throws ArrayIndexOutOfBoundsException,
        // and a non-numeric part throws NumberFormatException; onPostExecute catches both and
        // shows the sorry message.
        final int majorVFKPart = Integer.valueOf(versionPartsFromKit[0]);
        final int minorVFKPart = Integer.valueOf(versionPartsFromKit[1]);

        //Split available version in 2 handled parts
        final String[] versionPartsFromApi = semanticVersionFromApi.split("\\.");
        final int majorNZVPart = Integer.valueOf(versionPartsFromApi[0]);
        final int minorNZVPart = Integer.valueOf(versionPartsFromApi[1]);
        //Versions are equal if both major and minor parts are equal
        return (majorVFKPart == majorNZVPart)
                && (minorVFKPart == minorNZVPart);
    }
}
