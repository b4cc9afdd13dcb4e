/*
 * Shows one chat user's profile: a circular avatar, the display name and a one-row details list.
 * It also lets the avatar be replaced from the camera or gallery or cleared, and lets the name be
 * edited. setChatUserId must run before the view is used, because refresh, avatar clearing and
 * image results all key on chatUserId and do nothing while it is empty. Avatar reads go through
 * PhotoCache, and avatar changes upload a square bitmap, force a cache reload, then redraw.
 * updateProfileViews rebuilds group and admin lists from ChatNotifier and sets the button states
 * and the name's edit icon, whose tag the name click listener reads.
 */
package app.chat.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.model.ChatMember;
import com.pelrelio.genio.R;

import app.chat.ChatNotifier;
import app.chat.ImageUploadCallback;
import app.chat.PhotoCache;
import app.chat.PresenceRegistry;
import app.common.SettingsStore;
import app.data.ChatDatabase;
import app.menu.MenuHelper;
import app.message.InfoItem;
import app.message.Member;
import app.sync.AuthManager;
import app.util.ImageUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment hosted by MainChatActivity; onResume, the name click and updateNameIfMatches cast
 * getActivity() to it, and any failure there is swallowed.
 */
public class ChatInfoFragment extends BaseFragment {

    /**
     * Receives the circular bitmap built by setAvatar or setDefaultAvatar.
     */
    ImageView avatarView;
    TextView usernameView;
    /**
     * Optional avatar action views; updateProfileViews checks each for null before enabling or
     * hiding it.
     */
    ImageView cameraButton = null;
    ImageView pickButton = null;
    ImageView clearButton = null;
    ImageView editButton = null;
    ImageView overlayView = null;
    /**
     * True after setAvatar and false after setDefaultAvatar; updateProfileViews copies it into the
     * enabled state of the clear and edit buttons.
     */
    private boolean hasAvatar = false;
    private MenuHelper menuHelper;

    /**
     * Empty until setChatUserId; it is compared with AuthManager.getUserEmail() to decide
     * isOwnProfile.
     */
    private String chatUserId = "";
    private boolean isOwnProfile = false;
    /**
     * Set by setChatUserId and passed once to PhotoCache.getDrawable by refresh, which then resets
     * it, so only the first refresh for a user passes true.
     */
    private boolean avatarStale = true;

    /**
     * The same list object is handed to InfoAdapter, so refreshInfoItems must change it in place
     * rather than replace it.
     */
    private List<InfoItem> infoItems = new ArrayList();
    private RecyclerView infoRecycler;
    private InfoAdapter infoAdapter;

    /**
     * Filled only by setChatMembers, which replaces its contents element by element.
     */
    private ArrayList<ChatMember> chatMembers = new ArrayList();
    /**
     * Rebuilt in updateProfileViews from ChatNotifier rooms that have a known display name.
     */
    private ArrayList<Member> groupMembers = new ArrayList();
    /**
     * Ids of kind-0 admins left after updateProfileViews removes those linked to a kind-1 admin's
     * phone.
     */
    private ArrayList<String> adminIds = new ArrayList();

    /**
     * The own profile reads the stored own name, while any other profile looks up the name by
     * chatUserId.
     */
    private String getDisplayName() {
        ChatDatabase adb = ChatDatabase.getInstance(this.getContext());
        return this.isOwnProfile ? adb.getOwnName() : adb.getDisplayName(this.chatUserId);
    }

