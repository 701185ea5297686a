/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's LoaderManager. The
 * letter names have lost the parameters that the project always passed the same way.
 */
package com.ralbetec.support.v4.app;

import android.os.Bundle;

import com.ralbetec.support.v4.content.Loader;

public class LoaderManager {
	private final android.support.v4.app.LoaderManager manager;

	LoaderManager(android.support.v4.app.LoaderManager manager) {
		this.manager = manager;
	}

	/** initLoader(0, null, callbacks) */
	@SuppressWarnings("unchecked")
	public <D> Loader<D> a(final LoaderCallbacks<D> callbacks) {
		return (Loader<D>) manager.initLoader(0, null, new android.support.v4.app.LoaderManager.LoaderCallbacks<D>() {
			@Override
			public android.support.v4.content.Loader<D> onCreateLoader(int id, Bundle args) {
				return (android.support.v4.content.Loader<D>) callbacks.a();
			}

			@Override
			public void onLoadFinished(android.support.v4.content.Loader<D> loader, D data) {
				callbacks.a(data);
			}

			@Override
			public void onLoaderReset(android.support.v4.content.Loader<D> loader) {
				callbacks.b();
			}
		});
	}

	public interface LoaderCallbacks<D> {
		/** onCreateLoader(int, Bundle) */
		Loader<D> a();

		/** onLoadFinished(Loader, D) */
		void a(D data);

		/** onLoaderReset(Loader) */
		void b();
	}
}
