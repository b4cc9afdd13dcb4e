package com.pelrelio.familychat;

import static app.chat.ChatState.ROOM;
import static app.chat.ChatState.message;
import static app.chat.ChatState.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.storage.FirebaseStorage;

import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.util.Map;

import app.chat.ChatNotifier;
import app.chat.PhotoCache;
import app.chat.group.ChatActivity;
import app.chat.group.ChatGroupFragment;
import testutil.LinkedParent;
import testutil.MainMenu;
import testutil.SyncState;
import app.chat.ChatState;
import app.text.TextFormatter;

/** The family chat's screens, opened as the main menu's messages row opens them. */
@RunWith(RobolectricTestRunner.class)
public class MainChatActivityTest {
    private Application app;
    private String me;

    @Before
    public void setUp() {
        app = (Application) ChatState.reset();
        me = ChatState.family();
    }

    @After
    public void tearDown() {
        ChatState.end();
    }

    private static View row(MainChatActivity activity, int list, int index) {
        RecyclerView recycler = activity.findViewById(list);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    @Test // J1 + J2: the room list shows the rooms by name, their other members and the unread messages
    public void roomListShowsRoomMembersAndUnread() {
        SyncState.set("my/" + me + "/cr/kid0", 1);
        SyncState.set("mn/kid0/da", SyncState.map("na", "Zoe", "uids", SyncState.map("kid0", 1, me, 1)));
        long now = System.currentTimeMillis();
        message(ROOM, "m1", ROOM, "Hola", now - 2000);
        message(ROOM, "m2", ROOM, "¿Vienes?", now - 1000);
        MainChatActivity activity = ChatState.open(app);
        View row = row(activity, R.id.recycleListGroup, 0);
        assertEquals("Leo", ((TextView) row.findViewById(R.id.txtGroupName)).getText().toString());
        assertEquals("Luisa, Ana", ((TextView) row.findViewById(R.id.txtGroupMembers)).getText().toString());
        assertEquals("L", ((TextView) row.findViewById(R.id.txtAvatarGroup)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.txtUnreadGroup)).getText().toString());
        assertEquals("Zoe", ((TextView) row(activity, R.id.recycleListGroup, 1).findViewById(R.id.txtGroupName)).getText().toString());
        assertEquals(Boolean.TRUE, get("my/" + me + "/cs"));
    }

    @Test // J4 + J24: open the room, read marks go out, a sent message reaches the database and the reply shows
    public void chatRoomSendsReceivesAndMarksRead() {
        message(ROOM, "m1", ROOM, "Hola", System.currentTimeMillis() - 1000);
        MainChatActivity activity = ChatState.open(app);
        row(activity, R.id.recycleListGroup, 0).findViewById(R.id.rowGroup).performClick();
        settle();
        assertEquals(3L, get("mn/" + ROOM + "/ms/m1/re/" + me));
        assertEquals(0, ChatNotifier.getUnreadCount(ROOM));
        assertEquals("Hola", ((TextView) row(activity, R.id.recycleListMessage, 0).findViewById(R.id.textContentFriend)).getText().toString());

        ((EditText) activity.findViewById(R.id.editWriteMessage)).setText("Ya voy");
        activity.findViewById(R.id.btnSend).performClick();
        settle();
        Map<?, ?> sent = null;
        for (Object m : ((Map<?, ?>) get("mn/" + ROOM + "/ms")).values()) if (me.equals(((Map<?, ?>) m).get("se"))) sent = (Map<?, ?>) m;
        assertEquals("Ya voy", TextFormatter.formatIncoming(me, (String) sent.get("tx")));
        assertTrue((Long) sent.get("tm") > 0);
        View mine = row(activity, R.id.recycleListMessage, 1);
        assertEquals(R.drawable.ic_check_circle3_disabled_black_24dp, shadowOf(((ImageView) mine.findViewById(R.id.imgTick)).getDrawable()).getCreatedFromResId());

        message(ROOM, "m9", ROOM, "Vale", System.currentTimeMillis());
        settle();
        assertEquals("Vale", ((TextView) row(activity, R.id.recycleListMessage, 2).findViewById(R.id.textContentFriend)).getText().toString());
        assertEquals(3L, get("mn/" + ROOM + "/ms/m9/re/" + me));
    }

