/*
 * Hosts the app's screens in content_frame. On creation it asks for the camera permission,
 * registers UploadReceiver once per process and wires the navigation drawer to swap fragments. It
 * then chooses the first screen: login if any stored credential is missing, otherwise the service
 * list. Logout clears the "settings" preferences and restarts this activity, so that start-up
 * check then shows the login screen.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

public class RouterActivity extends AppCompatActivity {

    SharedPreferences sharedPref;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    DrawerLayout mDrawerLayout;
    /**
     * Static, so it outlives activity recreation. The null check in onCreate then registers the
     * receiver only once per process.
     */
    static UploadReceiver uploadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Get Camera permissions pls
        int CAMERA_REQUEST_CODE = 100;
        // Checked on each creation, but the request is made only when the permission is denied.
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
        // Must run before any fragment is committed, and before MarkReadyFragment looks up
        // drawer_layout in this activity.
        setContentView(R.layout.activity_router);

        // Upload status broadcasts reach UploadReceiver only through a registration at run time, made once for the app.
        if (uploadReceiver == null) {
            uploadReceiver = new UploadReceiver();
            // Registered with the application context instead of this activity.
            uploadReceiver.register(getApplicationContext());
        }

        // The same "settings" file the fragments read. Login presumably fills it, and logout
        // clears it.
        sharedPref = super.getSharedPreferences("settings", Context.MODE_PRIVATE);

        //Set navigation drawer
        mDrawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // set item as selected to persist highlight
                        menuItem.setChecked(true);
                        // close drawer when item is tapped
                        mDrawerLayout.closeDrawers();

                        // Each tap gets a new transaction. A tap that matches no fragment branch,
                        // such as logout, leaves that transaction uncommitted.
                        fragmentManager = getSupportFragmentManager();
                        fragmentTransaction = fragmentManager.beginTransaction();
                        //Do something when tapped
                        if (menuItem.getItemId() == R.id.nav_list) {
                            Fragment serviceListFragment = new ServiceListFragment();

                            fragmentTransaction.replace(R.id.content_frame, serviceListFragment);
                            // Adding to the back stack lets Back return to the previous screen.
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();

                        }
                        if (menuItem.getItemId() == R.id.mark_ready) {
                            Fragment markReadyFragment = new MarkReadyFragment();
                            fragmentTransaction.replace(R.id.content_frame, markReadyFragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                        if (menuItem.getItemId() == R.id.storage_spots){
                            Fragment storageSpotsFragment = new StorageSpotsFragment();
                            fragmentTransaction.replace(R.id.content_frame, storageSpotsFragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();

                        }
                        if (menuItem.getItemId() == R.id.nav_logout) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Wyloguj")
                                    .setMessage("Czy napewno chcesz się wylogować?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // Clearing removes api_key, user and the URLs, so the
                                            // start-up check below will choose LoginFragment.
                                            sharedPref.edit().clear().apply();

                                            Toast.makeText(getApplicationContext(), "Wylogowano", Toast.LENGTH_SHORT).show();

                                            // Starts a new instance and finishes this one, so the
                                            // old back stack is discarded.
                                            Intent intent = new Intent(getContext(), RouterActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }})
                                    .setNegativeButton(android.R.string.no, null).show();

                        }

                        return true;
                    }
                });


        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // All four values are required. If any one is missing, the login screen is shown. The
        // first screen is not added to the back stack, so it stays at the root.
        if (sharedPref.getString("api_key", null) == null || sharedPref.getString("user", null) == null || sharedPref.getString("upload_url", null) == null || sharedPref.getString("api_url", null) == null) {
            LoginFragment loginfragment = new LoginFragment();
            fragmentTransaction.replace(R.id.content_frame, loginfragment);
            fragmentTransaction.commit();

        } else {
            Fragment serviceListFragment = new ServiceListFragment();
            fragmentTransaction.replace(R.id.content_frame, serviceListFragment);
            fragmentTransaction.commit();
        }

    }


    /**
     * Returns the activity itself, for use inside anonymous listeners where "this" refers to the
     * listener.
     */
    private Context getContext() {
        return this;
    }
}
