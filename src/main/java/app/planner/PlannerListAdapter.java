/*
 * Turns a list of PlannerData items into list rows in one of two layouts, picked by viewMode. It
 * also offers static lookups from numeric activity and mode ids to their icons and labels. Each
 * item is classified by precedence: a non-negative type id makes it an activity, otherwise a
 * non-negative group id makes it a mode, otherwise it is shown with its own app label and icon.
 * Mode 0 shows a marker image and a title. Any other mode adds a logo, a kind marker and a time
 * text built from the item's class name and subtitle.
 */
package app.planner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.planner.PlannerData;

import java.util.ArrayList;

/**
 * getView reuses the convertView passed in and inflates only when it is null, so a row shows
 * whatever the branch chosen for its item writes over the recycled widgets.
 */
public class PlannerListAdapter extends ArrayAdapter<PlannerData> {

    /**
     * Layout selector: 0 picks the listamenu_planificador row, and any other value picks the
     * listamenu_scheduler row. getView reads it on every call, not only at construction.
     */
    private int viewMode = 0;

    public PlannerListAdapter(Context context, ArrayList<PlannerData> pkgs, int mode) {
        // The layout resource passed is 0 because getView always inflates its own rows and never
        // uses ArrayAdapter's default view. The given list backs getItem(position).
        super(context, 0, pkgs);
        setViewMode(mode);
    }


    /**
     * Maps an activity type id to its icon. Ids 0 to 10 each have a drawable; any other value,
     * negatives included, returns null, so callers must allow for a missing drawable. getView's
     * scheduler branch repeats these same id-to-drawable pairs inline.
     */
    public static Drawable getActivityIcon(Context c, int typeId) {


        switch (typeId) {
            case 0:
                return c.getResources().getDrawable(R.drawable.acenar);
            case 1:
                return c.getResources().getDrawable(R.drawable.adormir);
            case 2:
                return c.getResources().getDrawable(R.drawable.aestudiar);
            case 3:
                return c.getResources().getDrawable(R.drawable.lavardientes);
            case 4:
                return c.getResources().getDrawable(R.drawable.vamonos);
            case 5:
                return c.getResources().getDrawable(R.drawable.aducharse);
            case 6:
                return c.getResources().getDrawable(R.drawable.hablar);
            case 7:
                return c.getResources().getDrawable(R.drawable.deporte);
            case 8:
                return c.getResources().getDrawable(R.drawable.prayer);
            case 9:
                return c.getResources().getDrawable(R.drawable.contestame);
            case 10:
                return c.getResources().getDrawable(R.drawable.apagar);
        }

        // Reached for any id outside 0..10, for example -1 on a mode or app item.
        return null;
    }

    /**
     * Label counterpart of getActivityIcon over the same ids 0 to 10. The compact row in getView
     * calls it, while the scheduler row sets the same string ids inline, so a label change here
     * has to be mirrored there.
     */
    public static String getActivityLabel(Context c, int typeId) {


        switch (typeId) {
            case 0:
                return c.getString(R.string.acomer);
            case 1:
                return c.getString(R.string.adormir);
            case 2:
                return c.getString(R.string.aestudiar);
            case 3:
                return c.getString(R.string.alavarselosdientes);
            case 4:
                return c.getString(R.string.vamonos);
            case 5:
                return c.getString(R.string.aducharse);
            case 6:
                return c.getString(R.string.hablemos);
            case 7:
                return c.getString(R.string.ajugar);
            case 8:
                return c.getString(R.string.pausar);
            case 9:
                return c.getString(R.string.contestame);
            case 10:
                return c.getString(R.string.apagar);
        }


        // Returns an empty string rather than null for unknown ids, so the result can go straight
        // into a TextView; id 11, for example, yields a blank title.
        return "";
    }

    /**
     * Maps a mode group id 0 to 9 to its icon; any other value returns null. The scheduler branch
     * of getView repeats these pairs inline.
     */
    public static Drawable getModeIcon(Context c, int groupId) {

        switch (groupId) {
            case 0:
                return c.getResources().getDrawable(R.drawable.recieninstall);
            case 1:
                return c.getResources().getDrawable(R.drawable.destacadas);
            case 2:
                return c.getResources().getDrawable(R.drawable.estudio);
            case 3:
                return c.getResources().getDrawable(R.drawable.juegoonline);
            case 4:
                return c.getResources().getDrawable(R.drawable.ebook);
            case 5:
                return c.getResources().getDrawable(R.drawable.musica);
            case 6:
                return c.getResources().getDrawable(R.drawable.camara);
            case 7:
                return c.getResources().getDrawable(R.drawable.snapchat);
            case 8:
                return c.getResources().getDrawable(R.drawable.completo);
            case 9: // All limited
                return c.getResources().getDrawable(R.drawable.completo_disabled);
        }

        return null;
    }

