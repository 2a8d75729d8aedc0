/*
 * Shows every stored alarm in a list fed by a CursorLoader over the alarms content URI, sorted by
 * time with the latest first. The cursor flows from onLoadFinished into AlarmsListCursorAdapter. A
 * row tap or a menu item is forwarded to the host activity through InterfaceMainActivity, asking
 * it to open editing, creation or settings.
 */
package com.alvelix.solidalarmsimple.view.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alvelix.solidalarmsimple.R;
import com.alvelix.solidalarmsimple.model.AlarmContract;

public class SALAlarmListFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, MenuItem.OnMenuItemClickListener {

	SherlockFragmentActivity context;
	Vibrator vibrator;
	private MenuItem itemAdd;
	private MenuItem itemPref;
	private InterfaceMainActivity activityInterface;
	private AlarmsListCursorAdapter adapter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Saved here because onActivityCreated, which runs afterwards, needs it for the loader
		// manager.
		context = getSherlockActivity();

		View view = inflater.inflate(R.layout.fragment_alarms_list, container,
				false);

		ListView listView = (ListView) view.findViewById(android.R.id.list);


		adapter = new AlarmsListCursorAdapter(context);
		// The list stays empty until the loader delivers its first cursor.
		adapter.swapCursor(null);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Uses the activity's loader manager with loader id 0 and no args; this fragment receives
		// the callbacks below.
		context.getSupportLoaderManager().initLoader(0, null, this);

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		

		vibrator = (Vibrator) getActivity().getSystemService(
				Context.VIBRATOR_SERVICE);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Orders rows by the time column, latest first; the null projection and selection load all
		// columns of all rows.
		String sortOrder = "time DESC";
		
	    return new CursorLoader(
	    		getActivity(),
	    		AlarmContract.Alarms.CONTENT_URI,
	    		null,
	    		null,
	    		null,
	    		sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor when the loader resets, so the adapter no longer reads from it.
		adapter.swapCursor(null);
	}

	@Override
	public void onAttach(Activity activity) {
		activityInterface = (InterfaceMainActivity) getActivity();
		super.onAttach(activity);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long rowId) {
		// The alarm id comes from the row view's tag, not the rowId argument, so every row the
		// adapter builds must carry an Integer tag.
		int id = (Integer)(item.getTag());
		activityInterface.onAlarmSelected(id);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		String strAddAlarm;

		strAddAlarm = isAdded() ? getString(R.string.addAlarm) : "New alarm";
		// Both items have id 0 and order 1; clicks are told apart by object identity.
		itemAdd = menu.add(0, 0, 1, strAddAlarm);
		itemAdd.setIcon(R.drawable.icon_add_alarm);
		itemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemAdd.setOnMenuItemClickListener(this);

		itemPref = menu.add(0, 0, 1,
				isAdded() ? getString(R.string.menu_settings) : "Settings");
		itemPref.setIcon(R.drawable.icon_settings);
		itemPref.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemPref.setOnMenuItemClickListener(this);

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// Any item other than itemAdd opens preferences.
		if (item == itemAdd) {
			activityInterface.onNewAlarmClicked();

		} else {

			activityInterface.onPreferencesClicked();


		}
		return true;
	}
}
