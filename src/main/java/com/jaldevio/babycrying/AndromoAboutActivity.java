package com.jaldevio.babycrying;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	/**
	 * Protected, so subclasses can read it; it stays null when the layout has no view with that
	 * id.
	 */
	protected Toolbar toolbar;

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		//	find and initialize toolbar
		toolbar = findViewById(R.id.toolbar);
		// Every lookup in onCreate is null-checked, so a layout that lacks any of these ids still
		// opens, with that part left unset.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.show();
			bar.setDisplayShowHomeEnabled(false);
			bar.setHomeAsUpIndicator(null);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
			bar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		final TextView appVersion = findViewById(R.id.app_version);
		if (appVersion != null) {
			// Html.fromHtml renders markup inside the formatted version string instead of showing
			// the tags as text.
			appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
		}
		final TextView appDeveloper = findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}
		final TextView buildVersion = findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
		}
		final TextView copyright = findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		// The notice, about block, logo, banner and custom text are always hidden here; the
		// separator is the only one of these made visible.
		final View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}
		final View aboutSep = findViewById(R.id.about_separator);
		if (aboutSep != null) {
			aboutSep.setVisibility(View.VISIBLE);
		}
		final View andromoAbout = findViewById(R.id.about_andromo);
		if (andromoAbout != null) {
			andromoAbout.setVisibility(View.GONE);
		}
		final View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}
		final View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}
		final TextView customText = findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// The up arrow only closes this screen; the item still goes to super, so the return value
		// comes from the default handling.
		if (itemId == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}
}
