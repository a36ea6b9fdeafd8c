/*
 * Lets the user edit a prefilled text and publish it as a status through the Twitter client.
 * onCreate takes the consumer key and secret from resources, or from the application configuration
 * when present, and builds the client with the callback URL resource. tweet posts at once when the
 * client is authorized; otherwise it opens the authorization dialog, and onDismiss retries the
 * post once. Errors whose exception message carries an "error" field are shown in a toast.
 */
package com.talreria.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import api.Twitter;

import com.talreria.core.model.ApplicationConfiguration;

public class PostToTwitterActivity extends BaseAppActivity implements DialogInterface.OnDismissListener {

    private static final String TAG = "PostToTwitterActivity";
    public static final String BODY = "body";

    public Twitter twitter;
    /**
     * Limits the automatic retry after sign-in to once per onCreate.
     */
    private boolean isTweetCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_view);
        findViewById(R.id.post).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        String twitter_consumer_key = getString(R.string.twitter_consumer_key);
        String twitter_consumer_secret = getString(R.string.twitter_consumer_secret);
        final ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        if(applicationConfiguration != null) {
            // Key and secret both come from the configuration; without a configuration the screen
            // is neither styled nor prefilled.
            twitter_consumer_key = applicationConfiguration.getTwitterConsumerKey();
            twitter_consumer_secret = applicationConfiguration.getTwitterConsumerSecret();
            initUI(applicationConfiguration);
        }

        // Reset so that a recreated activity can retry once after its own sign-in dialog.
        isTweetCalled = false;
        twitter = new Twitter(this, 
                twitter_consumer_key,
                twitter_consumer_secret,
                getString(R.string.twitter_callback_url));

    }
    
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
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
             ((EditText) findViewById(R.id.TwitterText)).setText(getIntent().getStringExtra(BODY));
		} catch(Exception e) {
            Log.e("bug", "init activity", e);
        }
	}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.post) {
            tweet();
        } else if (id == R.id.cancel) {
            this.finish();
        }
    }

    public void tweet() {
        // Read on each call, so the retry from onDismiss sends the editor's current text.
        String bodyContent = ((EditText) findViewById(R.id.TwitterText)).getText().toString();
        try {
            if(twitter.isAuthorized()) {
                twitter.post("statuses/update", "status", bodyContent);
                //if no error then we assume it was published
                this.finish();
            } else {
                // Not yet authorized: dismissing the dialog calls onDismiss, which calls tweet
                // again.
                twitter.showAuthorization().setOnDismissListener(this);
            }
        } catch (IllegalArgumentException iea) {
            String message = iea.getMessage();

            // Pulls out the quoted value after the error key; for a message {"error":"Bad token"},
            // errInd is 1, the value starts at index 10 and runs to the next quote, giving Bad
            // token.
            int errInd = message.indexOf("\"error\":");
            // No toast is shown when the marker is missing or sits at the very start of the
            // message.
            if(errInd > 0) {
                message = message.substring(errInd + 9, message.indexOf("\"", errInd + 9));
                Toast.makeText(this, "Error: " + message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Other failures are only logged, and the activity stays open.
            Log.e(TAG, "unable to tweet", e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The first time the sign-in dialog closes, the post is tried; a later dismissal does
        // not try again, so a refused sign-in does not bring the dialog back in a loop.
        if(!isTweetCalled) {
            isTweetCalled = true;
            tweet();
        }
    }
}
