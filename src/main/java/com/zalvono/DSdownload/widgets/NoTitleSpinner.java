/*
 * A Spinner whose collapsed view always shows one fixed text in place of the selected item, while
 * its drop-down list shows the real items. setAdapter wraps the caller's adapter in an inner
 * adapter that forwards every call except getView. setOnItemSelectedListener installs a wrapper
 * that records each selected position in mPosition and holds back the first callback. setSelection
 * compares against mPosition to report a re-selection of the current item itself.
 */
package com.zalvono.DSdownload.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class NoTitleSpinner extends Spinner {
	private Context mContext = null;
	private boolean mViewInitialized = false;
	private OnItemSelectedListener mOnItemSelectedListener = null;
	/**
	 * Stays -1 until the first selection callback or setSelection call; setSelection compares
	 * against it.
	 */
	private int mPosition = -1;
	/**
	 * Set only by the String constructor; the other constructors keep this initial value.
	 */
	private String mDefaultText = "";
	private NoTitleSpinnerAdapter mNoTitleSpinnerAdapter = null;
	
	public NoTitleSpinner(Context context) {
		super(context);
		mContext = context;
	}
	
	public NoTitleSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public NoTitleSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public NoTitleSpinner(Context context, String defaultText) {
		super(context);
		mContext = context;
		mDefaultText = defaultText;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		// The caller's listener is kept here, while the base Spinner receives the wrapper below.
		mOnItemSelectedListener = listener;
		super.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Recorded before the forwarding check, so setSelection sees the current position
				// even after the held-back first selection.
				mPosition = position;
				// The first selection comes from the initial layout and is not forwarded
				if (!mViewInitialized) {
					mViewInitialized = true;
				} else {
					mOnItemSelectedListener.onItemSelected(parent, view, position, id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// Re-selecting the current position still notifies the listener
		if (mPosition == position && mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemSelected(this, 
					getSelectedView(), mPosition, getSelectedItemId());
		}
		// Updated after the comparison: with mPosition 2, setSelection(2) notifies once here,
		// while setSelection(3) leaves notification to the base Spinner's callback.
		mPosition = position;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Each call builds a new wrapper around the given adapter.
		mNoTitleSpinnerAdapter = new NoTitleSpinnerAdapter(adapter);
		super.setAdapter(mNoTitleSpinnerAdapter);
	}
	
	// Wraps an adapter so the collapsed spinner always shows the default text
	private class NoTitleSpinnerAdapter implements SpinnerAdapter {

		private SpinnerAdapter mSpinnerAdapter = null;

		public NoTitleSpinnerAdapter(SpinnerAdapter adapter) {
			mSpinnerAdapter = adapter;
		}

		public int getCount() {
			return mSpinnerAdapter.getCount();
		}

		public Object getItem(int position) {
			return mSpinnerAdapter.getItem(position);
		}

		public long getItemId(int position) {
			return mSpinnerAdapter.getItemId(position);
		}

		public int getItemViewType(int position) {
			return mSpinnerAdapter.getItemViewType(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView and position are ignored, so every index gets a fresh view showing the
			// same default text.
			TextView tv = new TextView(mContext);
			tv.setText(mDefaultText);
			return tv;
		}

		public int getViewTypeCount() {
			return mSpinnerAdapter.getViewTypeCount();
		}

		public boolean hasStableIds() {
			return mSpinnerAdapter.hasStableIds();
		}

		public boolean isEmpty() {
			return mSpinnerAdapter.isEmpty();
		}

		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Drop-down rows come straight from the wrapped adapter, so the open list shows the
			// real items.
			return mSpinnerAdapter.getDropDownView(position, convertView, parent);
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			mSpinnerAdapter.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			mSpinnerAdapter.unregisterDataSetObserver(observer);
		}
	}
}
