/*
 * Builds and shows modal Android dialogs for adding entries to filter lists: a checklist of
 * categories, free text for four list types, and a yes/no confirmation. Each show method inflates
 * a layout and wires OK and Cancel listeners. On OK it hands the chosen entries, with a numeric
 * list type, to a FilterCallback, which does the saving, and then dismisses the dialog. The
 * FilterList arguments are read here only through contains and FilterSync.containsEntry, to skip
 * entries already present, and are passed on to the callback. The static helpers convert between
 * the newline-separated text a user types and the pipe-joined form used for multi-line entries.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;
import java.util.Iterator;

import app.sync.FilterSync;
import app.sync.LocalizedName;
import app.ui.ButtonLabels;
import app.common.SettingsStore;

/**
 * Stateless holder of static methods; each dialog keeps its state in final locals captured by its
 * listeners, so nothing is shared between two open dialogs.
 */
public class BlacklistDialogs {

    /**
     * Shows a multi-choice list of the SettingsStore categories that neither list holds yet, and
     * on OK sends the names of the checked ones to the callback with type 1. A row's Elementos
     * level serves as its check state: 6 unchecked, 5 checked.
     */
    public static void showCategoryDialog(final Activity _activity, final String _usuario, final FilterList _lista, final FilterList _lista2, final FilterCallback _callback) {
        // Any exception while building the dialog is caught and ignored, so on failure nothing is
        // shown and the caller is not told; every show method follows this pattern.
        try {
            final Dialog dialogo = new Dialog(_activity);
            dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // requestWindowFeature has to run before setContentView, because Android rejects
            // feature requests once content has been added.
            dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogo.setCancelable(true);
            dialogo.setContentView(R.layout.dialogo_nuevocategoria);

            TextView labelTitle = dialogo.findViewById(R.id.txtTitulo);
            labelTitle.setVisibility(View.GONE);

            ArrayList<LocalizedName> lstCategories = SettingsStore
                    .getInstance(_activity).getSettingsCategories();
            // matchedCategories and listaItems are appended in the same step, so index i of one
            // always refers to the same category as index i of the other; the OK handler relies on
            // this to map checked rows back to names.
            final ArrayList<LocalizedName> matchedCategories = new ArrayList<LocalizedName>();
            final ArrayList<Elementos> listaItems = new ArrayList<Elementos>();
            Iterator<LocalizedName> iterCategories = lstCategories.iterator();
            while (iterCategories.hasNext()) {
                LocalizedName category = iterCategories.next();
                String title = category.getDisplayTitle();

                //si la categoría no ha sido asignada...
                if (!FilterSync.containsEntry(category.name, _lista, _lista2)) {
                    // Every row starts at level 6, the unchecked state.
                    listaItems.add(new Elementos(title, 4, 6));
                    matchedCategories.add(category);
                }
            }
            // OK starts with the grey styling; setEnabled and the active look are first applied
            // inside the row click handler.
            final Button btnOk = (Button) dialogo.findViewById(R.id.btnOk);
            btnOk.setBackgroundResource(R.drawable.change_color_item_btn_cancel);
            btnOk.setTextColor(_activity.getResources().getColor(android.R.color.darker_gray));

            final FilterTypeAdapter mAdapterCategories =  new FilterTypeAdapter(
                    _activity,
                    listaItems);
            ListView listCategories = (ListView) dialogo.findViewById(R.id.listCategories);
            listCategories.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listCategories.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {
                    try {
                        // position indexes listaItems directly because the adapter is built on
                        // that same list; a tap flips the row between 6 and 5.
                        Elementos itemmark = listaItems.get(position);
                        if (itemmark.getLevel() == 6) {
                            itemmark.setLevel(5);
                        } else {
                            itemmark.setLevel(6);
                        }
                        // Rescans all rows after every tap, so OK is enabled and styled active
                        // exactly when at least one row is at level 5; checking and then
                        // unchecking the only checked row leaves no 5 and greys OK again.
                        boolean isEnabled = false;
                        Iterator<Elementos> it = listaItems.iterator();
                        while (it.hasNext()) {
                            Elementos e = it.next();
                            if (e.getLevel() == 5) {
                                isEnabled = true;
                                break;
                            }
                        }
                        btnOk.setEnabled(isEnabled);
                        if (isEnabled) {
                            btnOk.setBackgroundResource(R.drawable.change_color_item_btn);
                            btnOk.setTextColor(_activity.getResources().getColor(android.R.color.white));
                        } else {
                            btnOk.setBackgroundResource(R.drawable.change_color_item_btn_cancel);
                            btnOk.setTextColor(_activity.getResources().getColor(android.R.color.darker_gray));
                        }

                        // Invalidating the adapter redraws the rows so the new level is visible.
                        mAdapterCategories.notifyDataSetInvalidated();
                    } catch (Exception e) {
                    }
                }
            });
            listCategories.setAdapter(mAdapterCategories);

