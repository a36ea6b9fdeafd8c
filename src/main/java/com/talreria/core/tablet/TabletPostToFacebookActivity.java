package com.talreria.core.tablet;

import com.talreria.core.PostToFacebookActivity;

/**
 * The tablet form of PostToFacebookActivity. ActionBarWidget starts it with the text to post under
 * the "body" extra, as the phone entry screen does.
 */
public class TabletPostToFacebookActivity extends PostToFacebookActivity {
}