    /**
     * Mode label lookup over the same ids 0 to 9 as getModeIcon, returning an empty string outside
     * that range.
     */
    public static String getModeLabel(Context c, int groupId) {

        switch (groupId) {
            case 0:
                return c.getString(R.string.modorecentylyinstalled);
            case 1:
                return c.getString(R.string.modefeatured);
            case 2:
                return c.getString(R.string.modoestudio);
            case 3:
                return c.getString(R.string.modegames);
            case 4:
                return c.getString(R.string.modeebook);
            case 5:
                return c.getString(R.string.modemedialplayer);
            case 6:
                return c.getString(R.string.modecamera);
            case 7:
                return c.getString(R.string.modesocialnetworks);
            case 8:
                return c.getString(R.string.modefull);
            case 9:
                return c.getString(R.string.mode_alllimited);
        }

        return "";
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Accepts any int without checks, and every non-zero value behaves the same in getView. No
     * notification is sent to the list here, so rows already on screen keep their layout until
     * they are bound again.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Builds the row for one position. Both layouts test typeId before groupId, so an item with
     * both ids non-negative always renders as an activity.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Get the data item for this position
        PlannerData pd = getItem(position);


        // This local shadows the field. Only the exact value 0 takes the compact path; everything
        // else falls through to the scheduler layout below.
        int viewMode = getViewMode();
        if (viewMode == 0) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // attachToRoot is false because the list adds the returned row itself; parent is
                // still passed so the row's layout parameters are resolved against it.
                convertView = inflater.inflate(R.layout.listamenu_planificador, parent, false);
            }