    /**
     * Decodes the placeholder image, scales it to a 64 dp square, wraps it in a circle with the
     * accent-coloured border, and marks the avatar as absent.
     */
    private void setDefaultAvatar() {
        try {
            this.hasAvatar = false;
            Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.vacio);
            int color = this.getResources().getColor(R.color.colorAccent2);
            int width = (int) getContext().getResources().getDimension(R.dimen.avatar_circle);
            int dim = ImageUtils.dpToPx(64.0f, this.getContext());
            bm = ImageUtils.scaleBitmap(bm, dim, dim);
            bm = ImageUtils.circleWithBorder(this.getContext(), bm, color, width);
            this.avatarView.setImageBitmap(bm);
            updateProfileViews(false);
        } catch (Exception e) {
        }
    }

    /**
     * Runs the same scale-and-circle pipeline as setDefaultAvatar on the given bitmap, but marks
     * the avatar as present whatever the bitmap shows.
     */
    private void setAvatar(Bitmap bm) {
        try {
            this.hasAvatar = true;
            int color = this.getResources().getColor(R.color.colorAccent2);
            int width = (int) getContext().getResources().getDimension(R.dimen.avatar_circle);
            int dim = ImageUtils.dpToPx(64.0f, this.getContext());
            bm = ImageUtils.scaleBitmap(bm, dim, dim);
            bm = ImageUtils.circleWithBorder(this.getContext(), bm, color, width);
            this.avatarView.setImageBitmap((Bitmap)bm);
            updateProfileViews(false);
        } catch (Exception e) {
        }
    }

    /**
     * Does all work inside one UI-thread runnable so it can touch views from any caller.
     * Exceptions are swallowed at both levels, so a missing activity or context leaves the views
     * unchanged.
     */
    private void updateProfileViews(final boolean addListeners) {
        try {
            this.getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    try {
                        int padding;
                        SettingsStore asi = SettingsStore.getInstance(ChatInfoFragment.this.getContext());
                        ChatDatabase adb = ChatDatabase.getInstance(ChatInfoFragment.this.getContext());
                        ChatNotifier cnu = ChatNotifier.getActiveInstance(ChatInfoFragment.this.getContext());
                        // With no active ChatNotifier the previous groupMembers are kept and only
                        // the admin list is recomputed from them.
                        if (cnu != null) {
                            ArrayList<Member> members = cnu.getRooms();
                            ChatInfoFragment.this.groupMembers.clear();
                            for (Member member : members) {
                                // Members whose display name is empty are left out of groupMembers
                                // and so can never count as admins.
                                if (adb.getDisplayName(member.id).equals("")) continue;
                                ChatInfoFragment.this.groupMembers.add(member);
                            }
                        }

                        // Starts from every admin of kind 0; kind-1 admins are only used below to
                        // remove entries.
                        ChatInfoFragment.this.adminIds.clear();
                        for (Member gm : ChatInfoFragment.this.groupMembers) {
                            if (!gm.admin || gm.kind != 0) continue;
                            ChatInfoFragment.this.adminIds.add(gm.id);
                        }
                        // Kind-1 admins remove the kind-0 admin linked to their phone
                        for (Member gm : ChatInfoFragment.this.groupMembers) {
                            String parentPhone;
                            int index;
                            // A kind-1 admin is skipped if it has no phone or if getHijoUid of
                            // that phone is not in the list. Example: adminIds [A, B] and a kind-1
                            // admin whose phone maps to B gives index 1, leaving [A]. indexOf
                            // removes only the first match.
                            if (!gm.admin || gm.kind != 1 || (parentPhone = adb.getPhoneFor(gm.id)).equals("") || (index = ChatInfoFragment.this.adminIds.indexOf(asi.getHijoUid(parentPhone))) < 0)
                                continue;
                            ChatInfoFragment.this.adminIds.remove(index);

                        }
                        boolean bl = ChatInfoFragment.this.isOwnProfile || ChatInfoFragment.this.adminIds.size() > 0;
                        if (ChatInfoFragment.this.clearButton != null) {
                            // Clear and edit are only enabled while a real avatar is shown, so
                            // setDefaultAvatar disables them.
                            ChatInfoFragment.this.clearButton.setEnabled(ChatInfoFragment.this.hasAvatar);
                        }
                        if (ChatInfoFragment.this.editButton != null) {
                            ChatInfoFragment.this.editButton.setEnabled(ChatInfoFragment.this.hasAvatar);
                        }
                        if (ChatInfoFragment.this.overlayView != null) {
                            // 8 is View.GONE, so the overlay is removed from layout, not just
                            // hidden.
                            ChatInfoFragment.this.overlayView.setVisibility(8);
                        }
                        // Another user's profile gets a left edit icon and tag 1, and the own
                        // profile gets no icon and tag 0. The name click listener acts only on tag
                        // 1.
                        if (!ChatInfoFragment.this.isOwnProfile) {
                             // Converts 10 into pixels for the gap between the edit icon and the
                             // name text.
                             padding = (int) ImageUtils.toPixels(ChatInfoFragment.this.getActivity(), 10.0f);
                            ChatInfoFragment.this.usernameView.setCompoundDrawablePadding(padding);
                            ChatInfoFragment.this.usernameView.setCompoundDrawablesWithIntrinsicBounds(ChatInfoFragment.this.getResources().getDrawable(R.drawable.ic_edit_white_24dp), null, null, null);
                            ChatInfoFragment.this.usernameView.setTag(1);
                        } else {
                            ChatInfoFragment.this.usernameView.setCompoundDrawablePadding(0);
                            ChatInfoFragment.this.usernameView.setCompoundDrawables(null, null, null, null);
                            ChatInfoFragment.this.usernameView.setTag(0);
                        }
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                }
            });
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Gives the avatar a listener that does nothing, which still makes the view clickable.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View ignored) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ChatDatabase adb = ChatDatabase.getInstance(this.getContext());
        View rootView = inflater.inflate(R.layout.chat_fragment_info, container, false);
        this.avatarView = rootView.findViewById(R.id.img_avatar);
        this.avatarView.setOnClickListener(this.emptyClickListener);
        this.usernameView = rootView.findViewById(R.id.tv_username);
        // Tag 0 keeps name clicks inert until updateProfileViews decides this is another user's
        // profile.
        this.usernameView.setTag(0);
        this.usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds a boxed Integer that unboxes here; it is only ever set to 0 or 1.
                int action = (int) ChatInfoFragment.this.usernameView.getTag();
                if (action == 1) {
                    try {
                        ((MainChatActivity) getActivity()).handleMenuAction(chatUserId, 4);
                    }
                    catch (Exception ignored) { }
                }
            }
        });
        // Fills infoItems before infoAdapter exists; the adapter created below shares that list,
        // so it starts with the name row.
        this.refreshInfoItems();
        this.refresh();
        this.usernameView.setText(this.getDisplayName());
        this.infoRecycler = rootView.findViewById(R.id.info_recycler_view);
        // InfoAdapter is an inner class, so it needs this fragment as its outer instance to reach
        // getDisplayName and the name view.
        this.infoAdapter = this.new InfoAdapter(this.infoItems);
        LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
        this.infoRecycler.setLayoutManager(llm);
        this.infoRecycler.setItemAnimator(new DefaultItemAnimator());
        this.infoRecycler.setAdapter(this.infoAdapter);
        this.menuHelper = new MenuHelper(this.getActivity());
        LinearLayoutCompat profileMenu = rootView.findViewById(R.id.baseProfileMenu);
        // The profile menu container is always hidden on this screen.
        profileMenu.setVisibility(8);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-reads the name for both the activity title and the label, then rebuilds the rows and
     * avatar, so edits made elsewhere show on return. A host that is not MainChatActivity makes
     * the cast fail and skips everything.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            final MainChatActivity activity = (MainChatActivity)this.getActivity();
            activity.setTitle(this.getDisplayName());
            activity.updateMenuVisibility();
            this.usernameView.setText(this.getDisplayName());
            this.refreshInfoItems();
            this.refresh();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Loads the avatar for chatUserId through PhotoCache and draws it. With an empty id it does
     * nothing, and any exception falls back to the placeholder.
     */
    @Override
    public void refresh() {
        String userEmail;
        try {
            userEmail = this.chatUserId;
            if (!userEmail.equals("")) {
            Resources res = this.getResources();
            boolean bl = this.isOwnProfile;
            boolean bl2 = this.avatarStale;
            // Passes the own-profile flag and the one-time stale flag to the cache lookup.
            Drawable drawable = PhotoCache.getDrawable(this.getContext(), userEmail, bl, bl2);
            this.avatarStale = false;
            boolean cachedFresh = PhotoCache.isCachedFresh(this.getContext(), userEmail);
            // The cached drawable is used only when it is non-null and isCachedFresh returns
            // false. In every other case the placeholder is decoded, for example a present
            // drawable with isCachedFresh true.
            Bitmap bm = drawable != null && !cachedFresh ? ((BitmapDrawable)drawable).getBitmap() : BitmapFactory.decodeResource(res, R.drawable.vacio);
            // Both branches go through setAvatar, so hasAvatar becomes true even when the
            // placeholder is drawn.
            this.setAvatar(bm);
            this.updateProfileViews(false);
            }
        } catch (Exception e) {
            // A failed lookup or a non-bitmap drawable lands here and shows the bordered
            // placeholder.
            try {
                this.setDefaultAvatar();
                this.updateProfileViews(false);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * After the user confirms, it starts a camera capture with request code 1995 and adds the
     * front-lens extra. onActivityResult handles the result.
     */
    public void showCameraDialog() {
        try {
            new AlertDialog.Builder(this.getActivity()).setTitle(this.getString(R.string.avatar)).setMessage((CharSequence)this.getString(R.string.avatarchange)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        // If no app can handle the capture intent, nothing starts and the dialog
                        // still closes.
                        if (intent.resolveActivity(ChatInfoFragment.this.getContext().getPackageManager()) != null) {
                            ChatInfoFragment.this.startActivityForResult(intent, 1995);
                        }
                    }
                    catch (Exception exception) {
                        // empty catch block
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).show();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * After the user confirms, it opens a chooser for an image pick with request code 1994, which
     * onActivityResult decodes from the returned URI.
     */
    public void showGalleryDialog() {
        try {
            new AlertDialog.Builder(this.getActivity()).setTitle((CharSequence)this.getString(R.string.avatar)).setMessage((CharSequence)this.getString(R.string.avatarchange)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction("android.intent.action.PICK");
                    ChatInfoFragment.this.startActivityForResult(Intent.createChooser((Intent)intent, (CharSequence)ChatInfoFragment.this.getString(R.string.selectfile)), 1994);
                    dialog.dismiss();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).show();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Confirms, then asks PhotoCache to delete this user's image. The view changes only after a
     * successful delete, and a failure leaves the current avatar in place.
     */
    public void showClearAvatarDialog() {
        try {
            final String userEmail = this.chatUserId;
            final boolean isOwn = this.isOwnProfile;
            if (!userEmail.equals("")) {
                new AlertDialog.Builder(this.getActivity()).setTitle((CharSequence)this.getString(R.string.avatar)).setMessage((CharSequence)this.getString(R.string.avatarclear)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        PhotoCache.deleteImage(userEmail, isOwn, new ImageUploadCallback(){

                            @Override
                            public boolean onFailure() {
                                return false;
                            }

                            @Override
                            public void onSuccess() {
                                Context ctx = ChatInfoFragment.this.getContext();
                                // Forces a cache reload so later refreshes do not return the
                                // deleted image.
                                PhotoCache.getDrawable(ctx, userEmail, isOwn, true);
                                // Unlike setDefaultAvatar, this draws the plain placeholder
                                // without scaling or border, and it leaves hasAvatar as it was.
                                Bitmap bm = BitmapFactory.decodeResource((Resources)ChatInfoFragment.this.getResources(), (int)R.drawable.vacio);
                                ChatInfoFragment.this.avatarView.setImageDrawable(ImageUtils.toDrawable(ChatInfoFragment.this.getContext(), bm));
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Replaces the stored list with the given elements. A null argument throws inside the try,
     * which leaves chatMembers empty.
     */
    public void setChatMembers(ArrayList<ChatMember> members) {
        try {
            this.chatMembers.clear();
            for (ChatMember member : members) {
                this.chatMembers.add(member);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Ignores updates for other users. On a match it sets both the label and the activity title to
     * the new name.
     */
    public void updateNameIfMatches(String id, String name) {
        try {
            if (this.chatUserId.equals(id)) {
                this.usernameView.setText((CharSequence)name);
                ((MainChatActivity)this.getActivity()).setTitle(name);
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * cui must not be null, because equals is called on it outside any try. Each call marks the
     * avatar stale so the next refresh asks the cache for a reload.
     */
    public void setChatUserId(String cui) {
        this.chatUserId = cui;
        this.isOwnProfile = cui.equals(AuthManager.getUserEmail());
        this.avatarStale = true;
    }

    /**
     * Rebuilds the single name row from getDisplayName and notifies the adapter; any failure is
     * swallowed.
     */
    public void refreshInfoItems() {
        try {
            this.infoItems.clear();
            InfoItem infoItem = new InfoItem(this.getString(R.string.nombre), this.getDisplayName(), R.mipmap.ic_account_box);
            this.infoItems.add(infoItem);
            this.infoAdapter.notifyDataSetChanged();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Handles both avatar sources. Each crops the image to a square, fits it to 128 by 128,
     * uploads it for chatUserId, and shows it once the upload succeeds. Results are dropped when
     * no user is set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            final String userEmail = this.chatUserId;
            if (userEmail.equals("")) {
                return;
            }
            final boolean isOwn = this.isOwnProfile;
            // 1995: camera capture, 1994: gallery pick
            if (requestCode == 1995 && resultCode == -1 && data != null) {
                try {
                    Bitmap bytmap = (Bitmap)data.getExtras().get("data");
                    bytmap = ImageUtils.fixOrientation(bytmap);
                    Bitmap cropped = ImageUtils.cropToSquare(bytmap);
                    int width = bytmap.getWidth();
                    int height = bytmap.getHeight();
                    // The fit step gets the cropped bitmap but the width and height of the
                    // uncropped one.
                    final Bitmap scaled = ImageUtils.scaleToFit(cropped, width, height, 128, 128);
                    // A failed upload changes nothing on screen; on success the cache is forced to
                    // reload before the new bitmap is drawn.
                    PhotoCache.uploadBitmap(userEmail, isOwn, scaled, new ImageUploadCallback(){

                        @Override
                        public boolean onFailure() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // Reads isOwnProfile when the callback runs, while the upload used the
                            // value captured when the result arrived.
                            PhotoCache.getDrawable(ChatInfoFragment.this.getContext(), userEmail, ChatInfoFragment.this.isOwnProfile, true);
                            try {
                                ChatInfoFragment.this.setAvatar(scaled);
                            }
                            catch (Exception exception) {
                                // empty catch block
                            }
                        }
                    });
                }
                catch (Exception altUri) {
                    altUri.printStackTrace();
                }
            }
            // A gallery result with no data returns before decoding, so the view stays unchanged.
            if (requestCode == 1994 && resultCode == -1) {
                if (data == null) {
                    return;
                }
                // try-with-resources closes the stream after decoding. A missing file is only
                // printed, and other exceptions reach the outer catch.
                try (InputStream inputStream = this.getContext().getContentResolver().openInputStream(data.getData())) {
                    Bitmap bytmap = BitmapFactory.decodeStream((InputStream)inputStream);
                    bytmap = ImageUtils.fixOrientation(bytmap);
                    Bitmap cropped = ImageUtils.cropToSquare(bytmap);
                    int width = bytmap.getWidth();
                    int height = bytmap.getHeight();
                    final Bitmap scaled = ImageUtils.scaleToFit(cropped, width, height, 128, 128);
                    PhotoCache.uploadBitmap(userEmail, isOwn, scaled, new ImageUploadCallback(){

                        @Override
                        public boolean onFailure() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            PhotoCache.getDrawable(ChatInfoFragment.this.getContext(), userEmail, ChatInfoFragment.this.isOwnProfile, true);
                            try {
                                ChatInfoFragment.this.setAvatar(scaled);
                            }
                            catch (Exception exception) {
                                // empty catch block
                            }
                        }
                    });
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }



    /**
     * Binds InfoItem rows to the info list and opens a rename dialog when the name row is tapped.
     */
    public class InfoAdapter
            extends RecyclerView.Adapter<InfoAdapter.InfoViewHolder> {
        /**
         * The fragment's own infoItems list, so refreshInfoItems changes show after
         * notifyDataSetChanged.
         */
        private List<InfoItem> items;

        public InfoAdapter(List<InfoItem> items) {
            this.items = items;
        }

        /**
         * Writes the new name through PresenceRegistry and only updates the screen after a
         * successful write. A failure returns false and leaves the old name shown.
         */
        private void saveUsername(final String name) {
            try {
                PresenceRegistry.writeName(name, new ImageUploadCallback(){

                    @Override
                    public boolean onFailure() {
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        // Refreshes the label and the rows, but not the activity title.
                        ChatInfoFragment.this.usernameView.setText(name);
                        ChatInfoFragment.this.refreshInfoItems();
                    }
                });
            }
            catch (Exception exception) {
            }
        }

        @Override
        public void onBindViewHolder(InfoViewHolder holder, int position) {
            try {
                final ChatDatabase adb = ChatDatabase.getInstance(holder.itemView.getContext());
                final InfoItem item = this.items.get(position);
                holder.titleView.setText((CharSequence)item.getLabel());
                holder.detailView.setText((CharSequence)item.getValue());
                holder.iconView.setImageResource(item.getIcon());
                // Assumes the title view sits directly in a RelativeLayout; any other parent makes
                // the cast throw and leaves the row without a click listener.
                RelativeLayout layout = (RelativeLayout)holder.titleView.getParent();
                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // The rename dialog opens only for the name row (label
                            // R.string.nombre). Any other row ignores clicks.
                            if (item.getLabel().equals(ChatInfoFragment.this.getString(R.string.nombre))) {
                                View dialogView = ChatInfoFragment.this.getLayoutInflater().inflate(R.layout.dialog_edit_username, null);
                                final EditText text = dialogView.findViewById(R.id.edit_username);
                                // Prefills the dialog with the current stored name so an unchanged
                                // save can be detected.
                                final String currentName = ChatInfoFragment.this.getDisplayName();
                                text.setText((CharSequence)currentName);
                                new AlertDialog.Builder(ChatInfoFragment.this.getActivity()).setTitle("Edit username").setView(dialogView).setPositiveButton("Save", new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String newName = text.getText().toString();
                                        // A save with the same text makes no write; any other text
                                        // is written, including an empty one.
                                        if (!currentName.equals(newName)) {
                                            InfoAdapter.this.saveUsername(newName);
                                        }
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        }
                        catch (Exception exception) {
                            // empty catch block
                        }
                    }
                });
            }
            catch (Exception exception) {
                // empty catch block
            }
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates the info item layout without attaching it, as RecyclerView
            // requires.
            View view = LayoutInflater.from((Context)parent.getContext()).inflate(R.layout.list_info_item_layout, parent, false);
            InfoAdapter.InfoViewHolder holder = new InfoViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            try {
                // Returns 0 instead of throwing if the list is null.
                return this.items.size();
            }
            catch (Exception e) {
                return 0;
            }
        }

        /**
         * Caches the title, detail and icon views so binding a row does not repeat the lookups.
         */
        class InfoViewHolder
                extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView detailView;
            public ImageView iconView;

            public InfoViewHolder(View itemView) {
                super(itemView);
                this.titleView = itemView.findViewById(R.id.tv_title);
                this.detailView = itemView.findViewById(R.id.tv_detail);
                this.iconView = itemView.findViewById(R.id.img_icon);
            }
        }
    }

}
