package com.jaldevio.babycrying;

/**
 * Base of the screens that lead to other screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
