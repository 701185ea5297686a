/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's Fragment. It stands on
 * the real DialogFragment so that the DialogFragment stand-in can also be a Fragment; a fragment
 * added to a container id (as the pager adapters do) is shown in place, not as a dialog.
 * Each lifecycle call of the framework reaches the letter method, whose default hands on to the
 * real one, so an override under either name runs.
 */
package com.ralbetec.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.support.v4.app.DialogFragment {

	@Override
	public void onAttach(Activity activity) {
		a(activity);
	}

	/** onAttach(Activity) */
	public void a(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		b(savedInstanceState);
	}

	/** onCreate(Bundle) */
	public void b(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	/** onCreateView(LayoutInflater, ViewGroup, Bundle) */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		a(view, savedInstanceState);
	}

	/** onViewCreated(View, Bundle) */
	public void a(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		a(savedInstanceState);
	}

	/** onActivityCreated(Bundle) */
	public void a(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		f();
	}

	/** onStart() */
	public void f() {
		super.onStart();
	}

	@Override
	public void onResume() {
		d();
	}

	/** onResume() */
	public void d() {
		super.onResume();
	}

	@Override
	public void onPause() {
		x();
	}

	/** onPause() */
	public void x() {
		super.onPause();
	}

	@Override
	public void onStop() {
		g();
	}

	/** onStop() */
	public void g() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		e();
	}

	/** onDestroy() */
	public void e() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		e(outState);
	}

	/** onSaveInstanceState(Bundle) */
	public void e(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		a(requestCode, resultCode, data);
	}

	/** onActivityResult(int, int, Intent) */
	public void a(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** getActivity(); the hosts are RalbetecActivity subclasses. */
	public RalbetecActivity l() {
		return (RalbetecActivity) getActivity();
	}

	/** getResources() */
	public Resources m() {
		return getResources();
	}

	/** getFragmentManager() */
	public FragmentManager n() {
		return new FragmentManager(getFragmentManager());
	}

	/** getChildFragmentManager() */
	public FragmentManager o() {
		return new FragmentManager(getChildFragmentManager());
	}

	/** getArguments() */
	public Bundle k() {
		return getArguments();
	}

	/** setArguments(Bundle) */
	public void f(Bundle args) {
		setArguments(args);
	}

	/** startActivity(Intent) */
	public void a(Intent intent) {
		startActivity(intent);
	}

	/** startActivityForResult(Intent, int) */
	public void a(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Called right after onActivityCreated by the dialog bases; which member of the library it
	 * was is not known and nothing reads an effect of it, so it does nothing.
	 */
	public void s() {
	}
}
