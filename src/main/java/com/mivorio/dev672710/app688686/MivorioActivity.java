/*
 * Base screen: setupLayout inflates the subclass layout, then sets its title; refreshAds does
 * nothing here.
 */
package com.mivorio.dev672710.app688686;

import android.support.v7.app.AppCompatActivity;

public abstract class MivorioActivity extends AppCompatActivity {

	protected abstract boolean usesAds();
	protected abstract String getActivityTitle();
	protected abstract void inflateLayout();

	protected void setupLayout() {
		inflateLayout();
		setTitle(getActivityTitle());
	}

	public void refreshAds() {
	}
}
