package com.talreria.core.tablet;

import com.talreria.core.PostToTwitterActivity;

/**
 * The tablet form of PostToTwitterActivity. ActionBarWidget starts it with the text to post under
 * the "body" extra, as the phone entry screen does.
 */
public class TabletPostToTwitterActivity extends PostToTwitterActivity {
}
