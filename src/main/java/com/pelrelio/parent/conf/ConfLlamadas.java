/*
 * Shows and edits the incoming and outgoing call rules for the phone in PhoneList.SELECTED, and
 * syncs them with a server over Volley. Each direction has a one-row switch list and a three-row
 * rule list (allow all, whitelist, blacklist). onItemClick changes item levels and writes each
 * change at once to SettingsStore, so the store also holds edits not yet sent. saveConfig reads
 * those stored flags, reduces each direction to one code and posts both codes; loadConfig fetches
 * two codes and rewrites the items and the store from them. The save menu item being enabled,
 * mirrored in the persisted Disquete flag, marks edits not yet sent to the server.
 */
package com.pelrelio.parent.conf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import app.sync.PhoneList;
import menu.MenuAdapter;
import app.ui.ButtonLabels;
import app.common.SettingsStore;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Listens to item clicks on all four lists itself; onItemClick tells the lists apart by comparing
 * the clicked parent view with these fields.
 */
public class ConfLlamadas extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The ...AllowList views each hold one switch row; the ...RulesList views hold three rows in
     * the fixed order allow all, whitelist, blacklist, and onItemClick reaches neighbouring rows
     * by position offsets that depend on that order.
     */
    private ListView incomingRulesList, outgoingRulesList, incomingAllowList, outgoingAllowList;
    /**
     * Backing items for the four lists. A level is 1 when the row is on and 0 when off; for the
     * switch rows the stored setting is the inverse, 1 - level.
     */
    private ArrayList<Elementos> incomingRuleItems, outgoingRuleItems, incomingAllowItems, outgoingAllowItems;
    private MenuAdapter incomingRulesAdapter, outgoingRulesAdapter, incomingAllowAdapter, outgoingAllowAdapter;
    private Drawable saveIcon;
    private MenuItem saveMenuItem;
    /**
     * Named small numbers used in comparisons and calls; the blacklist code 3 is written as a
     * literal in saveConfig and loadConfig.
     */
    private final int valueSeven = 7, valueEight = 8, valueZero = 0, valueOne = 1, valueTwo = 2;

    /**
     * Shared by saveConfig and loadConfig; each call creates a new dialog here, and the callbacks
     * dismiss whichever dialog the field holds when they run.
     */
    private ProgressDialog progressDialog;

    /**
     * Built lazily by getRequestQueue and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Persists whether edits are still unsent, taken from the save item's enabled state, so
        // onCreateOptionsMenu can show the active save icon when the screen is opened again.
        if (getSaveMenuItem().isEnabled()) {
            SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
        } else {
            SettingsStore.getInstance(this).setDisqueteConfLlamadas(false);
        }
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up arrow leaves the screen as the back key does.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.llamadas_config);

        try {
            // Dark status bar icons. The whole title setup sits in a try, so a missing action bar
            // or resource is only logged and the lists below are still built.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            ActionBar actionBar = getSupportActionBar();
            TextView textView = new TextView(ConfLlamadas.this);
            ViewGroup.MarginLayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(layoutParams);
            textView.setText(getString(R.string.confllamadas));
            textView.setTextColor(getResources().getColor(R.color.colorAccent));
            textView.setGravity(Gravity.LEFT);
            // 30 dp converted to pixels with the system density; at density 2.0 this gives a 60 px
            // right margin for the ellipsized title.
            layoutParams.rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
            textView.setLayoutParams(layoutParams);
            textView.setTextSize(24);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTypeface(ResourcesCompat.getFont(this, R.font.barlow_bold));
            // Showing only the custom view replaces the default title with the styled TextView
            // built above.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(textView);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Up arrow tinted with the accent colour; onSupportNavigateUp sends a tap on it
            // through onBackPressed.
            Drawable arrow = getResources().getDrawable(R.drawable.ic_back2);
            arrow.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(arrow);
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }

        outgoingRulesList = (ListView) findViewById(R.id.listaSal);
        incomingRulesList = (ListView) findViewById(R.id.listaEnt);
        outgoingAllowList = (ListView) findViewById(R.id.listaSalientes);
        incomingAllowList = (ListView) findViewById(R.id.listaEntrantes);

        // Icon reused whenever an edit enables the save item; the disabled look uses a separate
        // drawable set in the load and save response handlers.
        setSaveIcon(getResources().getDrawable(R.drawable.ic_save_black_24dp));
        // The lists must exist before populateLists, which only appends rows to them.
        outgoingAllowItems = new ArrayList<>();
        incomingAllowItems = new ArrayList<>();
        outgoingRuleItems = new ArrayList<>();
        incomingRuleItems = new ArrayList<>();

        populateLists();
    }

    /**
     * Builds the four lists from the stored settings of the selected phone: one switch row per
     * direction and three rule rows per direction in the order allow all, whitelist, blacklist.
     * Each list gets this activity as its click listener.
     */
    public void populateLists() {
        // permitirllamadasent/sal = 1 is rule code 0 (as in ConfLlamadasEnt/Sal), i.e. this screen's switch off.
        incomingAllowItems.add(new Elementos(getString(R.string.permitirentrantes), R.drawable.received_call, 1 - SettingsStore.getInstance(this).getPermitirLlamadasEnt(PhoneList.SELECTED)));
        incomingAllowAdapter = new MenuAdapter(this, incomingAllowItems, valueTwo);
        incomingAllowList.setOnItemClickListener(this);
        incomingAllowList.setAdapter(incomingAllowAdapter);

        outgoingAllowItems.add(new Elementos(getString(R.string.permitirsalientes), R.drawable.dialed_call, 1 - SettingsStore.getInstance(this).getPermitirLlamadasSal(PhoneList.SELECTED)));
        outgoingAllowAdapter = new MenuAdapter(this, outgoingAllowItems, valueTwo);
        outgoingAllowList.setOnItemClickListener(this);
        outgoingAllowList.setAdapter(outgoingAllowAdapter);

        // Rule flags are used as stored, 1 meaning that rule is chosen, unlike the inverted switch
        // value.
        incomingRuleItems.add(new Elementos(getString(R.string.permitirtodoent), R.drawable.ic_check_circle_black_24dp, SettingsStore.getInstance(this).getPermitirTodoEnt(PhoneList.SELECTED)));
        incomingRuleItems.add(new Elementos(getString(R.string.bloquewhitelistent), R.drawable.white_list, SettingsStore.getInstance(this).getBloqueWhitelistEnt(PhoneList.SELECTED)));
        incomingRuleItems.add(new Elementos(getString(R.string.bloqueoblacklistent), R.drawable.black_list, SettingsStore.getInstance(this).getBloqueoBlacklistEnt(PhoneList.SELECTED)));
        incomingRulesAdapter = new MenuAdapter(this, incomingRuleItems, valueTwo);
        incomingRulesList.setOnItemClickListener(this);
        // The rule list is made visible only when the switch level is 1, that is when the stored
        // allow value is 0; otherwise its visibility stays as the layout defines it.
        if (1 - SettingsStore.getInstance(this).getPermitirLlamadasEnt(PhoneList.SELECTED) == valueOne) {
            incomingRulesList.setVisibility(View.VISIBLE);
        }
        incomingRulesList.setAdapter(incomingRulesAdapter);

        outgoingRuleItems.add(new Elementos(getString(R.string.permitirtodosal), R.drawable.ic_check_circle_black_24dp, SettingsStore.getInstance(this).getPermitirTodoSal(PhoneList.SELECTED)));
        outgoingRuleItems.add(new Elementos(getString(R.string.bloquewhitelistsal), R.drawable.white_list, SettingsStore.getInstance(this).getBloqueWhitelistSal(PhoneList.SELECTED)));
        outgoingRuleItems.add(new Elementos(getString(R.string.bloqueoblacklistsal), R.drawable.black_list, SettingsStore.getInstance(this).getBloqueoBlacklistSal(PhoneList.SELECTED)));
        outgoingRulesAdapter = new MenuAdapter(this, outgoingRuleItems, valueTwo);
        outgoingRulesList.setOnItemClickListener(this);
        // Same visibility rule for the outgoing rule list.
        if (1 - SettingsStore.getInstance(this).getPermitirLlamadasSal(PhoneList.SELECTED) == valueOne) {
            outgoingRulesList.setVisibility(View.VISIBLE);
        }
        outgoingRulesList.setAdapter(outgoingRulesAdapter);

    }

    /**
     * Null until onCreateOptionsMenu has run, since that is the only caller of setSaveMenuItem.
     */
    public MenuItem getSaveMenuItem() {
        return saveMenuItem;
    }

    public void setSaveMenuItem(MenuItem menuItem) {
        saveMenuItem = menuItem;
    }

    public Drawable getSaveIcon() {
        return saveIcon;
    }

    public void setSaveIcon(Drawable icon) {
        saveIcon = icon;
    }

    /**
     * Sends the rules to the server. It reads SettingsStore rather than the list items, which
     * works because onItemClick writes each change there immediately. A spinner that a touch
     * outside cannot dismiss stays up until the response or error callback closes it.
     */
    public void saveConfig() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.mensDialogProgressSave));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();

        int outgoingAllowResponse;
        int incomingAllowResponse;
        // Switch level per direction: the stored allow value inverted, so 1 means the rule list is
        // active.
        int inAllowedPerm = 1 - SettingsStore.getInstance(this).getPermitirLlamadasEnt(PhoneList.SELECTED);
        final int inBlackListPerm = SettingsStore.getInstance(this).getBloqueoBlacklistEnt(PhoneList.SELECTED);
        final int inWhitelistPerm = SettingsStore.getInstance(this).getBloqueWhitelistEnt(PhoneList.SELECTED);
        // Rule flags per direction, each 1 when that rule is the chosen one.
        int inAllowPerm = SettingsStore.getInstance(this).getPermitirTodoEnt(PhoneList.SELECTED);

        int outAllowedPerm = 1 - SettingsStore.getInstance(this).getPermitirLlamadasSal(PhoneList.SELECTED);
        final int outBlackListPerm = SettingsStore.getInstance(this).getBloqueoBlacklistSal(PhoneList.SELECTED);
        final int outWhitelistPerm = SettingsStore.getInstance(this).getBloqueWhitelistSal(PhoneList.SELECTED);
        int outAllowPerm = SettingsStore.getInstance(this).getPermitirTodoSal(PhoneList.SELECTED);

        // 0 = desactivado, 1 = permitir todo, 2 = lista blanca, 3 = lista negra
        if (inAllowedPerm == valueZero && outAllowedPerm == valueZero) {
            incomingAllowResponse = valueZero;
            outgoingAllowResponse = valueZero;
        } else if (inAllowedPerm == valueOne && inAllowPerm == valueOne && outAllowedPerm == valueZero) {
            incomingAllowResponse = valueOne;
            outgoingAllowResponse = valueZero;
        } else if (inAllowedPerm == valueOne && inWhitelistPerm == valueOne && outAllowedPerm == valueZero) {
            incomingAllowResponse = valueTwo;
            outgoingAllowResponse = valueZero;
        } else if (inAllowedPerm == valueOne && inBlackListPerm == valueOne && outAllowedPerm == valueZero) {
            incomingAllowResponse = 3;
            outgoingAllowResponse = valueZero;
        } else if (inAllowedPerm == valueOne && inAllowPerm == valueOne && outAllowedPerm == valueOne && outAllowPerm == valueOne) {
            incomingAllowResponse = valueOne;
            outgoingAllowResponse = valueOne;
        } else if (inAllowedPerm == valueOne && inWhitelistPerm == valueOne && outAllowedPerm == valueOne && outWhitelistPerm == valueOne) {
            incomingAllowResponse = valueTwo;
            outgoingAllowResponse = valueTwo;
        } else if (inAllowedPerm == valueOne && inBlackListPerm == valueOne && outAllowedPerm == valueOne && outBlackListPerm == valueOne) {
            incomingAllowResponse = 3;
            outgoingAllowResponse = 3;
        } else if (inAllowedPerm == valueZero && outAllowedPerm == valueOne && outAllowPerm == valueOne) {
            incomingAllowResponse = valueZero;
            outgoingAllowResponse = valueOne;
        } else if (inAllowedPerm == valueZero && outAllowedPerm == valueOne && outWhitelistPerm == valueOne) {
            incomingAllowResponse = valueZero;
            outgoingAllowResponse = valueTwo;
        } else if (inAllowedPerm == valueZero && outAllowedPerm == valueOne && outBlackListPerm == valueOne) {
            incomingAllowResponse = valueZero;
            outgoingAllowResponse = 3;
        } else if (inAllowedPerm == valueOne && inAllowPerm == valueOne && outAllowedPerm == valueOne && outWhitelistPerm == valueOne) {
            incomingAllowResponse = valueOne;
            outgoingAllowResponse = valueTwo;
        } else if (inAllowedPerm == valueOne && inWhitelistPerm == valueOne && outAllowedPerm == valueOne && outAllowPerm == valueOne) {
            incomingAllowResponse = valueTwo;
            outgoingAllowResponse = valueOne;
        } else if (inAllowedPerm == valueOne && inAllowPerm == valueOne && outAllowedPerm == valueOne && outBlackListPerm == valueOne) {
            incomingAllowResponse = valueOne;
            outgoingAllowResponse = 3;
        } else if (inAllowedPerm == valueOne && inBlackListPerm == valueOne && outAllowedPerm == valueOne && outAllowPerm == valueOne) {
            incomingAllowResponse = 3;
            outgoingAllowResponse = valueOne;
        } else if (inAllowedPerm == valueOne && inWhitelistPerm == valueOne && outAllowedPerm == valueOne && outBlackListPerm == valueOne) {
            incomingAllowResponse = valueTwo;
            outgoingAllowResponse = 3;
        } else if (inAllowedPerm == valueOne && inBlackListPerm == valueOne && outAllowedPerm == valueOne && outWhitelistPerm == valueOne) {
            incomingAllowResponse = 3;
            outgoingAllowResponse = valueTwo;
        } else {
            incomingAllowResponse = valueZero;
            outgoingAllowResponse = valueZero;
        }

        RequestQueue queue = getRequestQueue();

        // Copies handed to String.format below.
        int value1 = incomingAllowResponse;
        int value2 = outgoingAllowResponse;

        // Both codes go into the query string through the two %d slots filled by String.format; no
        // getParams override is given, so the POST has no form body.
        String url = SettingsStore.getInstance(this).getCallsServerUrl() + "set_calls_config.php?sec=SEC_KEY_PLACEHOLDER&snumber=" + PhoneList.SELECTED + "&in=%d&ou=%d";

        // Example: incoming whitelist and outgoing blacklist fill the slots as in=2 and ou=3.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, String.format(url, value1, value2), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any reply counts as success and the body is not read. Local and server rules now
                // agree, so the save item is greyed out and the Disquete flag cleared.
                incomingAllowAdapter.notifyDataSetChanged();
                outgoingAllowAdapter.notifyDataSetChanged();
                incomingRulesAdapter.notifyDataSetChanged();
                outgoingRulesAdapter.notifyDataSetChanged();
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.mensajeguardar), Toast.LENGTH_SHORT).show();

                Drawable icon = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                getSaveMenuItem().setIcon(icon);
                getSaveMenuItem().setEnabled(false);
                SettingsStore.getInstance(ConfLlamadas.this).setDisqueteConfLlamadas(false);
                // Stores 7 through setLlamadasCheckServer after each successful save.
                SettingsStore.getInstance(ConfLlamadas.this).setLlamadasCheckServer(valueSeven);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the save item stays enabled and the flag stays set, so the same edits
                // can be sent again.
                Toast.makeText(ConfLlamadas.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }) {
            // Volley serves higher-priority requests first. The screen's queue is shared by save
            // and load requests.
            @Override
            public com.android.volley.Request.Priority getPriority() {
                return com.android.volley.Request.Priority.IMMEDIATE;
            }
        };

        // Runs asynchronously; saveConfig returns right after queueing, with the spinner still
        // shown.
        queue.add(stringRequest);
    }

    /**
     * Replaces the local rules with the server's for the selected phone. The plain text reply must
     * hold at least two lines, the incoming code and then the outgoing code, in the codes used by
     * saveConfig.
     */
    public void loadConfig() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.mensDialogProgressLoad));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();

        RequestQueue queue = getRequestQueue();

        // The load request carries only the phone number, with no rule codes.
        String url = SettingsStore.getInstance(this).getCallsServerUrl() + "get_calls_config.php?sec=SEC_KEY_PLACEHOLDER&snumber=" + PhoneList.SELECTED;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                ArrayList<String> configData = new ArrayList<>();
                // StringTokenizer treats the separator as a set of delimiter characters and skips
                // runs of them, so a reply of 2, an empty line and 3 still yields the two tokens 2
                // and 3.
                StringTokenizer st = new StringTokenizer(response, System.getProperty("line.separator"));
                while (st.hasMoreTokens()) {
                    configData.add(st.nextToken());
                }

                int response1;
                int response2;
                try {
                    // Fewer than two lines throws IndexOutOfBoundsException and non-numeric text
                    // throws NumberFormatException; both are RuntimeExceptions, so either aborts
                    // the load with an error toast and leaves items and store as they were.
                    response1 = Integer.parseInt(configData.get(0).trim());
                    response2 = Integer.parseInt(configData.get(valueOne).trim());
                } catch (RuntimeException e) {
                    Log.d("Genio", Log.getStackTraceString(e));
                    Toast.makeText(ConfLlamadas.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    return;
                }
                // Each nonzero case turns the switch on, sets exactly one rule row to 1 and shows
                // the list; case 0 clears all four rows and hides the list. Example: code 3 gives
                // switch 1, blacklist 1, allow all and whitelist 0. A code outside 0 to 3 matches
                // no case and leaves the incoming rows unchanged.
                switch (response1) {
                    case valueZero:
                        incomingAllowItems.get(0).setLevel(valueZero);
                        incomingRuleItems.get(0).setLevel(valueZero);
                        incomingRuleItems.get(1).setLevel(valueZero);
                        incomingRuleItems.get(2).setLevel(valueZero);
                        incomingRulesList.setVisibility(View.GONE);
                        break;

                    case valueOne:
                        incomingAllowItems.get(0).setLevel(valueOne);
                        incomingRuleItems.get(0).setLevel(valueOne);
                        incomingRuleItems.get(1).setLevel(valueZero);
                        incomingRuleItems.get(2).setLevel(valueZero);
                        incomingRulesList.setVisibility(View.VISIBLE);
                        break;

                    case valueTwo:
                        incomingAllowItems.get(0).setLevel(valueOne);
                        incomingRuleItems.get(1).setLevel(valueOne);
                        incomingRuleItems.get(0).setLevel(valueZero);
                        incomingRuleItems.get(2).setLevel(valueZero);
                        incomingRulesList.setVisibility(View.VISIBLE);
                        break;

                    case 3:
                        incomingAllowItems.get(0).setLevel(valueOne);
                        incomingRuleItems.get(2).setLevel(valueOne);
                        incomingRuleItems.get(0).setLevel(valueZero);
                        incomingRuleItems.get(1).setLevel(valueZero);
                        incomingRulesList.setVisibility(View.VISIBLE);
                        break;
                }

                // Same mapping for the outgoing side, read from the second line.
                switch (response2) {
                    case valueZero:
                        outgoingAllowItems.get(0).setLevel(valueZero);
                        outgoingRuleItems.get(0).setLevel(valueZero);
                        outgoingRuleItems.get(1).setLevel(valueZero);
                        outgoingRuleItems.get(2).setLevel(valueZero);
                        outgoingRulesList.setVisibility(View.GONE);
                        break;

                    case valueOne:
                        outgoingAllowItems.get(0).setLevel(valueOne);
                        outgoingRuleItems.get(0).setLevel(valueOne);
                        outgoingRuleItems.get(1).setLevel(valueZero);
                        outgoingRuleItems.get(2).setLevel(valueZero);
                        outgoingRulesList.setVisibility(View.VISIBLE);
                        break;

                    case valueTwo:
                        outgoingAllowItems.get(0).setLevel(valueOne);
                        outgoingRuleItems.get(1).setLevel(valueOne);
                        outgoingRuleItems.get(0).setLevel(valueZero);
                        outgoingRuleItems.get(2).setLevel(valueZero);
                        outgoingRulesList.setVisibility(View.VISIBLE);
                        break;

                    case 3:
                        outgoingAllowItems.get(0).setLevel(valueOne);
                        outgoingRuleItems.get(2).setLevel(valueOne);
                        outgoingRuleItems.get(0).setLevel(valueZero);
                        outgoingRuleItems.get(1).setLevel(valueZero);
                        outgoingRulesList.setVisibility(View.VISIBLE);
                        break;
                }

                // The store is rewritten from the item levels, not from the codes, so it matches
                // what the lists show; the switch is stored inverted, so level 1 is written as 0.
                SettingsStore.getInstance(getApplicationContext()).setPermitirLlamadasEnt(PhoneList.SELECTED, 1 - incomingAllowItems.get(0).getLevel());
                SettingsStore.getInstance(getApplicationContext()).setPermitirTodoEnt(PhoneList.SELECTED, incomingRuleItems.get(0).getLevel());
                SettingsStore.getInstance(getApplicationContext()).setBloqueWhitelistEnt(PhoneList.SELECTED, incomingRuleItems.get(1).getLevel());
                SettingsStore.getInstance(getApplicationContext()).setBloqueoBlacklistEnt(PhoneList.SELECTED, incomingRuleItems.get(2).getLevel());

                SettingsStore.getInstance(getApplicationContext()).setPermitirLlamadasSal(PhoneList.SELECTED, 1 - outgoingAllowItems.get(0).getLevel());
                SettingsStore.getInstance(getApplicationContext()).setPermitirTodoSal(PhoneList.SELECTED, outgoingRuleItems.get(0).getLevel());
                SettingsStore.getInstance(getApplicationContext()).setBloqueWhitelistSal(PhoneList.SELECTED, outgoingRuleItems.get(1).getLevel());
                SettingsStore.getInstance(getApplicationContext()).setBloqueoBlacklistSal(PhoneList.SELECTED, outgoingRuleItems.get(2).getLevel());

                incomingAllowAdapter.notifyDataSetChanged();
                outgoingAllowAdapter.notifyDataSetChanged();
                incomingRulesAdapter.notifyDataSetChanged();
                outgoingRulesAdapter.notifyDataSetChanged();

                // Local rules now equal the server's, so nothing is pending: the save item is
                // disabled and the flag cleared before the spinner closes.
                Drawable icon = getResources().getDrawable(R.drawable.ic_dontsave_black_24dp);
                getSaveMenuItem().setIcon(icon);
                getSaveMenuItem().setEnabled(false);
                SettingsStore.getInstance(getApplicationContext()).setDisqueteConfLlamadas(false);
                progressDialog.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the lists and the store are not touched.
                Toast.makeText(ConfLlamadas.this, getString(R.string.errorconexion), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }) {
            // Same priority as in saveConfig, on the screen's shared queue.
            @Override
            public com.android.volley.Request.Priority getPriority() {
                return com.android.volley.Request.Priority.IMMEDIATE;
            }
        };

        queue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the save item for later enabling and disabling. It starts in its menu-defined
        // state and is switched to the active icon and enabled only when the persisted flag says
        // edits were left unsent; returning true shows the menu.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        setSaveMenuItem(menu.findItem(R.id.mnuGuardar));
        boolean status = SettingsStore.getInstance(this).isDisqueteConfLlamadas();
        if (status) {
            getSaveMenuItem().setIcon(getSaveIcon());
            getSaveMenuItem().setEnabled(true);
        }
        return true;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        try {
            if (parent == incomingAllowList) {
                if (incomingAllowItems.get(position).getName().equals(getString(R.string.permitirentrantes))) {
                    // Switch going from off to on: the stored allow value becomes 0, the inverse
                    // of the new level 1.
                    if (incomingAllowItems.get(position).getLevel() == valueZero) { //allow all entrants calls
                        incomingAllowItems.get(position).setLevel(valueOne);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setPermitirLlamadasEnt(PhoneList.SELECTED, valueZero);

                        // A whitelist or blacklist flag kept from before the switch was turned off
                        // is restored as it was; with neither set, allow all is turned on, so the
                        // active side has a rule for saveConfig to encode.
                        if (incomingRuleItems.get(valueOne).getLevel() != valueOne && incomingRuleItems.get(valueTwo).getLevel() != valueOne) {
                            incomingRuleItems.get(valueZero).setLevel(valueOne);
                            SettingsStore.getInstance(this).setPermitirTodoEnt(PhoneList.SELECTED, valueOne);
                        }

                        incomingRulesList.setVisibility(View.VISIBLE);

                        incomingAllowAdapter.notifyDataSetChanged();
                        incomingRulesAdapter.notifyDataSetChanged();
                    } else {
                        incomingAllowItems.get(position).setLevel(valueZero);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setPermitirLlamadasEnt(PhoneList.SELECTED, valueOne);
                        incomingRuleItems.get(valueZero).setLevel(valueZero);
                        SettingsStore.getInstance(this).setPermitirTodoEnt(PhoneList.SELECTED, valueZero);

                        incomingRulesList.setVisibility(View.GONE);

                        incomingAllowAdapter.notifyDataSetChanged();
                        incomingRulesAdapter.notifyDataSetChanged();

                    }
                }

            } else if (parent == outgoingAllowList) {
                // Outgoing switch, handled with the same steps as the incoming one.
                if (outgoingAllowItems.get(position).getName().equals(getString(R.string.permitirsalientes))) {
                    if (outgoingAllowItems.get(position).getLevel() == valueZero) {
                        outgoingAllowItems.get(position).setLevel(valueOne);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setPermitirLlamadasSal(PhoneList.SELECTED, valueZero);

                        if (outgoingRuleItems.get(valueOne).getLevel() != valueOne && outgoingRuleItems.get(valueTwo).getLevel() != valueOne) {
                            outgoingRuleItems.get(valueZero).setLevel(valueOne);
                            SettingsStore.getInstance(this).setPermitirTodoSal(PhoneList.SELECTED, valueOne);
                        }

                        outgoingRulesList.setVisibility(View.VISIBLE);

                        outgoingAllowAdapter.notifyDataSetChanged();
                        outgoingRulesAdapter.notifyDataSetChanged();
                    } else {
                        outgoingAllowItems.get(position).setLevel(valueZero);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setPermitirLlamadasSal(PhoneList.SELECTED, valueOne);

                        outgoingRuleItems.get(valueZero).setLevel(valueZero);
                        SettingsStore.getInstance(this).setPermitirTodoSal(PhoneList.SELECTED, valueZero);

                        outgoingRulesList.setVisibility(View.GONE);

                        outgoingAllowAdapter.notifyDataSetChanged();
                        outgoingRulesAdapter.notifyDataSetChanged();
                    }
                }

            } else if (parent == incomingRulesList) {
                // Rule rows act as radio buttons: tapping a row that is off turns it on and clears
                // the other two, while tapping a row already on changes nothing, so a rule is
                // dropped only by choosing another or by the switch.
                if (incomingRuleItems.get(position).getName().equals(getString(R.string.bloqueoblacklistent))) { //position 2
                    if (incomingRuleItems.get(position).getLevel() == valueZero) {
                        incomingRuleItems.get(position).setLevel(valueOne);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setBloqueoBlacklistEnt(PhoneList.SELECTED, valueOne);
                        // From position 2, minus 1 is the whitelist row and minus 2 the allow all
                        // row; each name check confirms the row before it is cleared.
                        if (incomingRuleItems.get(position - valueOne).getName().equals(getString(R.string.bloquewhitelistent))) {
                            if (incomingRuleItems.get(position - valueOne).getLevel() == valueOne) {
                                incomingRuleItems.get(position - valueOne).setLevel(valueZero);
                                SettingsStore.getInstance(this).setBloqueWhitelistEnt(PhoneList.SELECTED, valueZero);
                            }
                        }
                        if (incomingRuleItems.get(position - valueTwo).getName().equals(getString(R.string.permitirtodoent))) {
                            if (incomingRuleItems.get(position - valueTwo).getLevel() == valueOne) {
                                incomingRuleItems.get(position - valueTwo).setLevel(valueZero);
                                SettingsStore.getInstance(this).setPermitirTodoEnt(PhoneList.SELECTED, valueZero);
                            }

                        }
                        incomingRulesAdapter.notifyDataSetChanged();
                    }
                }

                // The three blocks are separate ifs, but each tests the tapped row's own name, and
                // the names differ, so only the block for that row acts.
                if (incomingRuleItems.get(position).getName().equals(getString(R.string.bloquewhitelistent))) { //position 1
                    if (incomingRuleItems.get(position).getLevel() == valueZero) {
                        incomingRuleItems.get(position).setLevel(valueOne);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setBloqueWhitelistEnt(PhoneList.SELECTED, valueOne);
                        // From position 1, plus 1 is the blacklist row and minus 1 the allow all
                        // row.
                        if (incomingRuleItems.get(position + valueOne).getName().equals(getString(R.string.bloqueoblacklistent))) {
                            if (incomingRuleItems.get(position + valueOne).getLevel() == valueOne) {
                                incomingRuleItems.get(position + valueOne).setLevel(valueZero);
                                SettingsStore.getInstance(this).setBloqueoBlacklistEnt(PhoneList.SELECTED, valueZero);
                            }
                        }
                        if (incomingRuleItems.get(position - valueOne).getName().equals(getString(R.string.permitirtodoent))) {
                            if (incomingRuleItems.get(position - valueOne).getLevel() == valueOne) {
                                incomingRuleItems.get(position - valueOne).setLevel(valueZero);
                                SettingsStore.getInstance(this).setPermitirTodoEnt(PhoneList.SELECTED, valueZero);
                            }
                        }
                        incomingRulesAdapter.notifyDataSetChanged();
                    }
                }

                if (incomingRuleItems.get(position).getName().equals(getString(R.string.permitirtodoent))) { //position 0
                    if (incomingRuleItems.get(position).getLevel() == valueZero) {
                        incomingRuleItems.get(position).setLevel(valueOne);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setPermitirTodoEnt(PhoneList.SELECTED, valueOne);
                        // From position 0, plus 2 is the blacklist row and plus 1 the whitelist
                        // row.
                        if (incomingRuleItems.get(position + valueTwo).getName().equals(getString(R.string.bloqueoblacklistent))) {
                            if (incomingRuleItems.get(position + valueTwo).getLevel() == valueOne) {
                                incomingRuleItems.get(position + valueTwo).setLevel(valueZero);
                                SettingsStore.getInstance(this).setBloqueoBlacklistEnt(PhoneList.SELECTED, valueZero);
                            }
                        }
                        if (incomingRuleItems.get(position + valueOne).getName().equals(getString(R.string.bloquewhitelistent))) {
                            if (incomingRuleItems.get(position + valueOne).getLevel() == valueOne) {
                                incomingRuleItems.get(position + valueOne).setLevel(valueZero);
                                SettingsStore.getInstance(this).setBloqueWhitelistEnt(PhoneList.SELECTED, valueZero);
                            }
                        }
                        incomingRulesAdapter.notifyDataSetChanged();
                    }
                }

            } else if (parent == outgoingRulesList) {
                // Outgoing rule rows follow the same radio rules and offsets as the incoming ones,
                // with their own setting keys.
                if (outgoingRuleItems.get(position).getName().equals(getString(R.string.bloqueoblacklistsal))) { //position 2
                    if (outgoingRuleItems.get(position).getLevel() == valueZero) {
                        outgoingRuleItems.get(position).setLevel(valueOne);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setBloqueoBlacklistSal(PhoneList.SELECTED, valueOne);
                        if (outgoingRuleItems.get(position - valueOne).getName().equals(getString(R.string.bloquewhitelistsal))) {
                            if (outgoingRuleItems.get(position - valueOne).getLevel() == valueOne) {
                                outgoingRuleItems.get(position - valueOne).setLevel(valueZero);
                                SettingsStore.getInstance(this).setBloqueWhitelistSal(PhoneList.SELECTED, valueZero);
                            }
                        }
                        if (outgoingRuleItems.get(position - valueTwo).getName().equals(getString(R.string.permitirtodosal))) {
                            if (outgoingRuleItems.get(position - valueTwo).getLevel() == valueOne) {
                                outgoingRuleItems.get(position - valueTwo).setLevel(valueZero);
                                SettingsStore.getInstance(this).setPermitirTodoSal(PhoneList.SELECTED, valueZero);
                            }

                        }
                        outgoingRulesAdapter.notifyDataSetChanged();
                    }
                }

                if (outgoingRuleItems.get(position).getName().equals(getString(R.string.bloquewhitelistsal))) { //position 1
                    if (outgoingRuleItems.get(position).getLevel() == valueZero) {
                        outgoingRuleItems.get(position).setLevel(valueOne);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setBloqueWhitelistSal(PhoneList.SELECTED, valueOne);
                        if (outgoingRuleItems.get(position + valueOne).getName().equals(getString(R.string.bloqueoblacklistsal))) {
                            if (outgoingRuleItems.get(position + valueOne).getLevel() == valueOne) {
                                outgoingRuleItems.get(position + valueOne).setLevel(valueZero);
                                SettingsStore.getInstance(this).setBloqueoBlacklistSal(PhoneList.SELECTED, valueZero);
                            }
                        }
                        if (outgoingRuleItems.get(position - valueOne).getName().equals(getString(R.string.permitirtodosal))) {
                            if (outgoingRuleItems.get(position - valueOne).getLevel() == valueOne) {
                                outgoingRuleItems.get(position - valueOne).setLevel(valueZero);
                                SettingsStore.getInstance(this).setPermitirTodoSal(PhoneList.SELECTED, valueZero);
                            }
                        }
                        outgoingRulesAdapter.notifyDataSetChanged();
                    }
                }

                if (outgoingRuleItems.get(position).getName().equals(getString(R.string.permitirtodosal))) { //position 0
                    if (outgoingRuleItems.get(position).getLevel() == valueZero) {
                        outgoingRuleItems.get(position).setLevel(valueOne);
                        getSaveMenuItem().setIcon(getSaveIcon());
                        getSaveMenuItem().setEnabled(true);
                        SettingsStore.getInstance(this).setDisqueteConfLlamadas(true);
                        SettingsStore.getInstance(this).setPermitirTodoSal(PhoneList.SELECTED, valueOne);

                        if (outgoingRuleItems.get(position + valueTwo).getName().equals(getString(R.string.bloqueoblacklistsal))) {
                            if (outgoingRuleItems.get(position + valueTwo).getLevel() == valueOne) {
                                outgoingRuleItems.get(position + valueTwo).setLevel(valueZero);
                                SettingsStore.getInstance(this).setBloqueoBlacklistSal(PhoneList.SELECTED, valueZero);
                            }
                        }
                        if (outgoingRuleItems.get(position + valueOne).getName().equals(getString(R.string.bloquewhitelistsal))) {
                            if (outgoingRuleItems.get(position + valueOne).getLevel() == valueOne) {
                                outgoingRuleItems.get(position + valueOne).setLevel(valueZero);
                                SettingsStore.getInstance(this).setBloqueWhitelistSal(PhoneList.SELECTED, valueZero);
                            }
                        }
                        outgoingRulesAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("Genio", Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        CharSequence yes = ButtonLabels.getYesLabel(this);
        CharSequence no = ButtonLabels.getNoLabel(this);
        // Load and save each ask for confirmation first; only the positive button starts the
        // request, since loading replaces local edits and saving sends the local rules.
        switch (item.getItemId()) {
            case R.id.mnuCargar:
                builder = new AlertDialog.Builder(ConfLlamadas.this);
                builder.setTitle(getString(R.string.confirm));
                builder.setMessage(getString(R.string.areyousurenorm));
                builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadConfig();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;

            case R.id.mnuGuardar:
                builder = new AlertDialog.Builder(ConfLlamadas.this);
                builder.setTitle(getString(R.string.confirm));
                builder.setMessage(getString(R.string.areyousurenorm));

                builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveConfig();

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;

            default:
                // Other items get the default handling.
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers so queued requests do not run after the screen
        // is gone; clearing the field lets getRequestQueue build a new queue if asked again.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    /**
     * One queue per activity, created on the first save or load, so both kinds of request share
     * it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

}
