package com.jaldevio.babycrying;

import android.widget.AdapterView;

/**
 * An abstract activity that shows a list and handles clicks on its items.
 */
@SuppressWarnings("unused")
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
