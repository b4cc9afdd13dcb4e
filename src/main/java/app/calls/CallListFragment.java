/*
 * Shows the phone numbers of one filter list, chosen by mode, and lets the user mark, remove and
 * add entries. onCreateView and reloadList build a PhoneFilterList for the mode and copy it into
 * calls, which the list adapter shows. Tapping a row flips that entry between actionOff and
 * actionOn. updateMenuItems then shows the delete item while any entry is marked, or the add item
 * when canAdd holds and none is. Confirmed deletes and new numbers go to BlockListSync for modes 0
 * and 1 and to AllowListSync for modes 2 and 3, and the host activity is finished once the back
 * stack empties.
 */
package app.calls;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.calls.ActivityConfCall;
import com.pelrelio.parent.calls.DataCall;
import app.common.SettingsStore;
import app.sync.AllowListSync;
import app.sync.BlockListSync;
import app.sync.PhoneList;
import app.ui.ButtonLabels;

import java.util.ArrayList;

/**
 * Serves as the list view's own row-click listener, registered in reloadList.
 */
public class CallListFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Entries currently shown; each one's accion value records whether its row is marked for
	 * removal.
	 */
	private ArrayList<DataCall> calls;
	private CallLogAdapter adapter;

	/**
	 * Marker values stored in DataCall accion: actionOn means marked, and actionOff means
	 * unmarked.
	 */
	private final int actionOn = 5;
	private final int actionOff = 6;
	/**
	 * Compared against the incoming allow-list setting in onCreateOptionsMenu to hide the delete
	 * item.
	 */
	private final int actionBlocked = 8;

	private Drawable saveIcon;
	private MenuItem deleteItem;
	private MenuItem saveItem;
	private MenuItem addItem;
	/**
	 * Set at construction and kept across recreation. When false, the add item stays hidden
	 * whatever the selection.
	 */
	private boolean canAdd;
	private static final String STATE_CAN_ADD = "canAdd";
	private FragmentManager.OnBackStackChangedListener backStackListener;
	/**
	 * Store for the current mode, rebuilt on every reload and handed to the sync classes when
	 * entries are added or removed.
	 */
	private PhoneFilterList callStore;
	private boolean resumed = false;
	private boolean hasSelected = false;
	/**
	 * Selects layout, store and sync target: 0 and 1 use the block list, 2 and 3 the allow list,
	 * and layout and store treat any other value like 0.
	 */
	protected int mode = 0;

	/**
	 * The framework recreates fragments through this constructor, so canAdd starts false and is
	 * then restored from the saved state in onCreate.
	 */
	public CallListFragment() {
		this(false);
	}

	public CallListFragment(boolean canAddValue) {
		this.canAdd = canAddValue;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated instance keeps the value given to the one-argument constructor.
		outState.putBoolean(STATE_CAN_ADD, canAdd);
	}

	@Override
	public void onDestroy() {
		// Unregisters the listener added in onCreate so it cannot fire for a destroyed fragment
		// and finish the activity.
		if (backStackListener != null) {
			getParentFragmentManager().removeOnBackStackChangedListener(backStackListener);
			backStackListener = null;
		}
		super.onDestroy();
	}

	/**
	 * Sends one number to the list for the current mode; for a mode outside 0 to 3, nothing is
	 * added.
	 */
	private void addNumber(String number) {
		switch (mode) {
		case 0:
		case 1:
			BlockListSync.addEntry(PhoneList.SELECTED, callStore, number);
			break;
		case 2:
		case 3:
			AllowListSync.addEntry(PhoneList.SELECTED, callStore, number);
			break;
		}
	}

	/**
	 * Derives hasSelected from calls and sets the menu from it. For example, one entry at accion 5
	 * shows the delete item and hides add; with none marked, add shows only when canAdd is true.
	 */
	private void updateMenuItems() {
		hasSelected = false;
		for (DataCall call : calls) {
			if (call.getAccion() == actionOn) {
				hasSelected = true;
				break;
			}
		}
		// The menu items stay null until onCreateOptionsMenu runs, so each one is checked before
		// use.
		MenuItem deleteItemLocal = getDeleteItem();
		if (deleteItemLocal != null) {
			deleteItemLocal.setIcon(R.drawable.ic_dontremove_circle_black_24dp);
			deleteItemLocal.setEnabled(hasSelected);
			deleteItemLocal.setVisible(hasSelected);
		}
		MenuItem addItemLocal = getAddItem();
		if (addItemLocal != null) {
			if (canAdd) {
				addItemLocal.setEnabled(!hasSelected);
			}
			addItemLocal.setVisible(canAdd && !hasSelected);
		}
	}

	/**
	 * Removes every marked number from the current mode's list in one call, and does nothing when
	 * no entry is marked. Any exception is swallowed, so the dialog still closes.
	 */
	private void submitSelectedNumbers() {
		try {
			ArrayList<String> toDelete = getSelectedNumbers();
			if (toDelete.size() > 0) {
				switch (mode) {
				case 0:
				case 1:
					BlockListSync.removeEntries(PhoneList.SELECTED, callStore, toDelete);
					break;
				case 2:
				case 3:
					AllowListSync.removeEntries(PhoneList.SELECTED, callStore, toDelete);
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the numbers of marked entries in list order, keeping duplicates, or an empty list
	 * when none is marked.
	 */
	private ArrayList<String> getSelectedNumbers() {
		ArrayList<String> toDelete = new ArrayList<>();
		for (DataCall call : calls) {
			if (call.getAccion() == actionOn) {
				toDelete.add(call.getNumero());
			}
		}
		return toDelete;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The constructor's value is the fallback when the key is absent.
			canAdd = savedInstanceState.getBoolean(STATE_CAN_ADD, canAdd);
		}
		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
		
		// Close the activity once the back stack is empty
		backStackListener = new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				try {
					// A count of 0 means the last entry was popped, so the hosting activity is
					// closed; errors such as a detached fragment are ignored.
					if (getParentFragmentManager().getBackStackEntryCount() == 0) {
						getActivity().finish();
					}
				} catch (Exception e) {
				}
			}
		};
		getParentFragmentManager().addOnBackStackChangedListener(backStackListener);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_filtros, menu);
		super.onCreateOptionsMenu(menu, inflater);
		
		// Load, state and marked items from the shared menu resource are never used by this
		// screen.
		menu.findItem(R.id.mnuCargar).setVisible(false);
		menu.findItem(R.id.mnuState).setVisible(false);
		menu.findItem(R.id.mnuMarked).setVisible(false);

			// References are kept so updateMenuItems can toggle these items later as the selection
			// changes.
			setSaveItem(menu.findItem(R.id.mnuGuardar).setVisible(false));
			
			setAddItem(menu.findItem(R.id.mnuAdd));
			getAddItem().setVisible(false);

			setDeleteItem(menu.findItem(R.id.mnuDelete).setVisible(false));

		// When this setting holds, the save item gets its icon and is enabled; its visibility
		// stays as set above.
		if (SettingsStore.getInstance(getActivity()).isDisqueteLlamadasEnt()) {
			getSaveItem().setIcon(getSaveIcon());
			getSaveItem().setEnabled(true);
		}

			// A stored value of 8 disables and hides delete, then updateMenuItems sets delete and
			// add again from the current selection.
			if (SettingsStore.getInstance(getActivity()).getLlamadasBlancasEnt() == (actionBlocked)) {
				getDeleteItem().setIcon(R.drawable.ic_dontremove_circle_black_24dp);
				getDeleteItem().setEnabled(false);
				getDeleteItem().setVisible(false);
			}

			updateMenuItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view;

		// Each mode pairs a layout with its list view id and a store for the same mode number;
		// mode 0 and unknown values fall to the default branch.
		switch (mode) {
			case 1:
				view = inflater.inflate(R.layout.entrantes_negras, container, false);
				listView = (ListView) view.findViewById(R.id.listaNegraLlamadas);
				callStore = new PhoneFilterList(getContext(), PhoneList.SELECTED, 1);
				break;
			case 2:
				view = inflater.inflate(R.layout.salientes_blancas, container, false);
				listView = (ListView) view.findViewById(R.id.listaBlancaLlamadas);
				callStore = new PhoneFilterList(getContext(), PhoneList.SELECTED, 2);
				break;
			case 3:
				view = inflater.inflate(R.layout.salientes_negras, container, false);
				listView = (ListView) view.findViewById(R.id.listaNegraLlamadas);
				callStore = new PhoneFilterList(getContext(), PhoneList.SELECTED, 3);
				break;
			case 0:
			default:
				view = inflater.inflate(R.layout.entrantes_blancas, container, false);
				listView = (ListView) view.findViewById(R.id.listaBlancaLlamadas);
				callStore = new PhoneFilterList(getContext(), PhoneList.SELECTED, 0);
				break;
		}
		// Loads the entries early so updateMenuItems has a list before reloadList replaces it.
		calls = callStore.toCallList();
		updateMenuItems();

		// Stored for onCreateOptionsMenu, which puts it on the save item.
		setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
		reloadList();
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Consumed without action so the item never reaches the superclass.
		case R.id.mnuCargar:
			return true;
		case R.id.mnuAdd:
			onAddClicked();
			return true;
		case R.id.mnuDelete:
			// Builds a borderless, untitled confirmation dialog; ColorDrawable(0) makes the window
			// background transparent.
			final Dialog confirmationDialog = new Dialog(getActivity());
			confirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			confirmationDialog.setCancelable(true);
			confirmationDialog.setContentView(R.layout.dialogo_nuevoregistro);

			TextView title = (TextView) confirmationDialog.findViewById(R.id.txtTitulo);
			title.setText(R.string.confirm);
			TextView msg = (TextView) confirmationDialog.findViewById(R.id.txtMsg);
			msg.setText(R.string.areyousurenorm);
			EditText textField = (EditText) confirmationDialog.findViewById(R.id.nuevoRegistro);
			// The layout is shared with record entry, so its text field is hidden here.
			textField.setVisibility(View.GONE);

			Button okButton = (Button) confirmationDialog.findViewById(R.id.btnOk);
			ButtonLabels.setYesButton(getContext(), okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the Yes button removes the marked numbers; cancelling or dismissing
					// leaves the lists unchanged.
					submitSelectedNumbers();
					confirmationDialog.dismiss();
				}
			});

			Button cancelButton = (Button) confirmationDialog.findViewById(R.id.btnCancel);
			ButtonLabels.setNoButton(getContext(), cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmationDialog.dismiss();
				}
			});
			confirmationDialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		((ActivityConfCall) getActivity()).setCurrentFragment(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		((ActivityConfCall) getActivity()).setCurrentFragment(this);
		resumed = true;
		// Rebuilds from the store on every resume, so the list also reflects changes made while
		// paused.
		reloadListOnUiThread();
	}

	public void onAddClicked() {
		showAddNumberDialog();
	}

	/**
	 * Replaces store, entries and adapter for the current mode and wires click handling. Any
	 * failure, such as the view not yet being created, is swallowed and the previous list stays.
	 */
	public void reloadList() {
		try {
			switch (mode) {
			case 1:
				callStore = new PhoneFilterList(getContext(), PhoneList.SELECTED, 1);
				break;
			case 2:
				callStore = new PhoneFilterList(getContext(), PhoneList.SELECTED, 2);
				break;
			case 3:
				callStore = new PhoneFilterList(getContext(), PhoneList.SELECTED, 3);
				break;
			case 0:
			default:
				callStore = new PhoneFilterList(getContext(), PhoneList.SELECTED, 0);
			}
			calls = callStore.toCallList();
			// Entries start unmarked in the adapter, which receives actionOff as the unmarked
			// value.
			adapter = new CallLogAdapter(getActivity(), calls, actionOff);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);
			updateMenuItems();
		} catch (Exception e) {
		}
	}

	/**
	 * Offers two ways to add a number: typing one (row 0) or picking a contact (row 1).
	 */
	public void showAddNumberDialog() {
		final Dialog alert = new Dialog(getContext());
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		alert.setContentView(R.layout.dialog_geo_list);
		ArrayList<Elementos> data = new ArrayList<Elementos>();
		data.add(new Elementos(getContext().getString(R.string.agregarnewtlfno), R.drawable.ic_person_add_black_24dp, 2));
		data.add(new Elementos(getContext().getString(R.string.tlfnoagenda), R.drawable.ic_contact_phone_black_24dp, 2));

		ListView lv = (ListView) alert.findViewById(R.id.lv);
		BaseAdapter adapter = new MenuItemAdapter(getActivity(), data);

		lv.setAdapter(adapter);

		// Without contacts permission the address book entry is shown differently
		if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Without contacts permission, row 1 gets level 11 instead of 2 and its clicks are
			// ignored below.
			data.get(1).setLevel(11);
			adapter.notifyDataSetChanged();
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View item, int pos, long id) {
				if (pos == 0) {
					alert.dismiss();
					final Dialog confirmationDialog = new Dialog(getActivity());
					confirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
					confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					confirmationDialog.setCancelable(true);
					confirmationDialog.setContentView(R.layout.dialogo_nuevotlfno);

					TextView title = (TextView) confirmationDialog.findViewById(R.id.txtTitulo);
					title.setVisibility(View.GONE);

					TextView msg = (TextView) confirmationDialog.findViewById(R.id.txtMsg);
					msg.setText(R.string.nuevotlfno);

					final EditText textField = (EditText) confirmationDialog.findViewById(R.id.nuevoRegistro);

					Button okButton = (Button) confirmationDialog.findViewById(R.id.btnOk);
					ButtonLabels.setSaveButton(getContext(), okButton);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Surrounding spaces are trimmed; an empty result closes this dialog
							// and reopens the chooser instead of adding.
							String tlfno = textField.getText().toString().trim();
							if (tlfno.length() > 0) {
								addNumber(tlfno);
								confirmationDialog.dismiss();
							} else {
								confirmationDialog.dismiss();
								showAddNumberDialog();
							}
						}
					});

					Button cancelButton = (Button) confirmationDialog.findViewById(R.id.btnCancel);
					ButtonLabels.setCancelButton(getContext(), cancelButton);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmationDialog.dismiss();
						}
					});
					confirmationDialog.show();
				} else if (pos == 1) {
					// Without permission the tap does nothing and the chooser stays open.
					if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
						alert.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
						// Request code 1 is matched in onActivityResult.
						startActivityForResult(intent, 1);
					}
				}
			}
		});
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK, so cancelled picks and other requests are ignored.
		if (resultCode == -1 && requestCode == 1) {
			final ArrayList<String> phones = new ArrayList<String>();
			Cursor c = null;
			String tlfno = "";
			try {
				Uri contactData = data.getData();
				// The last path segment of the picked contact URI is the contact id used to look
				// up its phone rows.
				String id = contactData.getLastPathSegment();
				c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
				if (c != null) {
					int numberIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							// tlfno ends up holding the last number read, which is what a
							// single-number contact adds below.
							tlfno = c.getString(numberIdx);
							phones.add(tlfno);
							c.moveToNext();
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// Runs even after an exception, such as missing result data, so the user always
				// gets a chooser, an added number or a message.
				if (c != null) {
					c.close();
				}
				final CharSequence[] items = phones.toArray(new String[phones.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle((getString(R.string.choosenumber)));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Hyphens are removed before saving, so "555-1234" is stored as "5551234".
						String selected = items[item].toString().replace("-", "");
						addNumber(selected);
					}
				});

				// Several numbers: let the user pick one
				Dialog dlg = builder.create();
				// Two or more numbers show a chooser; exactly one is added directly; none shows a
				// short "no number" message.
				if (phones.size() > 1) {
					dlg.show();
				} else if (!tlfno.isEmpty()){
					addNumber(tlfno.replace("-", ""));
				} else {
					Toast.makeText(getActivity(), (getString(R.string.nonumber)), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public MenuItem getAddItem() {
		return addItem;
	}

	public MenuItem getDeleteItem() {
		return deleteItem;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// An entry at 6 becomes 5 (marked); any other value becomes 6. For example, tapping a
			// marked row twice unmarks then marks it again.
			if (calls.get(position).getAccion() == actionOff) {
				calls.get(position).setAccion(actionOn);
				adapter.notifyDataSetChanged();
			} else {
				calls.get(position).setAccion(actionOff);
				adapter.notifyDataSetChanged();
			}
			updateMenuItems();
		} catch (Exception e) {
		}
	}

	public MenuItem getSaveItem() {
		return saveItem;
	}

	public Drawable getSaveIcon() {
		return saveIcon;
	}

	public void setAddItem(MenuItem addItem) {
		this.addItem = addItem;
	}

	public void setDeleteItem(MenuItem deleteItem) {
		this.deleteItem = deleteItem;
	}

	public void setSaveItem(MenuItem saveItem) {
		this.saveItem = saveItem;
	}

	public void setSaveIcon(Drawable saveIcon) {
		this.saveIcon = saveIcon;
	}

	public void reloadListOnUiThread() {
		try {
			// Posts the reload to the main thread; if the fragment has no activity the call fails
			// and is silently skipped.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reloadList();
				}
			});
		} catch (Exception e) {
		}
	}

}
