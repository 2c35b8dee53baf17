/*
 * Runs a scan-and-mark loop: it launches an external QR scanner app, reads a service id and an
 * optional hash "h" from the scanned JSON, and POSTs a signed "mark-ready" instruction through
 * Volley to the "api_url" stored in the "settings" preferences. When the server replies "ok", the
 * scanner is launched again at once, so codes can be scanned one after another. A non-ok reply
 * stops the loop and shows a RequestErrorDialog with a message chosen by the reply's "message"
 * field. Codes without a server hash can open ServiceVerifyDialogFragment, whose answer returns
 * through onButtonClicked: yes resends with the hash, no rescans. Two checkboxes persist in the
 * same preferences: one strips "h" before sending and the other is sent as the notify flag.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the verify listener so the manual-verification dialog created in MarkReadyFromQRData
 * can hand its answer back to this fragment.
 */
public class MarkReadyFragment extends Fragment implements ServiceVerifyDialogFragment.OnVerifyButtonClickListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Kept as a field because onActivityResult reads its checked state after the scanner returns,
     * long after onViewCreated has run.
     */
    AppCompatCheckBox verifyAllCheckBox;
    private Toolbar mTopToolbar;
    private DrawerLayout mDrawerLayout;

    SharedPreferences sharedPref;
    private boolean continueScanning = true;
    /**
     * Captured when the scan button is tapped and read by MarkReadyFromQRData. Rescans started
     * from a server reply keep the same value until the button is tapped again.
     */
    private boolean notify;

    public MarkReadyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MarkReadyFragment.
     */
    public static MarkReadyFragment newInstance(String param1, String param2) {
        MarkReadyFragment fragment = new MarkReadyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same "settings" file that RouterActivity checks for credentials. It must be
        // loaded here because onViewCreated and every request read it.
        sharedPref = this.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.setHasOptionsMenu(true);
        // The drawer belongs to the host activity's layout, not this fragment's view, so it is
        // looked up in the activity. The activity must already have set its content view.
        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mark_ready, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        //set toolbar
        mTopToolbar = view.findViewById(R.id.toolbar);
        mTopToolbar.setNavigationIcon(R.drawable.ic_baseline_menu_24_white);
        AppCompatCheckBox notifyCheckBox = view.findViewById(R.id.notifyCheckBox);
        verifyAllCheckBox = view.findViewById(R.id.verifyCheckBox);

        // Restores both checkboxes from preferences, defaulting to unchecked, so the choices
        // survive leaving and reopening the screen.
        verifyAllCheckBox.setChecked(sharedPref.getBoolean("MarkReadyVerifyAllCheckbox", false));
        notifyCheckBox.setChecked(sharedPref.getBoolean("MarkReadyNotifyCheckbox", false));

        Button scanReadyButton = view.findViewById(R.id.scanready);


        // Writes to preferences on every click, which is what the restore above reads next time.
        verifyAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPref.edit().putBoolean("MarkReadyVerifyAllCheckbox", verifyAllCheckBox.isChecked()).apply();
            }
        });

        notifyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPref.edit().putBoolean("MarkReadyNotifyCheckbox", notifyCheckBox.isChecked()).apply();
            }
        });

        scanReadyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continueScanning = true;
                // The notify choice is frozen here for the whole scan loop, rather than being read
                // from the checkbox per request.
                notify = notifyCheckBox.isChecked();
                scanMarkReady();
            }
        });
        //set toolbar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // This fragment's toolbar becomes the action bar. Its navigation icon then arrives as
        // android.R.id.home in onOptionsItemSelected, because setHasOptionsMenu(true) was called
        // in onCreate.
        activity.setSupportActionBar(mTopToolbar);
        activity.getSupportActionBar().setTitle("Oznacz gotowe i powiadom");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("MenuSelect", "Something clicked");
        if (id == android.R.id.home) {
            Log.d("MenuSelect", "DrawerToggle?");
            // The navigation icon opens the activity's drawer. The item still goes on to the
            // superclass, so this method reports it as handled only if the superclass does.
            mDrawerLayout.openDrawer(Gravity.START);
        }
        return super.onOptionsItemSelected(item);
    }

    private void scanMarkReady() {
        try {

            // Implicit intent for the ZXing scanner app. If no app handles it,
            // startActivityForResult throws, and the catch below opens the store page for that app
            // instead.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");

            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            Log.d("ScanMarkReady", "scanMarkReady: Notify: "+notify);
            // Request code 0 is the only code onActivityResult acts on.
            startActivityForResult(intent, 0);
        } catch (Exception e) {

            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            MarkReadyFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("ScanMarkReady", "onActivityResult; requestCode: "+ requestCode + " resultCode: "+resultCode + " Notify: "+ notify + " VerifyAll " + verifyAllCheckBox.isChecked());
        if (requestCode == 0) {

            if (intent != null) {
                // This local shadows the field and only feeds the log. The request itself uses the
                // field set when the scan button was tapped.
                boolean notify = intent.getBooleanExtra("notify", false);
                Log.d("ScanMarkReady", "notify is: "+notify);
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("ScanMarkReady", "result ok");
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    //Check if hash field should be removed
                    if(verifyAllCheckBox.isChecked()){
                        JSONObject jsonObject;
                        // Remove hash
                        try {
                            jsonObject = new JSONObject(contents);
                            jsonObject.remove("h");
                            contents = jsonObject.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    MarkReadyFromQRData(contents);
                }
            }
        }

    // A cancelled scan returns no intent and is only logged. No rescan is started, so cancelling
    // is how the loop ends.
    if (requestCode == 0) {
        if (intent == null) {

                if (resultCode ==  Activity.RESULT_CANCELED) {
                    Log.d("ScanMarkReady", "canceled scan");
                }
            }
        }
    }

    private void MarkReadyFromQRData(String contents) {
        // Uses the app-wide request queue, built from the application context rather than from
        // this fragment.
        RequestQueue queue = MyRequestQueue.getInstance(this.getActivity().getApplicationContext()).getRequestQueue();
        String url = sharedPref.getString("api_url", null);
        String user = sharedPref.getString("user", null);
        String apiKey = sharedPref.getString("api_key",null);
        // A fresh dialog is made for each request. It is shown only if the server asks for manual
        // verification.
        ServiceVerifyDialogFragment verifyDialog = new ServiceVerifyDialogFragment();
        //set listener to this context
        verifyDialog.setOnVerifyButtonClickListener(this);
        //poszukajmy danych QR kodu
        try {
            JSONObject qrrawdata = new JSONObject(contents);
            Integer sid = 0;
            // Accepts either key. When both are present, "sid" wins because it is read second:
            // {"id":"5","sid":"7"} gives 7. A value that is not an integer makes parseInt throw,
            // and the general catch shows that exception's message.
            if( qrrawdata.has("id") || qrrawdata.has("sid") ) {
                    if( qrrawdata.has("id") ) {
                    sid = Integer.parseInt(qrrawdata.getString("id"));
                    }
                    if( qrrawdata.has("sid") ) {
                        sid = Integer.parseInt( qrrawdata.getString("sid"));
                    }
                Log.d("ScanMarkReady", "Service ID found in QR code:" + sid);
            } else {
                // Thrown to reach the general catch at the end, which shows this text in an error
                // dialog.
                throw new Exception("Nie odnaleziono ID naprawy w QR kodzie.");
            }

            ServerMessage messageData = new ServerMessage();
            messageData.setApiKey(apiKey);
            messageData.setUser(user);
            messageData.setInstruction("mark-ready");
            // The flag travels as a string: true becomes "1" and false becomes "0".
            messageData.addParam("notify", Integer.toString(notify ? 1 : 0 ));
            messageData.addParam("service_id",Integer.toString(sid));

            // The hash comes either from the scanned code or from onButtonClicked after manual
            // verification.
            if(qrrawdata.has("h")) {
                messageData.addParam("identity_hash", qrrawdata.getString("h"));
            }

            // getServerMessage signs the message and drops api_key, so every addParam call must
            // come before it.
            JSONObject jsonRequestBody = messageData.getServerMessage();
            Log.d("ScanMarkReady", jsonRequestBody.toString());

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonRequestBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                Log.d("ScanMarkReady", response.toString());
                                    // Any status other than "ok" goes into the switch. A reply
                                    // without "status" throws a JSONException, which the catch
                                    // below only prints, so no dialog is shown.
                                    if (!response.getString("status").equals("ok")) {
                                        Log.d("ScanMarkReady", response.toString());
                                        DialogFragment errDialog = new RequestErrorDialog();
                                        Bundle args  = new Bundle();
                                        switch (response.getString("message")) {
                                            case "identity-mismatch":
                                                args.putString("message", "Skanowany kod został wygenerowany w innym systemie niż aktualnie używany przez tą aplikację!");
                                                errDialog.setArguments(args);
                                                errDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                                                break;
                                            // The verify dialog receives the whole reply as
                                            // "contents". onButtonClicked later reparses it to
                                            // read service.service_id.
                                            case "no-identity-hash-verify-service":
                                                if(response.has("service")){
                                                    args.putString("message", "Skanowany kod nie zawiera podpisu serwera (został wygenerowany ze starszej wersji systemu). Wymagana ręczna weryfikacja");
                                                    args.putString("contents",response.toString());
                                                    if(response.has("identity-hash")) {
                                                        try {
                                                            args.putString("identity-hash", response.getString("identity-hash"));
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    verifyDialog.setArguments(args);
                                                    verifyDialog.show(getActivity().getSupportFragmentManager(), "VerifyDialog");
                                                } else {
                                                    args.putString("message", "Skanowany kod nie zawiera podpisu serwera (został wygenerowany ze starszej wersji systemu). Wymagana ręczna weryfikacja");
                                                    errDialog.setArguments(args);
                                                    errDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                                                }
                                                break;
                                            case "no-service-id-in-data":
                                                args.putString("message", "Brak ID naprawy!");
                                                errDialog.setArguments(args);
                                                errDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                                                break;
                                            case "service-not-found":
                                                args.putString("message", "Nie oznaleziono naprawy o takim ID!");
                                                errDialog.setArguments(args);
                                                errDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                                                break;
                                            case "service-step-not-allowed":
                                                // A service that is already "ready" gets its own
                                                // message. Any other status is named in parentheses
                                                // in the generic text.
                                                if(response.getString("current-status").equals("ready")){
                                                    args.putString("message", "Naprawa jest już oznaczona jako gotowa do odbioru.");
                                                } else {
                                                    args.putString("message", "Nie można oznaczyć naprawy jako \"Gotowe do odbioru\", ponieważ jej aktualny"+
                                                            " status na to nie pozwala. (" + response.getString("current-status") +")");
                                                }
                                                errDialog.setArguments(args);
                                                errDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                                            break;
                                            default:
                                                args.putString("message", response.toString());
                                                errDialog.setArguments(args);
                                                errDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
                                        }
                                        continueScanning = false;
                                        // Throwing jumps to the catch below, which skips the
                                        // rescan. The error dialog has already been shown by then.
                                        throw new Exception("Wrong JSON request");
                                    }

                                    Log.d("ScanMarkReady", response.toString());
                                    MarkReadyFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                        }
                                    });
                                    // Success path: the scanner is relaunched for the next code.
                                    scanMarkReady();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Log.d("Query", "That didnt work");
                            Log.d("Query", error.toString());

                            DialogFragment errDialog = new RequestErrorDialog();
                            Bundle args  = new Bundle();
                            args.putString("message", error.getMessage());
                            errDialog.setArguments(args);
                            // The reply can arrive after the fragment has left its activity, so
                            // the dialog is shown only while an activity is attached.
                            if (MarkReadyFragment.this.getActivity() != null)
                                errDialog.show(MarkReadyFragment.this.getActivity().getSupportFragmentManager(), "ErrorDialog");

                        }
                    });


            queue.add(jsonObjectRequest);
        } catch (JSONException jsonException){
            jsonException.printStackTrace();
            DialogFragment errDialog = new RequestErrorDialog();
            Bundle args  = new Bundle();
            args.putString("message", "Nieprawidłowy QR kod.");
            errDialog.setArguments(args);
            errDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
        } catch (Exception e) {
            e.printStackTrace();
            DialogFragment errDialog = new RequestErrorDialog();
            Bundle args  = new Bundle();
            args.putString("message", e.getMessage());
            errDialog.setArguments(args);
            errDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's US-ASCII bytes, or "" if MD5 is unavailable.
     * The width is 16 bytes shifted left once, giving 32 and the format "%032x". Zero padding
     * restores leading zeros that BigInteger drops, so a digest starting with 0x0a still begins
     * "0a".
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes(Charset.forName("US-ASCII")));
            byte[] md5Bytes = digest.digest();
            BigInteger bi = new BigInteger(1, md5Bytes);
            return String.format("%0" + (md5Bytes.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onButtonClicked(boolean isYesButtonClicked, String identityHash,String contents) {

        if(isYesButtonClicked) {
            Log.d("MarkReadyFragment","Verified");
            try {
                JSONObject jsonResult = new JSONObject(contents);
                // If the hash is empty or the reply lacks "service", nothing is sent and no rescan
                // starts. The loop ends here.
                if(jsonResult.has("service") && !identityHash.isEmpty() ) {
                    jsonResult.put("h",identityHash);
                    // Setting "sid" ensures MarkReadyFromQRData takes the id from the server's
                    // reply, since "sid" overrides "id".
                    jsonResult.put("sid", jsonResult.getJSONObject("service").getString("service_id"));
                    MarkReadyFromQRData(jsonResult.toString());
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            scanMarkReady();
        }
    }
}
