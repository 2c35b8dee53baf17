/*
 * Lets a user pair service stickers with storage-spot stickers by scanning QR codes in an external
 * scanner app and sending each pairing to the server at the "api_url" preference. Each scan comes
 * back through onActivityResult into parseQrData. parseQrData keeps the chosen storage spot or
 * pending service, each as an id plus identity hash (-1 and "" when empty), in fields it shares
 * with the reset button. Depending on what is already selected, a scan is remembered, fetched with
 * getStorageSpot or paired with assignServiceToStorageSpot. Continuous mode relaunches the scanner
 * after each handled scan except one that completes a pending service, and any request error
 * clears continueScanning to stop that loop.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import org.json.JSONObject;

public class StorageSpotsFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Toolbar mTopToolbar;
    private DrawerLayout mDrawerLayout;


    private String mParam1;
    private String mParam2;

    SharedPreferences sharedPref;

    TextView statusText;
    boolean continueScanning;

    AppCompatCheckBox continousScanningCheckbox;

    // SharedPreferences
    String api_key;
    String url;
    String user;

    Integer current_storage_spot_id;
    String  storage_spot_identity_hash;
    Integer current_service_id;
    String  service_identity_hash;



    /**
     * Packs the two strings into the argument bundle, which the framework keeps when it re-creates
     * the fragment; onCreate reads them back.
     */
    public static StorageSpotsFragment newInstance(String param1, String param2) {
        StorageSpotsFragment fragment = new StorageSpotsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setHasOptionsMenu(true);
        // The drawer belongs to the hosting activity's layout, not this fragment's, so it is
        // looked up on the activity.
        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);

        sharedPref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Pull initial data from sharedPref
        api_key = sharedPref.getString("api_key", "no-key-found");
        // The URL has no placeholder default, so it stays null until the preference is set; both
        // server requests POST to it.
        url = sharedPref.getString("api_url", null);
        user = sharedPref.getString("user", "no-key-found");

        // -1 ids and empty hashes mean "nothing selected"; parseQrData tests the ids with > -1,
        // and the reset button restores these same values.
        current_storage_spot_id     = -1;
        storage_spot_identity_hash  = "";
        current_service_id          = -1;
        service_identity_hash       = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_storage_spots, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mTopToolbar = view.findViewById(R.id.toolbar);
        mTopToolbar.setNavigationIcon(R.drawable.ic_baseline_menu_24_white);

        // ToolBar setup
        ((AppCompatActivity)getActivity()).setSupportActionBar(mTopToolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Miejsca magazynowe");


        statusText = view.findViewById(R.id.statusText);
        continousScanningCheckbox = view.findViewById(R.id.continousScanningCheckbox);
        // Every click saves the checkbox state under "ScanStorageSpotsContinously", so it is
        // restored here the next time the view is created.
        continousScanningCheckbox.setChecked(sharedPref.getBoolean("ScanStorageSpotsContinously", false));
        continousScanningCheckbox.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPref.edit().putBoolean("ScanStorageSpotsContinously", continousScanningCheckbox.isChecked()).apply();
            }
        });

        final Button scanButton = view.findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ScanStorageSpot", "scanButton clicked");
                // The checkbox is read only when a scan session starts, so toggling it mid-session
                // changes the saved preference but not continueScanning until scan is pressed
                // again.
                continueScanning = continousScanningCheckbox.isChecked();
                scanQrCode();
            }
        });

        final Button resetButton = view.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ScanStorageSpot", "resetButton clicked");
                // Drops both the pending service and the chosen spot so the next scan starts a
                // fresh pairing; requests already queued still run.
                current_service_id              = -1;
                service_identity_hash           = "";
                current_storage_spot_id         = -1;
                storage_spot_identity_hash      = "";

                statusText.setText(R.string.scanStorageSpot_defaultStatus);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Log.d("MenuSelect", "Something clicked");
        // Once the toolbar is the support action bar, its navigation icon reports
        // android.R.id.home; the item still goes on to super, whose result is returned.
        if (id == android.R.id.home) {
            Log.d("MenuSelect", "DrawerToggle?");
            mDrawerLayout.openDrawer(Gravity.START);
        }

        return super.onOptionsItemSelected(item);
    }

    // Scan QR codes
    private void scanQrCode() {
        try {
            // Implicit intent for the ZXing scanner app, using request code 0, which
            // onActivityResult matches. If no app handles it, startActivityForResult throws and
            // the catch opens the app's store page instead, so the user has to press scan again
            // afterwards.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
            startActivity(marketIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("ScanStorageSpot", "onActivityResult; requestCode: " +  requestCode + " resultCode: " + resultCode);

        // Only the scan request is handled. A successful result hands the raw SCAN_RESULT text to
        // parseQrData, while a cancel is only logged and leaves the selection unchanged.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    parseQrData(contents);
                }
            }

            if (intent == null && resultCode == Activity.RESULT_CANCELED) {
                Log.d("ScanStorageSpot", "canceled scan");
            }
        }
    }

    /**
     * Expects a JSON object with either "stid" (storage spot) or "sid" (service), plus "h", the
     * issuing system's identity hash. "stid" is tested first, so an object with both keys counts
     * as a spot. Malformed text or a missing key ends in the catch, which only prints the stack
     * trace.
     */
    public void parseQrData(String contents) {

        JSONObject json;
        try {
            // Get JSON object from QR content
            json = new JSONObject(contents);

            if (json.has("stid")) {
                // It's a storage spot sticker
                if (current_service_id > -1) {
                    // A service is pending, so this scan completes the pair: {"sid":12,"h":"x"}
                    // followed by {"stid":5,"h":"x"} calls assignServiceToStorageSpot(12, 5, "x",
                    // "x"). The stored spot selection is left as it was, and this branch does not
                    // relaunch the scanner.
                    Log.d("ScanStorageSpot", "Found stid, assiging PREVIOSULY CHOSEN service to storage spot: "
                            + "stid: " + json.getInt("stid") + ", sid: " + current_service_id);
                    assignServiceToStorageSpot(current_service_id, json.getInt("stid"), service_identity_hash, json.getString("h"));
                    // The status changes and the pending service is cleared as soon as the request
                    // is queued, before the server answers; a later failure only shows a dialog.
                    statusText.setText("Przypisano naprawę do miejsca.\n" + getString(R.string.scanStorageSpot_defaultStatus));
                    current_service_id = -1;
                    service_identity_hash = "";
                } else {
                    // No service is pending, so this spot becomes the target for following service
                    // scans until reset or replaced; its details are fetched only for display.
                    current_storage_spot_id = json.getInt("stid");
                    storage_spot_identity_hash  = json.getString("h");

                    Log.d("ScanStorageSpot", "Found stid, setting as default for next scans, stid: " + current_storage_spot_id);
                    getStorageSpot(current_storage_spot_id, json.getString("h"));

                    // The relaunch does not wait for getStorageSpot to answer, so if that request
                    // fails, the cleared flag stops the loop only after the scan opened here.
                    if (continueScanning) {
                        scanQrCode();
                    }
                }
            } else if (json.has("sid")) {
                // It's a service sticker
                if (current_storage_spot_id > -1) {
                    // A spot is already chosen, so each service scan is assigned at once and the
                    // spot stays selected, letting several services go to one spot in a row. The
                    // service hash is passed before the spot hash.
                    Log.d("ScanStorageSpot", "Found sid: " + json.getInt("sid") + ", assigning to previously selected storage spot: " + current_storage_spot_id);
                    assignServiceToStorageSpot(
                            json.getInt("sid"),
                            current_storage_spot_id,
                            json.getString("h"),
                            storage_spot_identity_hash
                    );

                    if (continueScanning) {
                        scanQrCode();
                    }
                } else {
                    // With no spot chosen yet, the service waits here; another service scan before
                    // a spot scan overwrites it.
                    Log.d("ScanStorageSpot", "Found sid, but no storage_spot chosen, awaiting next scan. sid: " + json.getInt("sid"));
                    current_service_id        = json.getInt("sid");
                    service_identity_hash     = json.getString("h");
                    statusText.setText("Teraz zeskanuj miejsce magazynowe");

                    if (continueScanning) {
                        scanQrCode();
                    }
                }
            } else {
                // It's neither storage_spot nor service sticker

                Log.d("ScanStorageSpot", "This is not a service sticker (missing sid)" + "nor storage sticker (missing stid)");
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }



    /**
     * Sends "get-storage-spot" with the spot id and hash through the app-wide Volley queue and
     * shows the reply in statusText without touching the selection fields. user and api_key are
     * re-read with null defaults, shadowing the fields.
     */
    public void getStorageSpot(final Integer storage_spot_id, String hash){
        RequestQueue queue = MyRequestQueue.getInstance(this.getActivity().getApplicationContext()).getRequestQueue();
        String user = sharedPref.getString("user",  null);
        String api_key = sharedPref.getString("api_key", null);

        ServerMessage serverMsg = new ServerMessage();
        serverMsg.setApiKey(api_key);
        serverMsg.setUser(user);
        serverMsg.setInstruction("get-storage-spot");

        serverMsg.addParam("sts_id", storage_spot_id.toString());
        serverMsg.addParam("identity_hash",  hash);

        JSONObject jsonRequest = serverMsg.getServerMessage();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A non-"ok" status shows the whole response in a dialog and stops
                            // continuous scanning; the throw only skips the success path, landing
                            // in a catch that prints it.
                            if (!response.getString("status").equals("ok")) {
                                Log.e("ScanStorageSpot", "Błąd przy pobieraniu miejsca magazynowego: " + response.toString());

                                // Show error alert
                                DialogFragment errorDialog = new RequestErrorDialog();
                                Bundle args = new Bundle();
                                args.putString("message","Błąd przy pobieraniu miejsca magazynowego: " + response.toString());
                                errorDialog.setArguments(args);
                                errorDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");

                                // Stop scanning in case of an error
                                continueScanning = false;

                                throw new Exception("Wrong JSON request");
                            }

                            JSONObject data = response.getJSONObject("data");

                            // Builds a two-line label. For example, sts_id 7, stsg_name "Shelf",
                            // sts_descript "Top", stsg_prefix "A" and sts_name "3" give "ID#7:
                            // Shelf: Top\n(A.3)". A missing key throws and leaves the status
                            // unchanged.
                            final String storage_spot_desc = "ID#" + data.getString("sts_id") + ": " + data.getString("stsg_name") + ": " + data.getString("sts_descript") +  "\n(" + data.getString("stsg_prefix") + "." + data.getString("sts_name") + ")";

                            Log.d("ScanStorageSpot", "Got storage spot: " + storage_spot_desc);

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    statusText.setText("Miejsce magazynowe:\n" + storage_spot_desc);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Log.e("ScanStorageSpot", "That didnt work");
                        Log.e("ScanStorageSpot", error.toString());

                        // Show error alert
                        DialogFragment errorDialog = new RequestErrorDialog();
                        Bundle args = new Bundle();
                        args.putString("message","Błąd przy pobieraniu miejsca mag.: " + error.toString());
                        errorDialog.setArguments(args);
                        // The fragment may be detached when a network error arrives, so the dialog
                        // is shown only while an activity is attached; continueScanning is cleared
                        // either way.
                        if (getActivity() != null)
                            errorDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");

                        // Stop scanning in case of an error
                        continueScanning = false;
                    }
                });
        queue.add(jsObjRequest);
    }



    /**
     * Records on the server, with "set-storage-spot", that a service sits at a storage spot.
     */
    public void assignServiceToStorageSpot(final Integer service_id, final Integer storage_spot_id, String service_hash, String storage_spot_hash){
        RequestQueue queue = MyRequestQueue.getInstance(this.getActivity().getApplicationContext()).getRequestQueue();
        String user = sharedPref.getString("user",  null);
        String api_key = sharedPref.getString("api_key", null);

        // Both codes must carry the same identity hash. On a mismatch it shows an error, stops
        // continuous scanning and sends nothing, so only the service hash needs to go out as
        // identity_hash.
        if (!service_hash.equals(storage_spot_hash)) {
            DialogFragment errorDialog = new RequestErrorDialog();
            Bundle args = new Bundle();
            args.putString("message","Błąd: Zeskanowane kody pochodzą z różnych systemów!");
            errorDialog.setArguments(args);
            errorDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
            Log.d("ScanStorageSpot", "Identity hashes mismatch between QRs! " + service_hash + " vs " + storage_spot_hash);

            // Stop scanning in case of an error
            continueScanning = false;
            return;
        }

        ServerMessage serverMsg = new ServerMessage();
        serverMsg.setApiKey(api_key);
        serverMsg.setUser(user);
        serverMsg.setInstruction("set-storage-spot");

        serverMsg.addParam("sts_id", storage_spot_id.toString());
        serverMsg.addParam("service_id", service_id.toString());
        serverMsg.addParam("identity_hash", service_hash);

        JSONObject jsonRequest = serverMsg.getServerMessage();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Handled as in getStorageSpot: the response is shown, continuous
                            // scanning stops, and the throw only reaches the catch.
                            if (!response.getString("status").equals("ok")) {
                                Log.e("ScanStorageSpot", "Błąd podczas przypisywania naprawy do miejsca: " + response.toString());

                                // Show error alert
                                DialogFragment errorDialog = new RequestErrorDialog();
                                Bundle args = new Bundle();
                                args.putString("message","Błąd podczas przypisywania naprawy do miejsca: " + response.toString());
                                errorDialog.setArguments(args);
                                errorDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");

                                // Stop scanning in case of an error
                                continueScanning = false;

                                throw new Exception("Wrong JSON request");
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Log.e("ScanStorageSpot", "That didnt work");
                        Log.e("ScanStorageSpot", error.toString());

                        // Show error alert
                        DialogFragment errorDialog = new RequestErrorDialog();
                        Bundle args = new Bundle();
                        args.putString("message",error.toString());
                        errorDialog.setArguments(args);
                        if (getActivity() != null)
                            errorDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");

                        // Stop scanning in case of an error
                        continueScanning = false;
                    }
                });
        queue.add(jsObjRequest);
    }


}