    private static <T extends androidx.fragment.app.Fragment> T page(MainChatActivity activity, Class<T> type) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static int current(MainChatActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private static boolean stored(String path) {
        final boolean[] found = new boolean[1];
        FirebaseStorage.getInstance("gs://x").getReference().child(path).getMetadata().addOnSuccessListener(m -> found[0] = true);
        settle();
        return found[0];
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test // J3: pull to refresh reads each phone's apps again; the room of a phone with the chat app turns active
    public void pullToRefreshActivatesRoom() {
        MainChatActivity activity = ChatState.open(app);
        assertFalse(row(activity, R.id.recycleListGroup, 0).isEnabled());
        SyncState.set("ap/" + ChatState.PHONE + "/com_pelrelio_geniorachat", SyncState.map("pn", "com.pelrelio.geniorachat", "de", "Chat", "st", "1", "mu", "0", "la", "1"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        page(activity, ChatGroupFragment.class).onRefresh();
        settle();
        assertFalse(swipe.isRefreshing());
        assertTrue(row(activity, R.id.recycleListGroup, 0).isEnabled());
    }

    @Test // J9: renaming the room from its info page writes mn/<room>/da/na and shows the new name
    public void renameRoom() {
        MainChatActivity activity = ChatState.open(app);
        activity.handleMenuAction(ROOM, 2);
        settle();
        TextView name = activity.findViewById(R.id.tv_username);
        assertEquals("Leo", name.getText().toString());
        name.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Leo", ((EditText) dialog.findViewById(R.id.nuevoRegistro)).getText().toString());
        ((EditText) dialog.findViewById(R.id.nuevoRegistro)).setText("Leíto");
        dialog.findViewById(R.id.btnOk).performClick();
        settle();
        assertEquals("Leíto", get("mn/" + ROOM + "/da/na"));
        assertEquals("Leíto", name.getText().toString());
    }

    @Test // J10 + J14: the profile menu shows the own profile; its name row edits my/<me>/na
    public void ownProfileEditsName() {
        MainChatActivity activity = ChatState.open(app);
        shadowOf(activity).clickMenuItem(R.id.mnuProfile);
        settle();
        assertEquals(3, current(activity));
        TextView name = activity.findViewById(R.id.tv_username);
        assertEquals("Ana", name.getText().toString());
        assertEquals("Ana", ((TextView) row(activity, R.id.info_recycler_view, 0).findViewById(R.id.tv_detail)).getText().toString());
        row(activity, R.id.info_recycler_view, 0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_username)).setText("Ana María");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Ana María", get("my/" + me + "/na"));
        assertEquals("Ana María", name.getText().toString());
        activity.onBackPressed();
        settle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mnuProfile).isVisible());
    }

    @Test // J11 + J12 + J13: own avatar from the gallery, then the camera, then cleared (Storage replacement)
    public void avatarFromGalleryCameraAndClear() throws Exception {
        MainChatActivity activity = ChatState.open(app);
        String avatar = "avatar/" + me + ".png";
        shadowOf(activity).clickMenuItem(R.id.mnuProfile);
        settle();
        Uri picture = Uri.parse("content://media/picture/1");
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png()));
        shadowOf(activity).clickMenuItem(R.id.mnuChangeAvatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        settle();
        assertTrue(stored(avatar));

        Intent capture = new Intent("android.media.action.IMAGE_CAPTURE");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);
        FirebaseStorage.getInstance("gs://x").getReference().child(avatar).delete();
        shadowOf(activity).clickMenuItem(R.id.mnuCameraAvatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        settle();
        assertTrue(stored(avatar));

        shadowOf(activity).clickMenuItem(R.id.mnuClearAvatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(stored(avatar));
    }

    @Test // J15: the friends tab lists the chats and friends; a row opens its room
    public void friendsListOpensRoom() {
        MainChatActivity activity = ChatState.open(app);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        View friend = row(activity, R.id.recycleListFriend, 0);
        assertEquals("Leo", ((TextView) friend.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Luisa", ((TextView) row(activity, R.id.recycleListFriend, 1).findViewById(R.id.txtName)).getText().toString());
        friend.performClick();
        settle();
        assertEquals(2, current(activity));
        assertEquals(ROOM, page(activity, ChatActivity.class).getChatUserId());
    }

    @Test // J16: long-pressing a message opens a link in the browser, other text goes to the clipboard
    public void longPressOpensLinkOrCopies() {
        message(ROOM, "m1", ROOM, "https://example.com/x", System.currentTimeMillis() - 2000);
        message(ROOM, "m2", ROOM, "hola", System.currentTimeMillis() - 1000);
        MainChatActivity activity = ChatState.open(app);
        activity.openChatRoom(ROOM, "");
        settle();
        row(activity, R.id.recycleListMessage, 0).findViewById(R.id.textContentFriend).performLongClick();
        assertEquals(Uri.parse("https://example.com/x"), shadowOf(app).getNextStartedActivity().getData());
        row(activity, R.id.recycleListMessage, 1).findViewById(R.id.textContentFriend).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hola", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test // J17: back or up from a room or the profile goes to the room list; back there closes the screen, whose pages stop hearing the notifier
    public void backAndUpNavigation() {
        Intent intent = MainMenu.tapRow(ChatState.mainMenu(app), app.getString(R.string.mensajes));
        ActivityController<MainChatActivity> screen = Robolectric.buildActivity(MainChatActivity.class, intent).setup();
        settle();
        MainChatActivity activity = screen.get();
        row(activity, R.id.recycleListGroup, 0).findViewById(R.id.rowGroup).performClick();
        settle();
        assertEquals(2, current(activity));
        activity.onBackPressed();
        settle();
        assertEquals(0, current(activity));
        activity.showProfile();
        settle();
        activity.onSupportNavigateUp();
        settle();
        assertEquals(0, current(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Map<?, ?> listeners = ReflectionHelpers.getField(ChatNotifier.getActiveInstance(app), "listeners");
        ChatGroupFragment rooms = page(activity, ChatGroupFragment.class);
        ChatActivity room = page(activity, ChatActivity.class);
        assertTrue(listeners.containsKey(rooms) && listeners.containsKey(room));
        screen.pause().stop().destroy();
        assertFalse(listeners.containsKey(rooms) || listeners.containsKey(room));
    }

    @Test // J18: text shared into the chat (another app's ACTION_SEND) goes to the room picked from the list
    public void sharedTextGoesToPickedRoom() {
        Intent share = new Intent(app, MainChatActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Mira esto");
        LinkedParent.signIn(1);
        MainChatActivity activity = Robolectric.buildActivity(MainChatActivity.class, share).setup().get();
        settle();
        row(activity, R.id.recycleListGroup, 0).findViewById(R.id.rowGroup).performClick();
        settle();
        assertEquals("Mira esto", ((EditText) activity.findViewById(R.id.editWriteMessage)).getText().toString());
    }

    @Test // J19 + J28: the room's avatar is downloaded to the cache and then shown in the list
    public void roomAvatarDownloadedAndShown() {
        FirebaseStorage.getInstance("gs://x").getReference().child("avatar/" + ROOM + ".png").putBytes(png());
        MainChatActivity activity = ChatState.open(app);
        settle();
        assertNotNull(PhotoCache.getCachedFile(ROOM));
        CharSequence avatar = ((TextView) row(activity, R.id.recycleListGroup, 0).findViewById(R.id.txtAvatarGroup)).getText();
        assertEquals(1, ((Spanned) avatar).getSpans(0, avatar.length(), ImageSpan.class).length);
    }
}
