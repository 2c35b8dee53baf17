/*
 * Shows a full-screen dialog that previews a service-book record, given as JSON in the fragment's
 * "contents" argument, and lets the user accept or reject it. onViewCreated parses that JSON,
 * fills the fixed text views and adds four table rows per contact person. It also starts a
 * background download for each of up to ten attachment images, whose host comes from the stored
 * api_url setting. DownloadImageTask fetches and decodes each image off the main thread and puts
 * it into its ImageView. The confirm and cancel buttons report the outcome through the
 * OnVerifyButtonClickListener and then close the dialog.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceVerifyDialogFragment extends DialogFragment implements View.OnClickListener  {
    TextView deviceName;
    TextView service_id;
    TextView service_status;
    TextView service_date;
    TextView service_lastactivity;
    TextView service_description;
    TextView client_name;
    Button button_confirm;
    Button button_cancel;
    SharedPreferences sharedPref;
    /**
     * Server address read from the "settings" preferences; only its protocol and authority are
     * used, to build attachment URLs.
     */
    String api_url;

    /**
     * onClick calls this directly, so it must be registered before a button can be pressed.
     */
    OnVerifyButtonClickListener callback;

    // Callback for the confirm and cancel buttons
    public interface OnVerifyButtonClickListener {
        /**
         * result is true for confirm, with the identity-hash and contents arguments passed on
         * unchanged; for cancel it is false and both strings are null.
         */
        public abstract void onButtonClicked(boolean result, String identityHash, String contents);
    }

    public void setOnVerifyButtonClickListener(OnVerifyButtonClickListener callback) {
        this.callback = callback;
    }

    /**
     * Resolves a string resource by its resource name, turning a status key from the JSON into
     * display text. An unknown name makes getIdentifier return 0, and getString(0) then throws
     * Resources.NotFoundException.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // get the api_url config setting
        sharedPref = getActivity().getSharedPreferences(
                "settings", Context.MODE_PRIVATE);
        // Null when the setting was never stored. new URL(null) then throws MalformedURLException,
        // so image URLs lose their server part.
        api_url = sharedPref.getString("api_url", null);

        // get the GUI objects
        deviceName = view.findViewById(R.id.device_name);
        service_id = view.findViewById(R.id.service_id);
        service_date = view.findViewById(R.id.service_date);
        service_status = view.findViewById(R.id.service_status);
        service_lastactivity = view.findViewById(R.id.service_lastactivity);
        service_description = view.findViewById(R.id.service_description);
        client_name = view.findViewById(R.id.client_name);
        button_confirm = view.findViewById(R.id.confirm);
        button_confirm.setOnClickListener(this);
        button_cancel = view.findViewById(R.id.cancel);
        button_cancel.setOnClickListener(this);

        // The "contents" argument holds the JSON text; a missing Bundle or key makes the parse
        // below fail into the catch.
        Bundle bundle = getArguments();

        // Every field below is filled in order inside one try. The first failure, such as a
        // missing contact key or an unknown status resource, keeps the fields already set and
        // skips the rest.
        try {
            JSONObject json = new JSONObject(bundle.getString("contents"));
            // JSON without a top-level "service" object leaves all views at their layout defaults.
            if (!json.has("service")) return; // not a service book
            JSONObject json_service = json.getJSONObject("service");

            // Brand and model are shown only when both are present, joined by a space.
            if (json_service.has("brand_name") && json_service.has("model_name")) {
                deviceName.setText( json_service.getString("brand_name") + " " + json_service.getString("model_name") );
            }
            if (json_service.has("service_id")) {
                service_id.setText( json_service.getString("service_id") );
            }
            if (json_service.has("service_date")) {
                service_date.setText( json_service.getString("service_date") );
            }
            if (json_service.has("service_lastactivity")) {
                service_lastactivity.setText( json_service.getString("service_lastactivity") );
            }
            if (json_service.has("service_description")) {
                service_description.setText( json_service.getString("service_description") );
            }
            if (json_service.has("service_status")) {
                service_status.setText( getStringResourceByName( json_service.getString("service_status") ) );
            }
            if (json_service.has("client_name")) {
                client_name.setText( json_service.getString("client_name") );
            }
            // Each element of "cp" must carry cp_name, cp_tel1, cp_tel2, cp_email1, cp_email2 and
            // cp_description. getString throws JSONException for any missing one, which ends
            // population.
            if (json_service.has("cp")) {
                JSONArray json_cp = json_service.getJSONArray("cp");
                TableLayout contacts = view.findViewById(R.id.contacts_table);
                // Each contact adds four rows to the table in fixed order: bold name, both phone
                // numbers, both emails, then description. Two contacts thus add eight rows.
                for (int i=0; i<json_cp.length(); i++) {
                    TableRow contact_row_name = new TableRow(getContext());
                    TableRow contact_row_phone = new TableRow(getContext());
                    TableRow contact_row_email = new TableRow(getContext());
                    TableRow contact_row_description = new TableRow(getContext());
                    contact_row_name.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
                    contact_row_phone.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
                    contact_row_email.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
                    contact_row_description.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
                    TextView tv_contact_name = new TextView(getContext());
                    tv_contact_name.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
                    TextView tv_contact_phone = new TextView(getContext());
                    TextView tv_contact_email = new TextView(getContext());
                    TextView tv_contact_description = new TextView(getContext());
                    tv_contact_name.setText( json_cp.getJSONObject(i).getString("cp_name") );
                    // The two phone numbers share one line separated by a space, and the emails
                    // below are joined the same way.
                    tv_contact_phone.setText( json_cp.getJSONObject(i).getString("cp_tel1") + " " + json_cp.getJSONObject(i).getString("cp_tel2") );
                    tv_contact_email.setText( json_cp.getJSONObject(i).getString("cp_email1") + " " + json_cp.getJSONObject(i).getString("cp_email2") );
                    tv_contact_description.setText( json_cp.getJSONObject(i).getString("cp_description") );
                    contact_row_name.addView(tv_contact_name);
                    contact_row_phone.addView(tv_contact_phone);
                    contact_row_email.addView(tv_contact_email);
                    contact_row_description.addView(tv_contact_description);
                    contacts.addView(contact_row_name, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    contacts.addView(contact_row_phone, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    contacts.addView(contact_row_email, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    contacts.addView(contact_row_description, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }
            }
            if (json_service.has("attachments")) {
                JSONArray json_attachments = json_service.getJSONArray("attachments");
                TableLayout attachments = view.findViewById(R.id.attachments_table);
                // The layout supplies exactly ten image slots, so attachments beyond the tenth are
                // not shown.
                List<Integer> list_of_image_views = new ArrayList<Integer>();
                list_of_image_views.add(R.id.imageView1);
                list_of_image_views.add(R.id.imageView2);
                list_of_image_views.add(R.id.imageView3);
                list_of_image_views.add(R.id.imageView4);
                list_of_image_views.add(R.id.imageView5);
                list_of_image_views.add(R.id.imageView6);
                list_of_image_views.add(R.id.imageView7);
                list_of_image_views.add(R.id.imageView8);
                list_of_image_views.add(R.id.imageView9);
                list_of_image_views.add(R.id.imageView10);
                for (int i=0; i < list_of_image_views.size(); i++) {
                    // Slots with no matching attachment are removed from the table; for example,
                    // three attachments keep slots 1 to 3 and remove 4 to 10.
                    if (i>=json_attachments.length()) {
                        attachments.removeView( attachments.findViewById( list_of_image_views.get(i) ));
                    } else {
                        // Stays empty when api_url cannot be parsed. The download URL then has no
                        // protocol, so the task's URL constructor fails and the slot gets a null
                        // bitmap.
                        String server_url = "";
                        try {
                            URL myURL = new URL(api_url);
                            server_url = myURL.getProtocol() + "://" + myURL.getAuthority();
                            Log.d("ServiceVerifyDialog", server_url + "/" + json_attachments.getJSONObject(i).getString("a_thumbnailurl"));
                        } catch (MalformedURLException e) {
                            // keep the empty server url
                        }
                        ImageView imageView = attachments.findViewById( list_of_image_views.get(i) );
                        // Each slot gets its own task, and the image is set later on the main
                        // thread when its download finishes.
                        new DownloadImageTask(imageView)
                                .execute(server_url + "/" + json_attachments.getJSONObject(i).getString("a_url"));
                    }
                }
            }
        } catch (Exception e) {
            // Failures only print a stack trace; the dialog still opens with whatever was filled.
            e.printStackTrace();
        }
    }

    /**
     * Inflates the dialog's layout, whose views onViewCreated then looks up by id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_service_verify_dialog, container);
    }

    /**
     * Stretches the dialog window to the full screen each time the fragment resumes. getDialog()
     * must be non-null, which holds while the fragment is shown as a dialog.
     */
    @Override
    public void onResume() {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    /**
     * Dispatches on the clicked view's id; both buttons report through the callback before
     * dismissing.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm) {
            Bundle bundle = getArguments();
            // Passes the original arguments through, so the receiver gets the same JSON that was
            // displayed.
            callback.onButtonClicked(true, bundle.getString("identity-hash"), bundle.getString("contents"));
            Log.d("ServiceVerifyDialog","Clicked confirm button");
            dismiss();
        } else if (id == R.id.cancel) {
            callback.onButtonClicked(false, null, null);
            Log.d("ServiceVerifyDialog","Clicked CANCEL button");
            dismiss();
        }
    }

    /**
     * Fetches one image on a background thread and hands it to the ImageView it was created for.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used. Any failure, including a malformed URL or a network error,
         * is logged and yields null, as does data that BitmapFactory cannot decode.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result clears the ImageView.
            bmImage.setImageBitmap(result);
        }
    }
}