            TextView txtTemaBlackList = (TextView) dialogo.findViewById(R.id.txtMsg);
            txtTemaBlackList.setText(R.string.newBlackCategory);

            ButtonLabels.setOkButton(_activity, btnOk);
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final ArrayList<String> selectedCategories = new ArrayList<>();
                        // Collects category names, not display titles, of rows at level 5 through
                        // the shared index; if no row is at level 5 the list is empty and the
                        // callback still runs.
                        for (int i = 0; i< listaItems.size(); i++) {
                            Elementos item = listaItems.get(i);
                            if (item.getLevel() == 5) {
                                LocalizedName category = matchedCategories.get(i);
                                selectedCategories.add(category.name);
                            }
                        }
                        // The dialog itself is handed to the callback and is then dismissed here
                        // as well.
                        _callback.onFilterSavedInDialog(dialogo, _usuario, 1, _lista, _lista2,
                                selectedCategories);
                        dialogo.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            Button btnCancel = (Button) dialogo.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(_activity, btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                }
            });

            mAdapterCategories.notifyDataSetInvalidated();
            dialogo.show();
        } catch (Exception e) {
        }
    }

    // Agrega el tema en la lista negra
    public static void showBlacklistDialog(final Activity _activity, final String _usuario, final FilterList _lista, final FilterList _lista2, final FilterCallback _callback) {
        // Free-text entry for list type 1. The typed value is lowercased and trimmed before the
        // duplicate test and before sending, so "  Foo " becomes "foo".
        try {
            final Dialog dialogo = new Dialog(_activity);
            dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogo.setCancelable(true);
            dialogo.setContentView(R.layout.dialogo_nuevoregistro);

            TextView labelTitle = dialogo.findViewById(R.id.txtTitulo);
            labelTitle.setVisibility(View.GONE);

            TextView txtTemaBlackList = (TextView) dialogo.findViewById(R.id.txtMsg);
            txtTemaBlackList.setText(R.string.newBlacklist);

            final EditText newRegister = (EditText) dialogo.findViewById(R.id.nuevoRegistro);
            final Button btnOk = (Button) dialogo.findViewById(R.id.btnOk);
            ButtonLabels.setOkButton(_activity, btnOk);
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // An empty result, or one that _lista already contains, skips the
                        // callback, but the dialog is dismissed either way; only _lista is
                        // checked, not _lista2.
                        String blacklist = newRegister.getText().toString().toLowerCase().trim();
                        boolean bAddRegister = !blacklist.equals("");
                        if (bAddRegister) {
                            if (_lista.contains(blacklist)) {
                                bAddRegister = false;
                            }
                        }
                        if (bAddRegister) {
                            final ArrayList<String> insertedEntries = new ArrayList<>();
                            insertedEntries.add(blacklist.toLowerCase());
                            _callback.onFilterSavedInDialog(dialogo, _usuario, 1, _lista, _lista2,
                                    insertedEntries);
                        }
                        dialogo.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            // Enables OK while typing by comparing the raw text against _lista, without
            // lowercasing or trimming, so "Foo " keeps OK enabled even when "foo" is listed; the
            // click handler's own normalized check then decides.
            newRegister.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String text = s.toString();
                        boolean isEnabled = !text.equals("");
                        if (isEnabled) {
                            if (_lista.contains(text)) {
                                isEnabled = false;
                            }
                        }
                        btnOk.setEnabled(isEnabled);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });

            Button btnCancel = (Button) dialogo.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(_activity, btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                }
            });

            dialogo.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as the blacklist dialog but with one list: the entry goes to the callback with
     * type 0 and null in place of the second list.
     */
    public static void showWhitelistDialog(final Activity _activity, final String _usuario, final FilterList _lista, final FilterCallback _callback) {
        try {
            final Dialog dialogo = new Dialog(_activity);
            dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogo.setCancelable(true);
            dialogo.setContentView(R.layout.dialogo_nuevoregistro);

            TextView labelTitle = dialogo.findViewById(R.id.txtTitulo);
            labelTitle.setVisibility(View.GONE);

            TextView txtTemaBlackList = (TextView) dialogo.findViewById(R.id.txtMsg);
            txtTemaBlackList.setText(R.string.newWhitelist);

            final EditText newRegister = (EditText) dialogo.findViewById(R.id.nuevoRegistro);

            final Button btnOk = (Button) dialogo.findViewById(R.id.btnOk);
            ButtonLabels.setOkButton(_activity, btnOk);
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String blacklist = newRegister.getText().toString().toLowerCase().trim();
                        boolean bAddRegister = !blacklist.equals("");
                        if (bAddRegister) {
                            if (_lista.contains(blacklist)) {
                                bAddRegister = false;
                            }
                        }
                        if (bAddRegister) {
                            final ArrayList<String> insertedEntries = new ArrayList<>();
                            insertedEntries.add(blacklist.toLowerCase());
                            _callback.onFilterSavedInDialog(dialogo, _usuario, 0, _lista, null,
                                    insertedEntries);
                        }
                        dialogo.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            // Same live check as the blacklist dialog, against this single list.
            newRegister.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String text = s.toString();
                        boolean isEnabled = !text.equals("");
                        if (isEnabled) {
                            if (_lista.contains(text)) {
                                isEnabled = false;
                            }
                        }
                        btnOk.setEnabled(isEnabled);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });

            Button btnCancel = (Button) dialogo.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(_activity, btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                }
            });

            dialogo.show();
        } catch (Exception e) {
        }
    }

    /**
     * Multi-line variant for list type 3: each typed line becomes one pipe-separated segment of a
     * single entry.
     */
    public static void showUrlListDialog(final Activity _activity, final String _usuario, final FilterList _lista, final FilterCallback _callback) {
        try {
            final Dialog dialogo = new Dialog(_activity);
            dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogo.setCancelable(true);
            dialogo.setContentView(R.layout.dialogo_nuevoregistro);

            TextView labelTitle = dialogo.findViewById(R.id.txtTitulo);
            labelTitle.setVisibility(View.GONE);

            TextView txtTemaBlackList = (TextView) dialogo.findViewById(R.id.txtMsg);
            txtTemaBlackList.setText(R.string.newURLlist);

            final EditText newRegister = (EditText) dialogo.findViewById(R.id.nuevoRegistro);
            // With multi-line input and no enter action, Enter inserts a newline instead of firing
            // an IME action; toPipeSeparated later folds those lines into one entry.
            newRegister.setSingleLine(false);
            newRegister.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

            final Button btnOk = (Button) dialogo.findViewById(R.id.btnOk);
            ButtonLabels.setOkButton(_activity, btnOk);
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String blacklist = newRegister.getText().toString().toLowerCase().trim();
                        boolean bAddRegister = !blacklist.equals("");
                        if (bAddRegister) {
                            // The duplicate check compares the pipe-joined form, the same form
                            // passed to the callback.
                            blacklist = toPipeSeparated(blacklist);
                            if (_lista.contains(blacklist)) {
                                bAddRegister = false;
                            }
                        }
                        if (bAddRegister) {
                            final ArrayList<String> insertedEntries = new ArrayList<>();
                            insertedEntries.add(blacklist.toLowerCase());
                            _callback.onFilterSavedInDialog(dialogo, _usuario, 3, _lista, null,
                                    insertedEntries);
                        }
                        dialogo.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            // The live check compares the raw multi-line text, while entries are stored
            // pipe-joined, so typing an already listed entry across several lines leaves OK
            // enabled; the click handler's check on the joined form then skips the callback.
            newRegister.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String text = s.toString();
                        boolean isEnabled = !text.equals("");
                        if (isEnabled) {
                            if (_lista.contains(text)) {
                                isEnabled = false;
                            }
                        }
                        btnOk.setEnabled(isEnabled);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });

            Button btnCancel = (Button) dialogo.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(_activity, btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                }
            });

            dialogo.show();
        } catch (Exception e) {
        }
    }

    /**
     * Same as the URL dialog except that the entry is sent with list type 2.
     */
    public static void showWordlistDialog(final Activity _activity, final String _usuario, final FilterList _lista, final FilterCallback _callback) {
        try {
            final Dialog dialogo = new Dialog(_activity);
            dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogo.setCancelable(true);
            dialogo.setContentView(R.layout.dialogo_nuevoregistro);

            TextView labelTitle = dialogo.findViewById(R.id.txtTitulo);
            labelTitle.setVisibility(View.GONE);

            TextView txtTemaBlackList = (TextView) dialogo.findViewById(R.id.txtMsg);
            txtTemaBlackList.setText(R.string.newWordlist);

            final EditText newRegister = (EditText) dialogo.findViewById(R.id.nuevoRegistro);
            newRegister.setSingleLine(false);
            newRegister.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

            final Button btnOk = (Button) dialogo.findViewById(R.id.btnOk);
            ButtonLabels.setOkButton(_activity, btnOk);
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String blacklist = newRegister.getText().toString().toLowerCase().trim();
                        boolean bAddRegister = !blacklist.equals("");
                        if (bAddRegister) {
                            // For example, typing "Bad\nWord\n" becomes "bad\nword" after
                            // lowercasing and trimming, then "bad|word" here; that joined string
                            // is both checked and sent.
                            blacklist = toPipeSeparated(blacklist);
                            if (_lista.contains(blacklist)) {
                                bAddRegister = false;
                            }
                        }
                        if (bAddRegister) {
                            final ArrayList<String> insertedEntries = new ArrayList<>();
                            insertedEntries.add(blacklist.toLowerCase());
                            _callback.onFilterSavedInDialog(dialogo, _usuario, 2, _lista, null,
                                    insertedEntries);
                        }
                        dialogo.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            newRegister.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        String text = s.toString();
                        boolean isEnabled = !text.equals("");
                        if (isEnabled) {
                            if (_lista.contains(text)) {
                                isEnabled = false;
                            }
                        }
                        btnOk.setEnabled(isEnabled);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
            });

            Button btnCancel = (Button) dialogo.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(_activity, btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                }
            });

            dialogo.show();
        } catch (Exception e) {
        }
    }

    /**
     * Yes/no confirmation that reuses the text-entry layout with the field hidden. Yes forwards
     * the arguments to onFilterSaved, where the lists go in the order _lista, _lista3, _lista2,
     * unlike the parameter order.
     */
    public static void showConfirmDialog(final Activity _activity, final String _usuario, final int mBlacklistType, final FilterList _lista, final ArrayList<String> _lista2, final FilterList _lista3, final FilterCallback _callback) {
        try {
            final Dialog dialogo = new Dialog(_activity);
            dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogo.setCancelable(true);
            dialogo.setContentView(R.layout.dialogo_nuevoregistro);

            TextView labelTitle = dialogo.findViewById(R.id.txtTitulo);
            labelTitle.setText(R.string.confirm);

            TextView txtQuestion = (TextView) dialogo.findViewById(R.id.txtMsg);
            txtQuestion.setText(R.string.areyousurenorm);

            final EditText editText = (EditText) dialogo.findViewById(R.id.nuevoRegistro);
            // Hiding the input leaves only the title, the question and the two buttons.
            editText.setVisibility(View.GONE);

            final Button btnOk = (Button) dialogo.findViewById(R.id.btnOk);
            ButtonLabels.setYesButton(_activity, btnOk);
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This call has no try block of its own, so an exception thrown by the
                    // callback propagates out of onClick before dismiss runs.
                    _callback.onFilterSaved(_usuario, mBlacklistType, _lista, _lista3, _lista2);
                    dialogo.dismiss();
                }
            });

            Button btnCancel = (Button) dialogo.findViewById(R.id.btnCancel);
            ButtonLabels.setNoButton(_activity, btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogo.dismiss();
                }
            });

            dialogo.show();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the same unchecked rows as showCategoryDialog but returns no link back to the
     * categories. Row indexes match _lstCategories only while no category is skipped: if the
     * second of three is already listed, row 1 holds the third category.
     */
    public static ArrayList<Elementos> buildCategoryItems(final ArrayList<LocalizedName> _lstCategories, final FilterList _lista, final FilterList _lista2) {
        final ArrayList<Elementos> listaItems = new ArrayList<Elementos>();
        Iterator<LocalizedName> iterCategories = _lstCategories.iterator();
        while (iterCategories.hasNext()) {
            LocalizedName category = iterCategories.next();
            String title = category.getDisplayTitle();

            //si la categoría no ha sido asignada...
            if (!FilterSync.containsEntry(category.name, _lista, _lista2)) {
                listaItems.add(new Elementos(title, 4, 6));
            }
        }
        return listaItems;
    }


    /**
     * Joins the pipe-separated pieces with single spaces after trimming each, so "a | b" becomes
     * "a b". An empty middle piece leaves two spaces, as "a||b" gives "a  b". String.split drops
     * trailing empty pieces, so "a|" gives "a".
     */
    private static String normalizeSingleLine(String str) {
        str = str.trim();
        if (str.equals("")) return str;
        // Change "|" to " ".
        String[] lines = str.split("\\|");
        String str2 = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            str2 += " " + lines[i].trim();
        }
        return str2;
    }

    /**
     * Turns typed lines into one pipe-joined entry. Existing pipes are first turned into spaces,
     * so the only pipes in the result separate lines, and blank lines are dropped. For example, "
     * x|y \n\n z " becomes "x y|z".
     */
    public static String toPipeSeparated(String str) {
        str = normalizeSingleLine(str.trim());
        if (str.equals("")) return str;
        // Change "\n" to "|".
        String[] lines = str.split("\\r?\\n");
        String str2 = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].trim().equals("")) {
                str2 += "|" + lines[i].trim();
            }
        }
        return str2;
    }

    /**
     * Reverse of toPipeSeparated for display: "x y|z" gives "x y\nz". Unlike toPipeSeparated it
     * keeps empty segments, so "a||b" gives "a\n\nb".
     */
    public static String toNewlineSeparated(String str) {
        str = str.trim();
        if (str.equals("")) return str;
        // Change "|" to "\n".
        String[] lines = str.split("\\|");
        String str2 = lines[0].trim();
        for (int i = 1; i < lines.length; i++) {
            str2 += "\n" + lines[i].trim();
        }
        return str2;
    }

}
