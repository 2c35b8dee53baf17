/*
 * Shows the list of services fetched from a JSON API and lets the user photograph a service and
 * upload the picture. getServiceList POSTs a signed request through Volley, fills the services
 * list, sorts it and copies it into servicesFiltered. Both lists are shared by reference with the
 * adapter. Tapping a row's add-photos button starts the camera via dispatchTakePictureIntent,
 * which writes into a folder named by the upload URL's hash and the service id. onActivityResult
 * then marks the file and uploads it with uploadMultipart. Every refresh first calls
 * uploadResidualFiles, which walks that folder tree and resends any files not already marked as
 * uploading.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceListFragment extends Fragment implements ServiceListRecyclerViewAdapter.ItemClickListener, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {
    private DrawerLayout mDrawerLayout;
    private Toolbar mTopToolbar;
    /**
     * Created in onCreate and handed to the adapter in onViewCreated. It is only cleared and
     * refilled, never replaced, so the adapter keeps seeing the same instance.
     */
    ArrayList<Service> services;
    ArrayList<Service> servicesFiltered;
    ServiceListRecyclerViewAdapter adapter;
    RecyclerView recyclerView;
    String api_key;
    String user;
    StringEncryption encrypt;
    String fileHash;
    SharedPreferences sharedPref;
    SwipeRefreshLayout mSwipeRefreshLayout;
    SearchView searchView;
    InputStream inputStream;

    /**
     * Request code that onActivityResult checks to recognise the camera's reply.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Set by dispatchTakePictureIntent and read again in onActivityResult, after the camera
     * activity returns; together with service_id this carries state across that round trip.
     */
    File photoFile = null;
    String mCurrentPhotoPath;
    Integer service_id;

    /**
     * createTempFile inserts random characters between the timestamp prefix and the ".jpg" suffix,
     * so two photos taken in the same second still get distinct names. The path is kept in
     * mCurrentPhotoPath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + '_';
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Files land in Pictures/<hash>/<serviceId>/. uploadResidualFiles relies on this exact layout
     * and parses each subfolder name back into a service id. If mkdirs fails, this is only logged,
     * and createTempFile below then throws IOException to the caller.
     */
    private File createImageFile(String hash, Integer serviceId) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + '_';
        File storageDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + hash + File.separator + serviceId + File.separator);

        if (storageDir.exists()){
            Log.v("AndroidUploadService", "createImageFile: Destination DIR exists.\n" + storageDir.getAbsolutePath());
        }
        else{
            boolean check = storageDir.mkdirs();
            Log.d("AndroidUploadService", "createImageFile: Destination DIR doesn't exist, I'll create it.");
            if(check){
                Log.v("AndroidUploadService", "createImageFile: Dir created:\n" + storageDir.toString());
            }
            else{
                Log.e("AndroidUploadService", "createImageFile: Creating DIR failed\n" + storageDir.toString());
            }
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * service_id is stored before the camera starts because onActivityResult receives no id of its
     * own and uploads under this field.
     */
    private void dispatchTakePictureIntent(int serviceId) {

        service_id = serviceId;

        Log.v("AndroidUploadService", "Starting camera to take pics for serviceId: " + service_id);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            photoFile = null;
            try {
                // Grouping photos under the hash of the current upload URL means
                // uploadResidualFiles, which hashes the URL in force when it runs, only finds
                // files filed under that same URL. If creation fails, photoFile stays null and the
                // camera is not started.
                photoFile = createImageFile(this.md5(sharedPref.getString("upload_url", null)), serviceId);
            } catch (IOException ex) {
                    // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider resolves this authority string against the app's declared provider;
                // the resulting content URI lets the camera app write into the app's private
                // pictures folder.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "net.ixmelor.ksiazkaserwisowa.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture does nothing here. The empty temp file then remains on disk until
        // uploadResidualFiles deletes it because it is under 1 KiB.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Setting the flag before starting the upload makes uploadResidualFiles, which checks
            // isBeingUploaded, skip this file while the upload is in progress.
            UploadMarker marker = new UploadMarker(getActivity().getApplicationContext(), photoFile);
            marker.setUploadingFlag();
            uploadMultipart(getActivity(), photoFile, service_id);
        }
    }

    /**
     * Retries uploads of photos left on disk for the current upload URL. Each numeric subfolder is
     * a service id. Small files are deleted, files already flagged are skipped, every other file
     * is flagged and uploaded, and subfolders with no entries are removed.
     */
    public void uploadResidualFiles(){

        String uploadUrl = sharedPref.getString("upload_url", null);
        String uploadMD5 = this.md5(uploadUrl);

        File uploadDirectory = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + uploadMD5 + File.separator);
        if (uploadDirectory.exists()){
            for (File file: uploadDirectory.listFiles()) {

                if (file.isDirectory()) {
                    // Folder names come from createImageFile(hash, serviceId), which names them
                    // with the integer id.
                    Integer serviceId = Integer.parseInt(file.getName());

                    Log.d("AndroidUploadService", "Found dir: " + serviceId);

                    File[] files = file.listFiles();

                    if (files.length > 0) {
                        for (File serviceFile : files) {
                            if (!serviceFile.isDirectory()) {
                                // The size is counted in whole KiB, so integer division rounds
                                // down. An 800-byte file gives 0 and is deleted; a 2500-byte file
                                // gives 2 and is uploaded.
                                Integer fileSize = Integer.parseInt(String.valueOf(serviceFile.length() / 1024));
                                Log.d("AndroidUploadService", "Found file has size of: " + fileSize + " bytes");
                                if (fileSize == 0){
                                    serviceFile.delete();
                                }
                                else {
                                    UploadMarker marker = new UploadMarker(getActivity(), serviceFile);

                                    if(marker.isBeingUploaded()){
                                        Log.d("AndroidUploadService", "File is already being uploaded.");
                                        continue;
                                    }
                                    else{

                                        marker.setUploadingFlag();
                                        uploadMultipart(getActivity(), serviceFile, serviceId);

                                    }

                                }
                            }
                        }
                    }
                    else {
                        Log.d("AndroidUploadService", "DIR: " + file.getName() + " is empty. Removing...");
                        // File.delete only removes a directory that is empty, which holds here
                        // because listFiles returned nothing.
                        file.delete();
                        Log.d("AndroidUploadService", "DIR removed.");
                    }
                }
            }
        }
    }

    /**
     * Sends one file as a multipart POST to the upload_url setting. The signature is the SHA1 of
     * user:fileUpload:<content MD5>:<serviceId>:<api_key>; for example, user "u", hash "abc", id 7
     * and key "k" give "u:fileUpload:abc:7:k". Any exception while building or starting the
     * request is logged, and no upload happens. fileHash is overwritten on every call.
     */
    public void uploadMultipart(final Context context, File fileToUpload, Integer serviceId) {

        try {

            this.fileHash = fileToMD5( fileToUpload.toString() );
            String signatureInput = this.user + ":fileUpload:" + fileHash + ":" + serviceId.toString() + ":" + this.api_key;
            String uploadUrl = sharedPref.getString("upload_url", null);

            MultipartUploadRequest uploadRequest = new MultipartUploadRequest(context, uploadUrl)
                    .addFileToUpload(fileToUpload.toString(), "file")
                    .addParameter("user", this.user)
                    .addParameter("instruction", "fileUpload")
                    .addParameter("fileHash", this.fileHash)
                    .addParameter("serviceId", serviceId.toString())
                    .addParameter("signature", StringEncryption.SHA1(signatureInput))
                    .setNotificationConfig(new UploadNotificationConfig())
                    .setMaxRetries(3);
            uploadRequest.startUpload();
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
        }
    }

    // set up the options menu and the search filter
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();

        // Both callbacks filter with the current text and enable swipe-to-refresh only while the
        // query is empty, so a refresh cannot be pulled while a filter is showing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                if(query.isEmpty()){
                    mSwipeRefreshLayout.setEnabled(true);
                }
                else{
                    mSwipeRefreshLayout.setEnabled(false);
                }
                adapter.filter(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if(newText.isEmpty()){
                    mSwipeRefreshLayout.setEnabled(true);
                }
                else{
                    mSwipeRefreshLayout.setEnabled(false);
                }
                adapter.filter(newText);
                return true;
            }
        });

    }

    /**
     * Each branch only acts; none of them returns early, so every item still reaches super, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Log.d("MenuSelect", "DrawerToggle?");
            mDrawerLayout.openDrawer(GravityCompat.START);
        }

        if (id == R.id.action_gototop) {
            recyclerView.smoothScrollToPosition(0);
        }

        if(id == R.id.action_refresh) {
            // The list is hidden and the spinner shown before reloading; the success callback
            // makes it visible again.
            recyclerView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(true);
            this.getServiceList();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate has made the two lists, which the adapter receives here. getServiceList
     * comes last because it needs adapter, recyclerView and mSwipeRefreshLayout to be assigned.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        mTopToolbar = view.findViewById(R.id.toolbar);
        mTopToolbar.setNavigationIcon(R.drawable.ic_baseline_menu_24_white);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(mTopToolbar);

        recyclerView = getView().findViewById(R.id.serviceListRecyclerView);
        // set up the RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ServiceListRecyclerViewAdapter(getActivity(), services, servicesFiltered);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        mSwipeRefreshLayout = getView().findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(android.R.color.holo_green_dark), getResources().getColor(android.R.color.holo_orange_dark), getResources().getColor(android.R.color.holo_blue_dark));

        this.getServiceList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Looks up the drawer in the host activity's layout so the home button in
        // onOptionsItemSelected can open it.
        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        setHasOptionsMenu(true);

        services = new ArrayList<>();
        servicesFiltered = new ArrayList<>();

        super.onCreate(savedInstanceState);

        this.sharedPref = getActivity().getSharedPreferences("settings",Context.MODE_PRIVATE);
        // Missing credentials fall back to the text "no-key-found", which is then sent to the
        // server as is.
        this.api_key = sharedPref.getString("api_key", "no-key-found");
        this.user = sharedPref.getString("user", "no-key-found");

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Asks for storage permission only when it is not granted and the system says no rationale
        // should be shown first; the request uses code 1.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Only the add-photos button inside a row reacts. The row's position is looked up in services
     * to get the id for the photo folder and upload.
     */
    public void onItemClick(View view, int position) {
        if (view.getId() == R.id.buttonAddPhotos)
            dispatchTakePictureIntent(services.get(position).getServiceId());
    }

    /**
     * Order matters here. The spinner starts, leftover photos are pushed, and both lists are
     * emptied and the adapter notified before the POST, so the old rows vanish at once. The
     * response then refills services, sorts it with CustomComparator and copies it into
     * servicesFiltered.
     */
    public void getServiceList(){

        this.mSwipeRefreshLayout.setRefreshing(true);

        this.uploadResidualFiles();

        RequestQueue queue = MyRequestQueue.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        String url = sharedPref.getString("api_url", null);
        JSONObject jsonBody;

        this.services.clear();
        this.servicesFiltered.clear();
        adapter.notifyDataSetChanged();

        ServerMessage srvMsg = new ServerMessage();
        srvMsg.setApiKey(this.api_key);
        srvMsg.setUser(this.user);
        srvMsg.setInstruction("get-service-list");

        jsonBody = srvMsg.getServerMessage();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Any status other than "ok" shows the whole response in an error
                            // dialog. The throw then jumps to the catch below so nothing is
                            // parsed.
                            if(!response.getString("status").equals("ok")){
                                mSwipeRefreshLayout.setRefreshing(false);
                                DialogFragment newDialog = new RequestErrorDialog();
                                Bundle args = new Bundle();
                                args.putString("message", response.toString());
                                newDialog.setArguments(args);
                                newDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");

                                throw new Exception("Wrong JSON request");

                            }


                            JSONArray jsonArray = response.getJSONArray("data");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                Service service = new Service();
                                service.setBrand(jsonObject.getString("brand_name"));
                                service.setModel(jsonObject.getString("model_name"));
                                service.setDescription(jsonObject.getString("service_description"));
                                service.setPhoneNumber(jsonObject.getString("cp_tel1"));
                                service.setPhotoCount(jsonObject.getInt("attachmentcount"));
                                service.setClientName(jsonObject.getString("client_name"));
                                service.setPersonName(jsonObject.getString("cp_name"));
                                service.setServiceStatus(jsonObject.getString("service_status"));
                                service.setServiceId(jsonObject.getInt("service_id"));

                                // An empty la_age or sd_age leaves the matching age null, which
                                // later shows as "-" and sorts as timestamp 0.
                                if (!jsonObject.getString("la_age").isEmpty() && jsonObject.getString("la_age") != null)
                                    service.setActivityAge(jsonObject.getString("la_age"));

                                if (!jsonObject.getString("sd_age").isEmpty())
                                    service.setServiceAge(jsonObject.getString("sd_age"));

                                services.add(service);
                            }

                            Collections.sort(services, new CustomComparator());

                            servicesFiltered.addAll(services);

                            // The list is shown and the spinner stopped only after services and
                            // servicesFiltered are both complete.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    recyclerView.setVisibility(View.VISIBLE);
                                    mSwipeRefreshLayout.setRefreshing(false);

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
                Log.d("Query", "That didnt work");
                Log.d("Query", error.toString());

                mSwipeRefreshLayout.setRefreshing(false);
                DialogFragment newDialog = new RequestErrorDialog();
                Bundle args = new Bundle();
                args.putString("message", error.toString());
                newDialog.setArguments(args);

                // The fragment may already be detached when the error arrives; then the dialog is
                // built but not shown.
                if (getActivity() != null)
                    newDialog.show(getActivity().getSupportFragmentManager(), "ErrorDialog");

            }
        });

        // Volley waits 30000 ms per attempt, using its default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        queue.add(jsonObjReq);
    }

    /**
     * These interface methods return false and are not the ones the toolbar search uses;
     * onCreateOptionsMenu installs its own anonymous listener.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onRefresh() {
        recyclerView.setVisibility(View.GONE);
        this.getServiceList();
    }

    /**
     * Reads the file in 1 KiB chunks into an MD5 digest until read returns -1; zero-length reads
     * are skipped. Any failure, such as a missing file, returns null, and the stream is closed in
     * every case.
     */
    public static String fileToMD5(String filename) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filename);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Hashes the string's US-ASCII bytes. The format width is md5Bytes.length << 1 = 32, which
     * pads leading zeros that BigInteger would drop. The result is therefore 32 lowercase hex
     * digits, the same form as convertHashToString. An empty string is returned only when MD5 is
     * unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(Charset.forName("US-ASCII")));
            byte[] md5Bytes = digest.digest();
            BigInteger bi = new BigInteger(1, md5Bytes);
            return String.format("%0" + (md5Bytes.length << 1) + "x", bi);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Adding 0x100 forces three hex digits and substring(1) drops the first, giving two per byte.
     * For example, 0x0f gives 271, "10f", "0f", and byte -1 masks to 255, giving 511, "1ff", "ff".
     */
    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
        }
        return returnVal;
    }

}
