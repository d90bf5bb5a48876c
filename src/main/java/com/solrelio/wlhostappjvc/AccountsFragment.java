/*
 * Shows the host's available user accounts as a list with one switch per account, and turns switch
 * changes into log-in and log-out request events. The inner CustomAdapter reads and sorts the
 * accounts. It reads them again on resume, whenever the application catalog LiveData changes, and
 * after the toolbar's all-off button has sent log-out requests. Each read replaces the adapter's
 * list and notifies the ListView's registered observers, which then rebuild rows through getView.
 * The fragment also takes over MainActivity's shared toolbar, setting the title and showing the
 * text button.
 */
package com.solrelio.wlhostappjvc;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;
import com.solrelio.wlhostappjvc.mvc.WLViewModel;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.apps_manager.WLApplication;
import com.solrelio.wlstatemachine.events.view.requests.UserAccountLogInRequest;
import com.solrelio.wlstatemachine.events.view.requests.UserAccountLogOutRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AccountsFragment
		extends Fragment
{
	public static final String TAG = "AccountsFragment";

	private ListView    m_listView;
	private CustomAdapter m_adapter;

	/**
	 * Text size applied to the all-off toolbar button only when the default locale's language is
	 * Spanish; TextView.setTextSize(float) reads it as scaled pixels.
	 */
	private final int localized_spanish_text_size = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_apps, container, false);
		m_listView = view.findViewById(R.id.listView);

		// The adapter reads the accounts in its constructor, so the list already has data when the
		// ListView first asks for its count.
		m_adapter = new CustomAdapter(getActivity());
		m_listView.setAdapter(m_adapter);

		//setup toolbar
		final Toolbar toolBar = MainActivity.getInstance().findViewById(R.id.toolbar);
		// update the custom title
		if (toolBar != null)
		{
			TextView tv = toolBar.findViewById(R.id.custom_toolbar_title);
			tv.setText(R.string.accounts);
			MainActivity.getInstance().getSupportActionBar().show();

			// The toolbar belongs to MainActivity and is shared across screens; here its text
			// button becomes the all-off control, while the advanced settings screen sets it back
			// to GONE.
			tv = toolBar.findViewById(R.id.custom_toolbar_text_button);
			tv.setVisibility(View.VISIBLE);

			boolean localized_spanish = false;
			final String language = Locale.getDefault().getLanguage();

			// Example: a device set to es-MX reports language "es", so the button text is shrunk
			// to 10.
			if (language.equalsIgnoreCase("es"))
				localized_spanish = true;

			tv.setText(R.string.all_off);

			if (localized_spanish)
				tv.setTextSize(localized_spanish_text_size);

			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					m_adapter.logOffAll();
				}
			});
		}

		// The app list passed in is ignored; any catalog change just makes the adapter read the
		// accounts from the account manager again.
		Observer<List<WLApplication>> catalogObserver = new Observer<List<WLApplication>>()
		{
			@Override
			public void onChanged(@Nullable List<WLApplication> apps)
			{
				m_adapter.getAccounts();
			}
		};

		// refresh the accounts whenever the application catalog changes
		WLViewModel.getInstance().getApplicationCatalogLiveData().observe(getViewLifecycleOwner(), catalogObserver);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reading again on each resume shows log-in state that changed while the screen was
		// hidden.
		if (m_adapter != null)
		{
			m_adapter.getAccounts();
		}
	}

	/**
	 * Implements ListAdapter directly, so it keeps its own observer list and notifies it itself in
	 * getAccounts.
	 */
	class CustomAdapter implements ListAdapter
	{

		LayoutInflater m_inflater = null;

		private Activity m_activity = null;
		private List<IAccountInfo> m_accounts;
		/**
		 * Observers registered by the ListView; guarded by the adapter's monitor together with
		 * m_accounts.
		 */
		private ArrayList<DataSetObserver> m_observers = new ArrayList<DataSetObserver>();

		public CustomAdapter(Activity activity)
		{
			m_activity = activity;
			m_inflater = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			getAccounts();
		}

		/**
		 * Sends a log-out request only for accounts currently logged in, then reads the list again
		 * to show whatever state the account manager reports at that moment.
		 */
		public void logOffAll()
		{
			for (IAccountInfo account :
				 m_accounts)
			{
				if (account.isLoggedIn())
				{
					WLViewModel.getInstance().getEventDispatcher().dispatchEvent(new UserAccountLogOutRequest(account.getServiceName()));
				}
			}

			getAccounts();
		}

		/**
		 * Reads the available accounts and sorts them by service name ignoring case, so "alpha",
		 * "Beta", "gamma" keep that order; it then swaps them in and notifies observers.
		 */
		void getAccounts()
		{
			List<IAccountInfo> accounts = WLHost.getInstance().getAccountManager().getAvailableAccounts();
			Collections.sort(accounts, new Comparator<IAccountInfo>()
			{
				@Override
				public int compare(IAccountInfo lhs, IAccountInfo rhs)
				{
					return lhs.getServiceName().compareToIgnoreCase(rhs.getServiceName());
				}
			});

			ArrayList<DataSetObserver> observers = null;
			// The list swap and observer snapshot share one lock with register, unregister and
			// getView. Observers are then called on the copy outside the lock, so a callback that
			// registers or unregisters cannot change the list being iterated.
			synchronized (this)
			{
				m_accounts = accounts;
				observers = (ArrayList<DataSetObserver>) m_observers.clone();
			}

			for (DataSetObserver o : observers)
			{
				o.onChanged();
			}
		}

		@Override
		public synchronized void registerDataSetObserver(DataSetObserver observer)
		{
			m_observers.add(observer);
		}

		@Override
		public synchronized void unregisterDataSetObserver(DataSetObserver observer)
		{
			m_observers.remove(observer);
		}

		@Override
		public int getCount()
		{
			return m_accounts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			// Row IDs are simply positions, matching hasStableIds returning false, since each read
			// can re-sort the rows.
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public synchronized View getView(int position, View convertView, ViewGroup parent)
		{
			// Out-of-range positions return null instead of throwing.
			if (position < 0 || position >= m_accounts.size())
			{
				return null;
			}

			View vi = m_inflater.inflate(R.layout.apps_list_item, null);
			try
			{
				final IAccountInfo account = m_accounts.get(position);

				TextView appName = vi.findViewById(R.id.app_name);

				// Hides the row layout's install label; the category field below is reused to show
				// the user name.
				vi.findViewById( R.id.tvInstall ).setVisibility( View.GONE );
				appName.setText(account.getServiceName());

				final TextView tvUserName = vi.findViewById(R.id.app_category);
				tvUserName.setText(account.getUserName());

				// check for icon
				final ImageView iv = vi.findViewById(R.id.app_icon);
				// Icon choice: a resource ID wins; otherwise a non-blank trimmed URL is taken from
				// IconManager's cache or downloaded; with neither, the layout's default image
				// stays.
				Integer imageResourceID = account.getImageResourceID();
				if (imageResourceID != null)
				{
					iv.setImageResource(imageResourceID);
				}
				else
				{
					String strUrl = account.getImageURL();
					if (strUrl != null)
					{
						strUrl = strUrl.trim();
						if (strUrl.length() > 0)
						{
							Bitmap bitmap = IconManager.getBitmap(strUrl);
							if (bitmap == null)
							{
								IconManager.downloadBitmap(strUrl, new IconManager.IBitmapNotification()
								{
									@Override
									public void onIconDownloaded(String url, final Bitmap icon)
									{
										// Views may only be changed on the UI thread, so the
										// downloaded bitmap is posted there before it is set on
										// the captured ImageView.
										m_activity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												iv.setImageBitmap(icon);
											}
										});
									}
								});
							}
							else
							{
								iv.setImageBitmap(bitmap);
							}
						}
					}
				}

				final SwitchCompat switchButton = vi.findViewById(R.id.switchButton);
				// The checked state is set before the listener is attached, so showing the current
				// state sends no request.
				switchButton.setChecked(account.isLoggedIn());
				switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
					{
						// Turning the switch on does not leave it on: it is reset to off at once
						// and a log-in request is sent. It shows on again only when a later read
						// rebuilds the row from a logged-in account.
						if (checked)
						{
							// Reset without this listener, so the reset sends no logout request.
							switchButton.setOnCheckedChangeListener(null);
							switchButton.setChecked(false);
							switchButton.setOnCheckedChangeListener(this);
							WLViewModel.getInstance().getEventDispatcher().dispatchEvent(new UserAccountLogInRequest(account.getServiceName()));
						}
						else
						{
							// Turning it off sends a log-out request and clears the shown user
							// name right away, without waiting for a new read.
							WLViewModel.getInstance().getEventDispatcher().dispatchEvent(new UserAccountLogOutRequest(account.getServiceName()));
							tvUserName.setText("");
						}
					}
				});
			}
			catch (Exception ex)
			{
				// Any failure while filling the row is logged, and the partly filled row is still
				// returned.
				MCSLogger.log(MCSLogger.eError, TAG, "Error", ex);
			}

			// Removes the layout's version separator from its parent when present, so account rows
			// show none.
			View separator = vi.findViewById(R.id.version_line);
			if (separator != null)
			{
				ViewManager separatorParent = (ViewManager)separator.getParent();
				separatorParent.removeView(separator);
			}

			return vi;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean isEmpty()
		{
			return m_accounts.size() == 0;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}
	}
}
