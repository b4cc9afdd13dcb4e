/*
 * Lists the user's chat rooms in a swipe-to-refresh list and keeps it in step with ChatNotifier.
 * reloadContacts refills the shared members list from the notifier's rooms, keeps only rooms with
 * a non-empty display name in ChatDatabase, and sorts them by that name ignoring case. It then
 * schedules a delayed adapter refresh and rebuilds the activity's member list from the stored
 * phones and their parents. The fragment registers as a listener in onResume and reloadContacts,
 * and removes itself in onDestroy. The host activity must be a MainChatActivity, since it is cast
 * to that type throughout.
 */
package app.chat.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.ChatNotifier;
import app.chat.ChatSyncListener;
import app.chat.ImageUploadCallback;
import app.common.SettingsStore;
import app.data.ChatDatabase;
import app.menu.MenuHelper;
import app.message.Member;
import app.sync.ParentList;
import app.sync.PhoneList;
import app.sync.ServiceManager;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.familychat.model.ChatMember;
import com.pelrelio.genio.R;
import com.pelrelio.parent.MainApp;
import com.pelrelio.sync.ParentData;
import com.pelrelio.sync.PhoneData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatGroupFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ChatSyncListener
{
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The adapter holds this same list, so reloadContacts changes it in place with clear and add;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<Member> members = new ArrayList<Member>();
    MenuHelper deleteDialog, leaveDialog;

    public GroupAdapter adapter = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * both runnables run on that thread.
     */
    private final Handler handler = new Handler();
    private Runnable reloadRunnable, refreshRunnable;

    public String pendingMessage = "";

    public ChatGroupFragment()
    {
        // Wrapping initSync in a Runnable lets it be queued on the handler and removed again by
        // removeCallbacks in onPause.
        refreshRunnable = () -> initSync();

        reloadRunnable = new Runnable() {
            @Override
            public void run() {
                // The adapter stays null if onCreateView threw before creating it, so the refresh
                // is skipped instead of failing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Builds ChatMember entries from every stored phone and the parents linked to it, then passes
     * them to the activity; any exception drops the whole rebuild and leaves the activity's list
     * as it was.
     */
    private void loadMembers()
    {
        try {
            Context context = getContext();

            // With no current user nothing is built and the activity keeps its previous members.
            if (MainApp.getCurrentUser() != null) {
                SettingsStore settings = SettingsStore.getInstance(context);

                ArrayList<ChatMember> menuHijos = new ArrayList<>();
                PhoneList phoneList = new PhoneList(context);
                ArrayList<PhoneData> queue = phoneList.getList();
                // Each phone adds one type 1 entry, with uid and alias looked up by its snumber;
                // phones are not checked for duplicates, so two phones with the same uid give two
                // entries.
                for (PhoneData phone : queue) {
                    String uid = settings.getHijoUid(phone.snumber);
                    String alias = settings.getHijoNombre(phone.snumber);

                    ChatMember menuItem = new ChatMember();
                    menuItem.name = alias;
                    menuItem.uid = uid;
                    // member taken from a phone
                    menuItem.type = 1;
                    menuHijos.add(menuItem);

                    ParentList parentList = new ParentList(context, phone.snumber);
                    ArrayList<ParentData> parentQueue = parentList.getList();
                    for (ParentData parent : parentQueue) {
                        // add each parent only once
                        boolean found = false;
                        // The check runs over all entries added so far, both phones and parents.
                        // If two phones both list parent P, P is added once as type 2, and a
                        // parent whose uid equals a phone's uid is not added at all.
                        for (ChatMember menuItem2 : menuHijos) {
                            if (menuItem2.uid.equals(parent.uid)) {
                                found = true;
                                break;
                            }
                        }
                        if (found == false)
                        {
                            ChatMember menuItem2 = new ChatMember();
                            menuItem2.uid = parent.uid;
                            menuItem2.name = parent.name;
                            // member taken from a parent
                            menuItem2.type = 2;
                            menuHijos.add(menuItem2);
                        }
                    }
                }

                // The list is handed over only while the fragment is attached to an activity.
                if (getActivity() != null) {
                    MainChatActivity act = (MainChatActivity)getActivity();
                    act.setMembers(menuHijos);
                }
            }
        } catch (Exception e) {
        }
    }

    private void initSync()
    {
        try {
            // The sync job is started only when no ServiceManager instance is returned.
            ServiceManager manager = ServiceManager.getInstance(getContext());
            if (manager == null)
                ServiceManager.startJob(getContext());
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        item.getItemId();

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated before the try block and returned even if setup throws, in which
        // case it shows no adapter.
        View view = inflater.inflate(R.layout.chat_fragment_group, container, false);

        try {
            ChatNotifier.getActiveInstance(getContext());

            recyclerView = (RecyclerView) view.findViewById(R.id.recycleListGroup);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
            refreshLayout.setOnRefreshListener(this);

            // A span count of 1 gives a single-column list.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new GroupAdapter((MainChatActivity)getActivity(), members, this);
            recyclerView.setAdapter(adapter);

            // Fills the list once the adapter is set, so the first notify has data to show.
            reloadContacts();

            // Both progress dialogs are built non-cancelable, so the user cannot dismiss them.
            deleteDialog = (MenuHelper) new MenuHelper(getContext())
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_dialog_delete_group)
                    .setMessage("Deleting....")
                    .setColor(R.color.colorAccent);

            leaveDialog = (MenuHelper) new MenuHelper(getContext())
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_dialog_delete_group)
                    .setMessage("Group leaving....")
                    .setColor(R.color.colorAccent);
        } catch (Exception e) {

        }

        return view;
    }

    @Override
    public void onRefresh() {
        // Asks the activity to send pending phones; the spinner stops on either callback, but the
        // list is reloaded only on success.
        try {
            MainChatActivity act = (MainChatActivity)getActivity();
            if (act != null) {
                act.sendPendingPhones(new ImageUploadCallback() {
                    @Override
                    public boolean onFailure() {
                        try {
                            refreshLayout.setRefreshing(false);
                        } catch (Exception e) {

                        }
                        return false;
                    }

                    @Override
                    public void onSuccess() {
                        try {
                            refreshLayout.setRefreshing(false);
                            reloadContacts();
                        } catch (Exception e) {

                        }
                    }
                });
            } else {
                // With no activity there is nothing to send, so the spinner is stopped at once
                // instead of spinning forever.
                refreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try {
            // onPause sets the current user id to null and cancels both pending runnables. onResume
            // sets the id back to an empty string.
            ChatNotifier.setCurrentUserId(null);
            handler.removeCallbacks(reloadRunnable);
            handler.removeCallbacks(refreshRunnable);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try {
            ChatNotifier notifier = ChatNotifier.getActiveInstance(getContext());
            if (notifier != null)
            {
                notifier.removeListener(this);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try {
            MainChatActivity act = (MainChatActivity)getActivity();
            if (act != null) {
                // Sets the current chat id to an empty string and the toolbar title to the list's
                // title.
                act.setCurrentChatId("");
                act.setToolbarTitle(getString(R.string.mensajes));
                act.setHomeAsUpEnabled(true);
                new Handler();
            }

            // reload list
            handler.removeCallbacks(reloadRunnable);
            // onResume schedules the same coalesced reload as reloadContacts, so the list is refreshed
            // 500 ms later.
            handler.postDelayed(reloadRunnable, 500);

            ChatNotifier notifier = ChatNotifier.getActiveInstance(getContext());
            if (notifier != null)
            {
                // Registers with an empty string as the second argument, the same value
                // reloadContacts passes.
                notifier.addListener(this, "");
            }

            ChatNotifier.setCurrentUserId( "");
        } catch (Exception e) {

        }
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onCleared()
    {
        // A cleared notification state triggers a full rebuild of the room list and the members.
        reloadContacts();
    }

    @Override
    public void setFilter(String filter)
    {
        // Only stores the given text in pendingMessage; the list is not filtered or reloaded here.
        this.pendingMessage = filter;
    }

    @Override
    public void onRoomChanged(String id)
    {
        try {
            // Any room change rebuilds the whole list rather than updating one row.
            reloadContacts();
        } catch (Exception e) {

        }
    }

    @Override
    public void reloadContacts()
    {
        try {
            ChatDatabase db = ChatDatabase.getInstance(getContext());
            ChatNotifier chatNotifier = ChatNotifier.getActiveInstance(getContext());
            if(chatNotifier != null)
            {
                // Re-registering on every reload keeps the fragment listening even when this runs
                // before onResume.
                chatNotifier.addListener(this, "");

                ArrayList<Member> rooms = chatNotifier.getRooms();
                members.clear();
                for(Member repo : rooms)
                {
                    // A room whose display name is an empty string is left out, so a room with no
                    // saved name does not show up.
                    if (!db.getDisplayName(repo.id).equals("")) {
                        members.add(repo);
                    }
                }

                Collections.sort(members, new Comparator<Member>() {
                    @Override
                    public int compare(Member s1, Member s2) {
                        try {
                            // Names are read from the database again for each comparison; if a
                            // read throws, the pair counts as equal and keeps its place relative
                            // to the other.
                            return db.getDisplayName(s1.id).toLowerCase().compareTo(db.getDisplayName(s2.id).toLowerCase());
                        } catch (Exception e) {
                        }

                        return 0;
                    }
                });

                // reload list
                handler.removeCallbacks(reloadRunnable);
                handler.postDelayed(reloadRunnable, 500);
            }
            // Runs even when no ChatNotifier is active, so the activity's members are refreshed
            // without the room list.
            loadMembers();
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        try {
            // Only passes the result to the superclass; any exception it throws is dropped.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }
    }
}
