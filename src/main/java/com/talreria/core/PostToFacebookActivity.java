/*
 * Shows an editable text, prefilled from the intent's body extra, and posts it to the user's
 * Facebook feed. onCreate picks the app id from the string resource or the application
 * configuration, styles the screen and builds the Facebook client. Pressing post starts
 * authorization with the listed permissions. On success, PostListener sends the text to me/feed
 * with the granted access token, shows a confirmation toast and closes the activity. Cancel closes
 * it without posting.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talreria.core.model.ApplicationConfiguration;

public class PostToFacebookActivity extends BaseAppActivity {

    private static final String TAG = "PostToFacebookActivity";

    /**
     * Intent extra key holding the text placed in the editor.
     */
    public static final String BODY = "body";

    public Facebook facebook;

    String facebook_app_id;

    /**
     * Requested on every press of post, through authorize.
     */
    private String[] mPermissions = {
            "publish_stream",
            "read_stream",
            "offline_access"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.facebook_view);

        findViewById(R.id.post).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        facebook_app_id = getString(R.string.facebook_app_id);

        final ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        if(applicationConfiguration != null) {
            // A configuration overrides the resource id; without one the resource value is used
            // and the screen is neither styled nor prefilled.
            facebook_app_id = applicationConfiguration.getFacebookAppId();
            initUI(applicationConfiguration);
        }
        // Built after the id is settled, so the client uses the configuration's id when there is
        // one.
        facebook = new Facebook(facebook_app_id);
    }

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) {
        // A failure while styling, such as a missing view, is logged and leaves the rest of the
        // screen as inflated; the body text is set last, so an earlier failure also skips it.
        try {
            RelativeLayout header = (RelativeLayout) findViewById(R.id.headerContainer);
            header.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));

            RelativeLayout actionsContainer = (RelativeLayout) findViewById(R.id.actionsContainer);
            actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));

            Button post = (Button) findViewById(R.id.post);
            post.setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));

            Button cancel = (Button) findViewById(R.id.cancel);
            cancel.setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));

             //set text body
             ((EditText) findViewById(R.id.FacebookText)).setText(getIntent().getStringExtra(BODY));
        } catch(Exception e) {
            Log.e("bug", "init activity", e);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.post) {
            post();

        } else if(v.getId() == R.id.cancel) {
            this.finish();
        }
    }

    public void post() {
        // Authorization runs before every post; the post itself happens only in
        // PostListener.onComplete.
        facebook.authorize(this, mPermissions, new PostListener());
    }

    public class PostListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            Log.i(TAG, "Calling onComplete");
            try {
                // Reads the editor at completion time, so edits made while authorizing are
                // included.
                String bodyContent = ((EditText) findViewById(R.id.FacebookText)).getText().toString();

                Bundle parameters = new Bundle();
                parameters.putString("message", bodyContent);
                parameters.putString("from", "fromMe");
                // The token is taken from the client after authorize has completed.
                parameters.putString("access_token", facebook.getAccessToken());
                String graphPath = "me/feed";
                String method = "POST";
                // facebook.request is a blocking HTTP call made on whichever thread delivers
                // onComplete.
                String response =  facebook.request(graphPath, parameters, method);

                Log.d("Error", "got response: " + response);
                // A null, empty or "false" reply is only logged; the toast and finish below run
                // either way.
                if (response == null || response.equals("") || response.equals("false")) {
                    Log.v("Error", "Blank response");
                }

                Toast.makeText(PostToFacebookActivity.this, "The content is shared on your facebook wall.", Toast.LENGTH_LONG).show();
                //done, return
                PostToFacebookActivity.this.finish();

            } catch(Exception e) {
                // On an exception the activity stays open with its text intact.
                e.printStackTrace();
            }
        }

        public void onFacebookError(FacebookError e) {
            e.printStackTrace();
        }

        public void onError(DialogError e) {
            e.printStackTrace();
        }

        /**
         * Cancelling authorization does nothing, leaving the screen as it was.
         */
        public void onCancel() {
        }
    }


}
