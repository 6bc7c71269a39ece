/*
 * Collects a suggestion and contact details and posts them as a form-encoded request to a fixed
 * feedback endpoint. A TextWatcher keeps the send button unclickable and grey while the suggestion
 * field is empty. onClick shows a progress dialog, builds the request body and starts an AsyncTask
 * that posts it off the UI thread. When the task finishes, the progress dialog is dismissed, a
 * toast reports the result, and the activity closes only on success. Cancelling the progress
 * dialog cancels the task.
 */
package com.dravinex.weather.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dravinex.util.log.Log;
import com.dravinex.weather.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class SuggestActivity extends Activity implements View.OnClickListener{
    /**
     * Endpoint that receives the feedback POST, passed to the task as its first parameter.
     */
    private static final String FEEDBACK_URL = "http://feedback.example/android/feedback.aspx";
    private static final String TAG = "SuggestActivity";

    Button seed_btn;
    EditText suggest_et;
    EditText contact_way_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggest);

        seed_btn = (Button) findViewById(R.id.seed_btn);
        suggest_et = (EditText) findViewById(R.id.suggest_et);
        contact_way_et = (EditText) findViewById(R.id.contact_way_et);

        seed_btn.setOnClickListener(this);
        // Starts disabled and grey because the suggestion field starts empty.
        seed_btn.setClickable(false);
        seed_btn.setTextColor(Color.GRAY);
        suggest_et.addTextChangedListener(new TextWatcher(){
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String suggest = suggest_et.getText().toString();
                // toString on an Editable does not return null, so in practice this is an
                // emptiness check; a single character is enough to enable sending.
                if (suggest == null || suggest.equals("") || suggest.length() == 0) {
                    seed_btn.setClickable(false);
                    seed_btn.setTextColor(Color.GRAY);
                }else {
                    seed_btn.setClickable(true);
                    seed_btn.setTextColor(Color.BLACK);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        String suggest = suggest_et.getText().toString();
        String contact_way = contact_way_et.getText().toString();
        
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.sending));
        pd.show();
        
        PackageManager pm = getPackageManager();
        // Stays 0 if the lookup below fails, and 0 is then sent as the version.
        int version = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Can not find this application, really strange.", ex);
        }

        StringBuilder sb = new StringBuilder();
        // The body holds version, id (the package name) and feedback. Feedback is the literal
        // "Contact: " prefix, then the contact text, an encoded newline and the suggestion, each
        // URL-encoded with the single-argument encode.
        sb.append("version=").append(version)
        .append("&id=").append(getPackageName())
        .append("&feedback=")
                .append("Contact: ").append(URLEncoder.encode(contact_way))
                .append(URLEncoder.encode("\n"))
                .append(URLEncoder.encode(suggest));

        // Takes the URL and request body as its two parameters and returns "ok" or null; null
        // means failure.
        final AsyncTask<String, Integer, String> at = new AsyncTask<String, Integer, String>()
        {
            @Override
            protected String doInBackground(String... params) {
                String retVal = null;
                try {
                    URL url = new URL(params[0]);
                    // The body is sent as UTF-8 bytes, and the fixed-length streaming mode below
                    // must use this byte count rather than the character count.
                    byte[] data = params[1].getBytes("UTF-8");
                    try {
                        HttpURLConnection http = (HttpURLConnection) url.openConnection();
                        http.setRequestMethod("POST");
                        http.setDoOutput(true);
                        http.setFixedLengthStreamingMode(data.length);
                        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = http.getOutputStream();
                        out.write(data);
                        int status = http.getResponseCode();
                        Log.v(TAG, "Http status code: " + status);
                        // Only status 200 counts as success; any other status, an IOException or a
                        // malformed URL leaves retVal null.
                        if (status == 200)
                            retVal = "ok";
                        http.disconnect();
                    } catch (IOException e) {
                        Log.v(TAG, "Network error.");
                    }
                } catch (MalformedURLException ex) {
                    Log.v(TAG, "Invalid url.", ex);
                } catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, "This can not happen.", ex);
                }
                return retVal;
            }

            @Override
            protected void onPostExecute(String result) {
                pd.dismiss();
                Toast.makeText(SuggestActivity.this, result == null ? R.string.feedback_error : R.string.feedback_ok, Toast.LENGTH_LONG).show();
                if (result != null)
                    finish();
            }
        }.execute(new String[] { FEEDBACK_URL, sb.toString() }) ;

        // Attached after execute. cancel(true) may interrupt the running request, and a cancelled
        // AsyncTask calls onCancelled instead of onPostExecute.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                at.cancel(true);
            }
        });
    }

}
