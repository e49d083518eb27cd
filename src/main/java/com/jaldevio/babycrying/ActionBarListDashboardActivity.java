package com.jaldevio.babycrying;

import android.widget.AdapterView;

/**
 * An abstract dashboard activity that shows a list and handles clicks on its items.
 */
@SuppressWarnings("unused")
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
