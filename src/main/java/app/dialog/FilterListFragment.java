/*
 * Shows one filter list as a multi-choice ListView. dialogType picks both the layout and the
 * FilterList mode. On each resume the fragment registers itself as the host's active dialog and
 * loads the stored items as Elementos rows at level 6 (unchecked); tapping a row toggles it
 * between 6 and 5. The options menu is rebuilt from the checked rows. Its add, delete and mark
 * actions pass the checked rows to BlacklistDialogs or to the host, which is always cast to
 * ActivityInternetFilter.
 */
package app.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.navigator.ActivityInternetFilter;

import java.util.ArrayList;

import app.sync.LocalizedName;
import app.sync.PhoneList;
import app.common.SettingsStore;

public class FilterListFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Set only between onResume and onPause. reloadItems and the menu logic do nothing while it is
	 * false.
	 */
	protected boolean resumed = false;
	protected ArrayList<Elementos> lista = new ArrayList<>();
	private FilterTypeAdapter adapter;
	private ListView list;
	/**
	 * listaBlanca is loaded with this tab's own mode. listaNegra is the crossed list for modes 1
	 * and 4 and is null for other modes.
	 */
	protected FilterList listaNegra = null, listaBlanca = null;
	protected int dialogType;

	private Drawable saveIcon;


	public FilterListFragment(int dialogType) {
		this.dialogType = dialogType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Finishes the host activity once the parent back stack becomes empty.
		getParentFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					public void onBackStackChanged() {
						if (getParentFragmentManager().getBackStackEntryCount() == 0) {
							getActivity().finish();
						}
					}
				});

	}

	/**
	 * The categories tab allows adding only while buildCategoryItems still returns some entries;
	 * other tabs always allow it. An exception leaves the result false, which hides the add
	 * action.
	 */
	private boolean hasAddableItems() {
		boolean rc = false;

		try {
			switch (dialogType) {
				case 4: // categorias: solo si quedan categorias por agregar
					SettingsStore store = SettingsStore.getInstance(getContext());
					ArrayList<LocalizedName> allItems = store.getSettingsCategories();
					ArrayList missingItems = BlacklistDialogs.buildCategoryItems(allItems, listaBlanca, listaNegra);
					rc = missingItems.size() > 0;
					break;
				default:
					rc = true;
					break;
			}
		} catch(Exception ignored) {}

		return rc;
	}
	private boolean isWhitelistTab() {
		boolean rc = false;

		try {
			if (dialogType == 0)
				rc = true;
		}
		catch(Exception ignored) {}

		return rc;
	}

	private boolean hasCheckedItems() {
		boolean rc = false;

		for (Elementos elementos : lista)
			if (elementos.getLevel() == 5) {
				rc = true;
				break;
		}

		return rc;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_filtros, menu);

		try {

			// Delete is shown when any row is checked. Add is shown only when no row is checked
			// and items are addable. Mark is shown only on the whitelist tab with checked rows.
			// For example, the whitelist tab with two checked rows shows delete and mark but hides
			// add.
			if (resumed) {
				// Estado general
				menu.findItem(R.id.mnuState).setVisible(false);

				boolean hayMarcados = hasCheckedItems();

				// Borrar
				MenuItem mnu = menu.findItem(R.id.mnuDelete);
				mnu.setVisible(hayMarcados);

				// Agregar
				boolean hayDisponibles = hasAddableItems();
				MenuItem mnuAdd = menu.findItem(R.id.mnuAdd);
				mnuAdd.setVisible(!hayMarcados && hayDisponibles);

				// Marcar / desmarcar
		   		boolean esBlanca = isWhitelistTab();
				mnu = menu.findItem(R.id.mnuMarked);
				mnu.setVisible(hayMarcados && esBlanca);

				// Actualizar icono de agregar
				ActivityInternetFilter activity = (ActivityInternetFilter) this.getActivity();
				if (activity != null) {
					if (hayDisponibles)
						mnuAdd.setIcon(activity.getResources().getDrawable(R.drawable.ic_add_circle_black_24dp));
					else
						mnuAdd.setIcon(activity.getResources().getDrawable(R.drawable.ic_adddisabled_circle_black_24dp));

					// Called on the host every time the menu is built while the fragment is
					// resumed.
					activity.refreshDialogs();
				}
			}
		}
		catch(Exception ignored) { }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rc = null;

		switch(dialogType) {
			case 0:	rc = inflater.inflate(R.layout.whitelist_tab, container, false);
			    break;

			case 1:  	rc = inflater.inflate(R.layout.blacklist_tab, container, false);
			break;

			// Case 2 shares the default branch, so any unknown dialogType inflates the word list
			// layout.
			case 2:
			default: rc = inflater.inflate(R.layout.wordlist_tab, container, false);
			    break;

			case 3: rc = inflater.inflate(R.layout.urllist_tab, container, false);
			    break;

			case 4: rc = inflater.inflate(R.layout.categorieslist_tab, container, false);
			break;
		}

		list = (ListView) rc.findViewById(R.id.list);

		setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
		// Does nothing before onResume because resumed is still false; the first real load happens
		// in onResume.
		reloadItems();

		return rc;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.mnuAdd:
				addSelectedItems();
				return true;

			case R.id.mnuDelete:
				deleteSelectedItems();
				return true;

			// mnuMarked falls through to the default branch and then returns the superclass
			// result.
			case R.id.mnuMarked:
				markSelectedItems();
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;

		// Actualizar referencia al dialogo activo
		ActivityInternetFilter activity = (ActivityInternetFilter) this.getActivity();
		activity.setActiveDialog(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Actualizar referencia al dialogo activo
		ActivityInternetFilter activity = (ActivityInternetFilter) this.getActivity();
		activity.setActiveDialog(this);

		resumed = true;

		reloadItems();

	}

	public void setSaveIcon(Drawable drawable) {
		saveIcon = drawable;
	}

	/**
	 * Each reload replaces lista and the adapter, so every selection is lost and all rows start at
	 * level 6. Each row's code is dialogType, which FilterTypeAdapter uses as an index into its
	 * icon ids.
	 */
	public void reloadItems() {
		if (resumed) {
			lista = new ArrayList<>();

			adapter = new FilterTypeAdapter(getActivity(), lista);

			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			list.setOnItemClickListener(this);
			list.setAdapter(adapter);

			// The blacklist and categories tabs load each other's list as listaNegra: mode 1 loads
			// mode 4, and mode 4 loads mode 1.
			listaBlanca = new FilterList(getContext(), PhoneList.SELECTED, dialogType);
			// Lista negra y categorias se cruzan entre si
			switch(dialogType) {
				case 1:
					listaNegra = new FilterList(getContext(), PhoneList.SELECTED, 4);
					break;
				case 4:
					listaNegra = new FilterList(getContext(), PhoneList.SELECTED, 1);
					break;
				default:
					listaNegra = null;
					break;
			}

			ArrayList<String> contenido = listaBlanca.getItems();

			for (String s : contenido) {
				Elementos elemento = new Elementos(s, dialogType, 6);
				lista.add(elemento);
			}

			// Rebuilding the menu makes its actions match the freshly unchecked rows.
			getActivity().invalidateOptionsMenu();
			adapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
		try {
			// Level 6 becomes 5, and every other level becomes 6.
			int nuevoEstado = (lista.get(pos).getLevel() == 6) ? 5 : 6;
			lista.get(pos).setLevel(nuevoEstado);

			adapter.notifyDataSetInvalidated();
			getActivity().invalidateOptionsMenu();
		}
		catch(Exception ignored) {}
	}

	private void addSelectedItems() {
		try {
			ActivityInternetFilter parent = (ActivityInternetFilter) getActivity();

			switch (dialogType) {
				case 0: // lista blanca
					BlacklistDialogs.showWhitelistDialog(getActivity(), PhoneList.SELECTED, listaBlanca, parent);
					break;
				case 1: // lista negra
					BlacklistDialogs.showBlacklistDialog(getActivity(), PhoneList.SELECTED, listaBlanca, listaNegra, parent);
					break;
				case 3: // urls
					BlacklistDialogs.showUrlListDialog(getActivity(), PhoneList.SELECTED, listaBlanca, parent);
					break;
				case 2: // palabras
					BlacklistDialogs.showWordlistDialog(getActivity(), PhoneList.SELECTED, listaBlanca, parent);
					break;
				case 4: // categorias
					BlacklistDialogs.showCategoryDialog(getActivity(), PhoneList.SELECTED, listaBlanca, listaNegra, parent);
					break;
			}
		}
		catch(Exception ignored) {}
	}

	/**
	 * Only collects the names of checked rows. The actual removal is left to the confirm dialog.
	 */
	private void deleteSelectedItems() {
		try {
			ActivityInternetFilter parent = (ActivityInternetFilter) getActivity();

			ArrayList<String> borrados = new ArrayList();

			for (Elementos elemento: lista) {
				if (elemento.getLevel() == 5)
					borrados.add(elemento.getName());
			}

			BlacklistDialogs.showConfirmDialog(getActivity(), PhoneList.SELECTED, dialogType,
					listaBlanca, borrados, listaNegra, parent);

		}
		catch(Exception ignored) {}
	}

	private void markSelectedItems() {
		try {
			ActivityInternetFilter parent = (ActivityInternetFilter) getActivity();

			ArrayList<String> marcados = new ArrayList();
			boolean accion = false;
			boolean detectado = false;

			// La accion la decide el primer elemento seleccionado
			for (Elementos elemento: lista) {
				if (elemento.getLevel() == 5) {
					String item = elemento.getName();
					if (!detectado) {
						// accion is true (mark) when the first checked name has no leading "|".
						// For example, with "|a" checked before "b", both items are sent with
						// accion false.
						accion = !item.startsWith("|");
						detectado = true;
					}
					marcados.add(item);
				}
			}

			parent.onFilterSelected(PhoneList.SELECTED, dialogType,
					listaBlanca, listaNegra,
					marcados, accion);

		}
		catch(Exception ignored) {}
	}

}
