/*
 * Shows the sign-in form and, when its button is pressed, reads the four text fields of the
 * inflated layout, trims them and checks that each is non-empty. A missing value leaves the form
 * on screen with a short toast and writes nothing. Otherwise the values go into the "settings"
 * preferences under fixed keys and a fragment transaction puts the service list into the
 * activity's content frame. The click handler is the only path out of this screen, and it works
 * only on the view passed to onViewCreated.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The sign-in form. The four values are stored in the "settings" preferences only when none is
 * empty; then the service list replaces this form.
 */
public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here too would add it twice.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        Button loginButton = view.findViewById(R.id.loginButton);
        // The listener reads the fields through the view passed to onViewCreated, so it always
        // sees this form's own layout.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = textOf(view, R.id.loginUser);
                String apiKey = textOf(view, R.id.loginApiKey);
                String apiUrl = textOf(view, R.id.loginApiUrl);
                String uploadUrl = textOf(view, R.id.loginUploadUrl);

                // A field of only spaces is trimmed to "" and counts as empty here, so "   " as
                // the upload URL is refused like a blank one.
                if (user.isEmpty() || apiKey.isEmpty() || apiUrl.isEmpty() || uploadUrl.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.login_empty_field, Toast.LENGTH_SHORT).show();
                    return;
                }

                SharedPreferences sharedPref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so screens opened next in this process already read the new values.
                sharedPref.edit()
                        .putString("user", user)
                        .putString("api_key", apiKey)
                        .putString("api_url", apiUrl)
                        .putString("upload_url", uploadUrl)
                        .apply();

                // replace() removes this form, and with no back-stack entry Back cannot return to
                // it.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new ServiceListFragment())
                        .commit();
            }
        });
    }

    private static String textOf(View view, int id) {
        // trim() drops leading and trailing whitespace, so " jan " is checked and stored as "jan".
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }
}