            // Lookup view for data population
            ImageView iv = (ImageView) convertView.findViewById(R.id.img2);
            // The title view id txtOpc2 is shared with the scheduler layout.
            CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);


            // Populate the data into the template view using the data object
            String txt = "";
            // A non-negative type id wins even when groupId is also set; only when both are
            // negative is the item treated as an app.
            if (pd.getTypeId() >= 0) {
                iv.setImageResource(R.drawable.scheduler_azu);
                // The resource id is stored as a tag under help_show_item next to the image, since
                // an ImageView offers no getter for the resource it was set from.
                iv.setTag(R.id.help_show_item, R.drawable.scheduler_azu);
                // For a type id above 10, getActivityLabel returns an empty string, so the row
                // shows the marker with no text.
                txt = getActivityLabel(getContext(), pd.getTypeId());
            } else if (pd.getGroupId() >= 0) {
                iv.setImageResource(R.drawable.scheduler_ama);
                iv.setTag(R.id.help_show_item, R.drawable.scheduler_ama);
                // For a group id above 9, getModeLabel returns an empty string, leaving the title
                // blank.
                txt = getModeLabel(getContext(), pd.getGroupId());
            } else {
                iv.setImageResource(R.drawable.scheduler_roj);
                iv.setTag(R.id.help_show_item, R.drawable.scheduler_roj);
                txt = pd.getAppLabel();
            }
            // Set on every path of this layout, so a recycled row never keeps an earlier item's
            // title here.
            tv.setText(txt);

            // Return the completed view to render on screen
            return convertView;

        }

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.listamenu_scheduler, parent, false);
        }

        // Lookup view for data population
        ImageView iv = (ImageView) convertView.findViewById(R.id.imgLogo);
        // imgLogo takes the item's own icon, imgTipo a marker for its kind (activity, mode or
        // app), txtOpc2 the title and txtFecha the time text.
        ImageView iv2 = (ImageView) convertView.findViewById(R.id.imgTipo);
        CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
        CheckedTextView tv2 = (CheckedTextView) convertView.findViewById(R.id.txtFecha);


        // Populate the data into the template view using the data object
        String txt2 = "";

        // Activity branch: type ids 0 to 9 share one time-text rule, id 10 has a single-hour
        // format, and any other non-negative id returns early, so the logo, title and time text
        // keep the values the view already had.
        if (pd.getTypeId() >= 0) {


            // The kind marker is set before the id is examined, so even the early return below
            // leaves the activity marker in place.
            iv2.setImageResource(R.drawable.scheduler_azu2);
            iv2.setTag(R.id.help_show_item, R.drawable.scheduler_azu2);


            if (pd.getTypeId() == 0) {
                iv.setImageResource(R.drawable.acenar);
                iv.setTag(R.id.help_show_item, R.drawable.acenar);
                tv.setText(getContext().getString(R.string.acomer));

                // Time rule used by every branch except type 10. An empty subtitle shows className
                // verbatim. Otherwise className is a start hour and subtitle an end hour, and the
                // end is printed plus one. A null subtitle throws NullPointerException here, and
                // non-numeric text in either field throws NumberFormatException from parseInt.
                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    // In this case className is never parsed, so it need not be numeric and is
                    // shown exactly as stored.
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    // A subtitle of 23 wraps the shown end to 00 instead of 24: className "22"
                    // with subtitle "23" gives "22:00 - 00:00".
                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        // Otherwise the end is subtitle plus one, zero-padded: className "8" with
                        // subtitle "9" gives "08:00 - 10:00". Only 23 wraps, so a subtitle of 24
                        // would print as 25.
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 1) {

                // Same time rule as type 0. Start and end are never compared, so className "21"
                // with subtitle "6" gives "21:00 - 07:00".
                iv.setImageResource(R.drawable.adormir);
                iv.setTag(R.id.help_show_item, R.drawable.adormir);
                tv.setText(getContext().getString(R.string.adormir));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 2) {

                // Equal hours make a one-hour slot: className "17" with subtitle "17" gives "17:00
                // - 18:00".
                iv.setImageResource(R.drawable.aestudiar);
                iv.setTag(R.id.help_show_item, R.drawable.aestudiar);
                tv.setText(getContext().getString(R.string.aestudiar));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 3) {
                // The string id alavarselosdientes pairs with drawable lavardientes, matching id 3
                // in getActivityLabel and getActivityIcon.
                iv.setImageResource(R.drawable.lavardientes);
                iv.setTag(R.id.help_show_item, R.drawable.lavardientes);
                tv.setText(getContext().getString(R.string.alavarselosdientes));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 4) {
                // %02d pads single-digit hours on both sides: className "7" with subtitle "7"
                // gives "07:00 - 08:00".
                iv.setImageResource(R.drawable.vamonos);
                iv.setTag(R.id.help_show_item, R.drawable.vamonos);
                tv.setText(getContext().getString(R.string.vamonos));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 5) {
                // parseInt accepts leading zeros, so className "07" and "7" both print as 07:00.
                iv.setImageResource(R.drawable.aducharse);
                iv.setTag(R.id.help_show_item, R.drawable.aducharse);
                tv.setText(getContext().getString(R.string.aducharse));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 6) {
                // Drawable hablar pairs with string hablemos, as for id 6 in the static lookups;
                // the two must stay in step if either changes.
                iv.setImageResource(R.drawable.hablar);
                iv.setTag(R.id.help_show_item, R.drawable.hablar);
                tv.setText(getContext().getString(R.string.hablemos));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 7) {
                // Drawable deporte pairs with string ajugar, matching id 7 in the static lookups.
                iv.setImageResource(R.drawable.deporte);
                iv.setTag(R.id.help_show_item, R.drawable.deporte);
                tv.setText(getContext().getString(R.string.ajugar));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 8) {
                // Drawable prayer pairs with string pausar, matching id 8 in the static lookups.
                iv.setImageResource(R.drawable.prayer);
                iv.setTag(R.id.help_show_item, R.drawable.prayer);
                tv.setText(getContext().getString(R.string.pausar));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 9) {
                // Same time rule: className "0" with subtitle "23" gives "00:00 - 00:00", a full
                // day that shows identical ends.
                iv.setImageResource(R.drawable.contestame);
                iv.setTag(R.id.help_show_item, R.drawable.contestame);
                tv.setText(getContext().getString(R.string.contestame));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getTypeId() == 10) {
                // Type 10 uses the same icon and label as id 10 in the static lookups.
                iv.setImageResource(R.drawable.apagar);
                iv.setTag(R.id.help_show_item, R.drawable.apagar);
                tv.setText(getContext().getString(R.string.apagar));

                // Ignores the subtitle and appends ":00" to className without parsing or padding:
                // "22" gives "22:00" and "7" gives "7:00". Non-numeric text is shown with the
                // suffix instead of throwing.
                txt2 = String.format("%s:00", pd.getClassName());

            } else {
                // Unknown activity type: leave the date text untouched
                return convertView;
            }


        } else if (pd.getGroupId() >= 0) {

            // Reached only when typeId is negative. Group ids 0 to 9 use the same time rule as
            // activities, and any other non-negative id returns early just as in the activity
            // branch.
            iv2.setImageResource(R.drawable.scheduler_ama2);
            iv2.setTag(R.id.help_show_item, R.drawable.scheduler_ama2);

            // Group 0: for example, className "9" with subtitle "11" gives "09:00 - 12:00".
            if (pd.getGroupId() == 0) {
                iv.setImageResource(R.drawable.recieninstall);
                iv.setTag(R.id.help_show_item, R.drawable.recieninstall);
                tv.setText(getContext().getString(R.string.modorecentylyinstalled));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 1) {
                iv.setImageResource(R.drawable.destacadas);
                iv.setTag(R.id.help_show_item, R.drawable.destacadas);
                tv.setText(getContext().getString(R.string.modefeatured));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 2) {

                // Group 2 pairs drawable estudio with string modoestudio, the same as id 2 in
                // getModeIcon and getModeLabel.
                iv.setImageResource(R.drawable.estudio);
                iv.setTag(R.id.help_show_item, R.drawable.estudio);
                tv.setText(getContext().getString(R.string.modoestudio));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 3) {

                // Group 3: drawable juegoonline with string modegames, matching the static mode
                // lookups.
                iv.setImageResource(R.drawable.juegoonline);
                iv.setTag(R.id.help_show_item, R.drawable.juegoonline);
                tv.setText(getContext().getString(R.string.modegames));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 4) {
                iv.setImageResource(R.drawable.ebook);
                iv.setTag(R.id.help_show_item, R.drawable.ebook);
                tv.setText(getContext().getString(R.string.modeebook));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 5) {
                iv.setImageResource(R.drawable.musica);
                iv.setTag(R.id.help_show_item, R.drawable.musica);
                tv.setText(getContext().getString(R.string.modemedialplayer));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 6) {
                iv.setImageResource(R.drawable.camara);
                iv.setTag(R.id.help_show_item, R.drawable.camara);
                tv.setText(getContext().getString(R.string.modecamera));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 7) {

                // Group 7: drawable snapchat with string modesocialnetworks, matching id 7 in the
                // static mode lookups.
                iv.setImageResource(R.drawable.snapchat);
                iv.setTag(R.id.help_show_item, R.drawable.snapchat);
                tv.setText(getContext().getString(R.string.modesocialnetworks));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 8) {

                // Groups 8 and 9 differ only in drawable and label: completo versus
                // completo_disabled.
                iv.setImageResource(R.drawable.completo);
                iv.setTag(R.id.help_show_item, R.drawable.completo);
                tv.setText(getContext().getString(R.string.modefull));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else if (pd.getGroupId() == 9) {
                iv.setImageResource(R.drawable.completo_disabled);
                iv.setTag(R.id.help_show_item, R.drawable.completo_disabled);
                tv.setText(getContext().getString(R.string.mode_alllimited));

                if (pd.getSubtitle().equalsIgnoreCase("")) {
                    txt2 = String.format("%s", pd.getClassName());
                } else {

                    if (Integer.parseInt(pd.getSubtitle()) == 23) {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                    } else {
                        txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                    }
                }
            } else {
                // Unknown mode: leave the date text untouched
                return convertView;
            }

        } else {

            // App branch: both ids are negative, so the label and logo come from the PlannerData
            // itself rather than from resources.
            iv2.setImageResource(R.drawable.scheduler_roj2);
            iv2.setTag(R.id.help_show_item, R.drawable.scheduler_roj2);

            // The drawable comes straight from the item, and no help_show_item tag is written for
            // it, unlike the resource-based branches.
            iv.setImageDrawable(pd.getIcon());

            tv.setText(pd.getAppLabel());

            // Same time rule as the activity and mode branches, including the 23-to-00 wrap.
            if (pd.getSubtitle().equalsIgnoreCase("")) {
                txt2 = String.format("%s", pd.getClassName());
            } else {

                if (Integer.parseInt(pd.getSubtitle()) == 23) {
                    txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), 0);
                } else {
                    txt2 = String.format("%02d:00 - %02d:00", Integer.parseInt(pd.getClassName()), Integer.parseInt(pd.getSubtitle()) + 1);
                }
            }

        }

        // Reached by every branch except the two early returns, which skip this update.
        tv2.setText(txt2);

        // Return the completed view to render on screen
        return convertView;
    }
}
