package com.pelrelio.familychat;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.chat.ChatSync;
import app.chat.ImageUploadCallback;
import app.chat.PhotoCache;
import app.chat.group.BaseFragment;
import app.chat.group.ChatActivity;
import app.chat.group.ChatGroupFragment;
import app.chat.group.ChatInfoFragment;
import app.chat.group.FriendsFragment;
import app.sync.AuthManager;
import app.sync.DeviceApi;
import app.sync.IconDownloader;
import app.sync.PhoneList;
import app.sync.FirebaseSync;
import app.sync.ServiceManager;
import app.sync.SyncListener;
import app.sync.TaskCallback;
import app.sync.ValueListener;
import app.ui.BackListener;
import app.ui.ButtonLabels;
import app.ui.LoadingIndicator;
import com.pelrelio.familychat.model.ChatMember;
import com.pelrelio.familychat.ui.CustomViewPager;
import com.pelrelio.genio.R;
import com.pelrelio.sync.PhoneData;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.data.ChatDatabase;
import app.common.AppUtils;
import app.common.SettingsStore;
import app.message.Member;
import app.util.ImageUtils;

public class MainChatActivity extends AppCompatActivity implements PhotoCache.CacheListener,BackListener {
    private static String logTag = "MainChatActivity";
    private TabLayout tabLayout = null;
    private LoadingIndicator loadingIndicator = null;
    private MenuItem profileMenuItem =null;
    private MenuItem changeAvatarMenuItem =null;
    private MenuItem clearAvatarMenuItem =null;
    private MenuItem cameraAvatarMenuItem =null;
    private ImageView avatarImage = null;
    private TextView titleText = null;
    private TextView subtitleText = null;
    private RelativeLayout mainBase = null;
    private CoordinatorLayout appBase = null;
    private TextView actionBarTitleView = null;
    private BaseFragment currentFragment = null;
    /**
     * An empty string means no chat room is open.
     */
    private String currentChatId = "";
    private String intentId = "";
    private BaseFragment pendingFragment = null;
    private ChatGroupFragment groupFragment = null;
    private FriendsFragment friendFragment = null;
    private ChatActivity chatRoomFragment = null;
    private ChatInfoFragment infoFragment = null;
    private CustomViewPager viewPager;
    private ChatPagerAdapter pagerAdapter;
    private String pendingSharedText = "";
    private Handler handler = new Handler();
    /**
     * This instance is shared with the info fragment, so it is refilled in place and never
     * replaced.
     */
    private ArrayList<ChatMember> members = new ArrayList<>();
    private ServiceManager session = null;
    // Hands shared text to the visible chat fragment, retrying until one is shown
    private Runnable pendingSendTask = () -> {
        // The loop ends only when pendingSharedText is empty. It retries every 500 ms while no
        // fragment is current or the current one is neither the group list nor the chat room.
        // onPause clears the text and removes the callback, which is the only other way it stops.
        try {
            if (pendingSharedText != null && !pendingSharedText.equals("")) {
                if (currentFragment != null) {
                    if (currentFragment instanceof ChatGroupFragment) {
                        currentFragment.setFilter(pendingSharedText);
                        pendingSharedText = "";
                    } else if (currentFragment instanceof ChatActivity) {
                        currentFragment.setFilter(pendingSharedText);
                        pendingSharedText = "";
                    } else {
                        handler.postDelayed(this.pendingSendTask, 500);
                    }
                } else {
                    handler.postDelayed(this.pendingSendTask, 500);
                }
            }
        }catch(Exception ig){}
    };

    /**
     * The loading indicator is stopped on success, failure and exception alike. Only success
     * refreshes the group list.
     */
    private void sendToNumber(String chatId,String number){
        try {
            String pin = SettingsStore.getInstance(MainChatActivity.this).getHijoUidReverse(chatId);
            loadingIndicator.show();
            DeviceApi.notifyMembers(MainChatActivity.this, number, pin, new ArrayList<>(), new DeviceApi.ActionCallback() {
                @Override
                public void onFailure() {
                    try {
                        loadingIndicator.dismiss(true);
                    }catch(Exception ig){}
                }

                @Override
                public void onSuccess() {
                    try {
                        loadingIndicator.dismiss(true);
                        groupFragment.onRefresh();
                    }catch(Exception ig){}
                }
            });
        }
        catch(Exception e){
            if(loadingIndicator!=null){
                loadingIndicator.dismiss(true);
            }
        }
    }


    /**
     * Order matters: an open chat room or info page goes back to the group list, and the group
     * list closes the activity. If any fragment field is null, the exception is swallowed and
     * false is returned, so onBackPressed falls back to the default behaviour.
     */
    private boolean handleBack(){
        boolean retValue = false;
        try {
            if (chatRoomFragment.canGoBack()) {
                goHome();
                return true;
            }
            if(groupFragment.canGoBack()){
               finish();
                return true;
            }
            if(infoFragment.canGoBack()){
                goHome();
                return true;
            }
        }catch(Exception e){}
        return retValue;
    }

    /**
     * The dialog layout is shared, with its input field hidden. On failure the dialog stays open
     * so the action can be repeated. It closes on success or on an exception.
     */
    private void showConfirmDialog(String chatId){
        try {
            Dialog verdialog = new Dialog(this);
            verdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            verdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            verdialog.setCancelable(true);
            verdialog.setContentView(R.layout.dialogo_nuevoregistro);
            TextView titulo = (TextView) verdialog.findViewById(R.id.txtTitulo);
            titulo.setText(R.string.confirm);
            TextView test = verdialog.findViewById(R.id.txtMsg);
            test.setText(R.string.areyousurenorm);
            EditText nuevo = verdialog.findViewById(R.id.nuevoRegistro);
            nuevo.setVisibility(View.GONE);
            Button aceptar = (Button) verdialog.findViewById(R.id.btnOk);
            ButtonLabels.setYesButton(this,aceptar);
            aceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ChatDatabase db = ChatDatabase.getInstance(MainChatActivity.this);
                        loadingIndicator.show();
                        String numbers = db.getPhoneFor(chatId);
                        DeviceApi.notifyDevice(MainChatActivity.this, numbers, new DeviceApi.ActionCallback() {
                            @Override
                            public void onFailure() {
                                try {
                                    loadingIndicator.dismiss(true);
                                }catch(Exception ig){}
                            }

                            @Override
                            public void onSuccess() {
                                try {
                                    loadingIndicator.dismiss(true);
                                    verdialog.dismiss();
                                    groupFragment.onRefresh();
                                }catch(Exception ig){}
                            }
                        });
                    }
                    catch(Exception e){
                        loadingIndicator.dismiss(true);
                        verdialog.dismiss();
                    }
                }
            });
            Button cancelar = (Button) verdialog.findViewById(R.id.btnCancel);
            ButtonLabels.setNoButton(this,cancelar);
            cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verdialog.dismiss();
                }
            });
            verdialog.show();
        }catch(Exception e){}
    }

    /**
     * The chatId passed in is used both as the lookup key and as the target of the rename. Only on
     * success is the new name pushed into the info fragment.
     */
    private void showInviteDialog(String numbers){
        try {
                ChatDatabase db = ChatDatabase.getInstance(this);
                String user = db.getDisplayName(numbers);
                showUsernameDialog(numbers, user, new ValueListener() {
                    @Override
                    public void onResult(String value) {
                        loadingIndicator.show();
                        ChatSync.updateUserName(numbers, value, new TaskCallback() {
                            @Override
                            public void onSuccess() {
                                try {
                                    loadingIndicator.dismiss(true);
                                    infoFragment.updateNameIfMatches(numbers, value);
                                }catch(Exception ig){}
                            }

                            @Override
                            public void onFailure() {
                                try {
                                    loadingIndicator.dismiss(true);
                                }catch(Exception ig){}

                            }
                        });
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
        }catch(Exception e){}
    }

    /**
     * The page switch happens even when infoFragment is null.
     */
    private void showInfoWithId(String chatId){
        try {
            if(infoFragment!=null) {
                infoFragment.setChatUserId(chatId);
                infoFragment.setChatMembers(members);
                infoFragment.reloadContacts();
            }
            viewPager.setCurrentItem(3);
        }catch(Exception ignored){}
    }




    /**
     * The first attempt is deferred 100 ms rather than run inline, so it happens after the current
     * message has been handled.
     */
    private void schedulePendingSend(){
        handler.postDelayed(pendingSendTask, 100);
    }



    private ArrayList<PhoneData> pendingPhones = null;
    private ImageUploadCallback onFinishedCallback = null;


    private void setupTabs(){
        try {
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorIndivateTab));
            setupViewPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);
            setTabIcons();
        }catch(Exception e){}
    }

    /**
     * Input is trimmed. Blank input reports onCanceled but leaves the dialog open. Cancel closes
     * it and reports onCanceled, and so does any failure while building it. listener may be null.
     */
    private void showUsernameDialog(String of,String name, final ValueListener listener){
        try {
            final Dialog verdialog = new Dialog(this);
            try {
                verdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            catch(Exception e){
                Log.d(logTag, Log.getStackTraceString(e));
            }
            verdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            verdialog.setCancelable(true);
            verdialog.setContentView(R.layout.dialogo_username);
            TextView titulo = (TextView) verdialog.findViewById(R.id.txtTitulo);
            titulo.setVisibility(View.GONE);
            TextView msg = (TextView) verdialog.findViewById(R.id.txtMsg);
            msg.setText(R.string.nombre);
            final EditText set = (EditText) verdialog.findViewById(R.id.nuevoRegistro);
            try {
                set.setText(name);
            }
            catch(Exception e){
                Log.d(logTag, Log.getStackTraceString(e));
            }
            Button aceptar = (Button) verdialog.findViewById(R.id.btnOk);
            ButtonLabels.setSaveButton(this,aceptar);
            aceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = set.getText().toString().trim();
                    // Matching the empty pattern is the same as an empty check on the trimmed
                    // text.
                    if (!text.matches("")) {
                        if (listener != null) listener.onResult(text);
                        verdialog.dismiss();
                    } else {
                        if (listener != null) listener.onCanceled();

                    }
                }
            });
            Button cancelar = (Button) verdialog.findViewById(R.id.btnCancel);
            ButtonLabels.setCancelButton(this,cancelar);
            cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verdialog.dismiss();
                    if (listener != null) listener.onCanceled();
                }
            });

            verdialog.show();
        }catch(Exception e){
            if(listener!=null){
                listener.onCanceled();
            }
        }
    }



    private void loadDefaultAvatar() {
        try {
            Resources resources = getResources();
            Bitmap sourceBitmap = BitmapFactory.decodeResource(resources, R.drawable.vacio);
            int color = resources.getColor(R.color.colorAccent2);
            int bar = (int) resources.getDimension(R.dimen.avatar_circle_bar);
            int dp = ImageUtils.dpToPx(48.0f, this);
            Bitmap bitmap = ImageUtils.scaleBitmap(sourceBitmap, dp, dp);
            bitmap = ImageUtils.circleWithBorder(this, bitmap, color, bar);
            avatarImage.setImageBitmap(bitmap);
        }catch(Exception ex){}
    }

    /**
     * The source is scaled to a 48 dp square before being cut to a circle with a border of
     * avatar_circle_bar thickness.
     */
    private void setAvatar(Bitmap sourceBitmap){
        final Resources resources = getResources();
        int color = resources.getColor(R.color.colorAccent2);
        int bar = (int)resources.getDimension(R.dimen.avatar_circle_bar);
        int dp = ImageUtils.dpToPx(48.0f,this);
        Bitmap bitmap = ImageUtils.scaleBitmap(sourceBitmap,dp,dp);
        bitmap = ImageUtils.circleWithBorder(this,bitmap,color,bar);
        avatarImage.setImageBitmap(bitmap);
    }


    private void setupTransitions(){
        Slide slideTransition = new Slide();
        slideTransition.setSlideEdge(Gravity.LEFT);
        slideTransition.setDuration(400);
        slideTransition.setInterpolator(new DecelerateInterpolator());
        getWindow().setExitTransition(slideTransition);
        getWindow().setEnterTransition(slideTransition);
    }

    private void setTabIcons() {
        try {
            int[] iconos = {
                    R.drawable.ic_tab_group,
                    R.drawable.ic_tab_infor,
                    R.drawable.ic_signup,
            };
            tabLayout.getTabAt(0)
                    .setIcon(iconos[0]);
            tabLayout.getTabAt(1)
                    .setIcon(iconos[1]);
        }catch(Exception e){}
    }

    /**
     * Fragments are added in a fixed order that the rest of the class relies on: group is page 0,
     * friends 1, chat room 2, info 3. goHome, openChatRoom and showInfoWithId/showProfile jump to
     * those indexes. Nothing is added when the user is not logged in, so the adapter stays empty.
     * The null checks keep a repeated call from adding a fragment twice.
     */
    private void setupViewPager(CustomViewPager viewPager) {
        try {
            boolean logged = AuthManager.isLoggedIn();
            if(pagerAdapter==null) {
                pagerAdapter = new MainChatActivity.ChatPagerAdapter(getSupportFragmentManager());
            }
            if(logged) {
                if(groupFragment==null) {
                    groupFragment = new ChatGroupFragment();
                    pagerAdapter.addFragment(groupFragment, "GROUP");
                }
            }
            if(logged) {
                if(friendFragment==null) {
                    friendFragment = new FriendsFragment();
                    pagerAdapter.addFragment(friendFragment, "FRIEND");
                }
            }
            if(logged) {
                if(chatRoomFragment==null) {
                    chatRoomFragment = new ChatActivity();
                    pagerAdapter.addFragment(chatRoomFragment, "CHATROOM");
                }
            }
            if(logged) {
                if(infoFragment==null) {
                    infoFragment = new ChatInfoFragment();
                    pagerAdapter.addFragment(infoFragment, "INFO");
                }
            }
            viewPager.setAdapter(pagerAdapter);
            // With paging off, pages change only through setCurrentItem calls in this class.
            viewPager.setPagingEnabled(false);
            // A limit of 4 on each side keeps all four pages alive, so the fragment fields stay
            // attached while another page is shown.
            viewPager.setOffscreenPageLimit(4);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int position) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        boolean isGroup = pagerAdapter.getItem(position) instanceof ChatGroupFragment;
                    }catch(Exception e){}
                }
            });


            this.viewPager.setCurrentItem(0);
        }catch(Exception ex){}
    }

    class ChatPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public ChatPagerAdapter(FragmentManager fm) {
            super(fm, 1);
        }

        /**
         * A position beyond the number of added fragments throws.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * No page titles are returned.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * The avatar and subtitle are shown only for a chat room with a non-empty chat id. In every
     * other case the title goes back to 20 sp normal and the subtitle is hidden. A cached drawable
     * that is not a BitmapDrawable throws on the cast and ends in the default avatar.
     */
    private void updateHeader(){
        try {
            boolean isGroup = currentFragment instanceof ChatActivity;
            appBase.setPadding(5,5,5,5);
            mainBase.setPadding(10,10,10,10);
            if(avatarImage!=null) {
                if(currentFragment instanceof ChatActivity) {
                    String chatId = ((ChatActivity)currentFragment).getChatUserId();
                    if(!chatId.equals("")){
                        Resources resources = getResources();
                        ChatDatabase db = ChatDatabase.getInstance(this);
                        Member member = db.getMember(chatId);
                        Drawable drawable = PhotoCache.getDrawable(this, chatId, member == null || member.kind == 0, true);
                        Bitmap bitmap = null;
                        if (drawable == null)
                            bitmap = BitmapFactory.decodeResource(resources, R.drawable.vacio);
                        else {
                            bitmap = ((BitmapDrawable) drawable).getBitmap();
                        }
                        // setAvatar has no try block of its own, so its failures land in the catch
                        // below.
                        setAvatar(bitmap);
                        avatarImage.setVisibility(View.VISIBLE);
                        titleText.setTextSize(14);
                        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
                        subtitleText.setVisibility(View.VISIBLE);
                        return;
                    }
                    else{
                        avatarImage.setVisibility(View.GONE);
                        titleText.setTextSize(20);
                        titleText.setTypeface(titleText.getTypeface(), Typeface.NORMAL);
                    }
                }
                else {
                    avatarImage.setVisibility(View.GONE);
                    titleText.setTextSize(20);
                    titleText.setTypeface(titleText.getTypeface(), Typeface.NORMAL);

                }
                subtitleText.setVisibility(View.GONE);
            }
        }catch(Exception e){
            try{
                loadDefaultAvatar();
            }
            catch(Exception ex){}
        }
    }

    /**
     * The list is consumed from the front, one subscription at a time, with the next entry started
     * from sendListener. On an empty list the callback is invoked at once with onSuccess and
     * cleared.
     */
    public void sendPendingPhones(ImageUploadCallback callback){
        try {
            onFinishedCallback = callback;
            PhoneList list = new PhoneList(this);
            pendingPhones = list.getList();
            if (pendingPhones.size() == 0) {
                if (onFinishedCallback != null) {
                    onFinishedCallback.onSuccess();
                    onFinishedCallback = null;
                }
                return;
            }
            PhoneData pn = pendingPhones.get(0);
            pendingPhones.remove(0);
            FirebaseSync.subscribe(this,pn.getSnumber(),true,sendListener);
        }catch(Exception e){}
    }

    // Walks through the pending phone list one number at a time
    private SyncListener sendListener = new SyncListener() {

        @Override
        public void onReady() {

        }

        // The listener is removed before the next number is subscribed, so at most one
        // subscription is active. The callback is cleared after firing so it runs once per queue.
        @Override
        public void onUpdated() {
            try {
                FirebaseSync.unsubscribe(sendListener);
                if (pendingPhones.size() == 0) {
                    if (onFinishedCallback != null) {
                        onFinishedCallback.onSuccess();
                        onFinishedCallback = null;
                    }
                } else {
                    PhoneData pn = pendingPhones.get(0);
                    pendingPhones.remove(0);
                    FirebaseSync.subscribe(MainChatActivity.this, pn.getSnumber(), true, sendListener);
                }
            }catch(Exception ignored){
                pendingPhones = null;
                FirebaseSync.unsubscribe(sendListener);
            }
        }

        @Override
        public void onCompleted() {
        }

        // A cancelled number is treated like a finished one: the queue moves on, so one
        // cancellation does not stop the remaining numbers.
        @Override
        public void onCanceled() {
            try {
                FirebaseSync.unsubscribe(sendListener);
                if (pendingPhones.size() == 0) {
                    if (onFinishedCallback != null) {
                        onFinishedCallback.onSuccess();
                        onFinishedCallback = null;
                    }
                } else {
                    PhoneData pn = pendingPhones.get(0);
                    pendingPhones.remove(0);
                    FirebaseSync.subscribe(MainChatActivity.this, pn.getSnumber(), true, sendListener);
                }
            }catch(Exception ignored){
                pendingPhones = null;
                FirebaseSync.unsubscribe(sendListener);
            }
        }
    };



    /**
     * Only commands 1 to 4 do anything; other values are ignored. For command 1, the text typed in
     * the dialog is passed on as the number.
     */
    public void handleMenuAction(String chatId, int command) {
        switch (command) {
            case 1:
                showUsernameDialog(chatId,"", new ValueListener() {

                    @Override
                    public void onResult(String value) {
                        sendToNumber(chatId,value);
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
                break;
            case 2:
                showInfoWithId(chatId);
                break;
            case 3:
                showConfirmDialog(chatId);
                break;
            case 4:
                showInviteDialog(chatId);
                break;
        }

    }

    /**
     * An empty chat id means no chat room is open; getCurrentChatId returns "" from here on.
     */
    public void goHome(){
        setCurrentChatId("");
        if(groupFragment!=null){
            groupFragment.reloadContacts();
        }
        viewPager.setCurrentItem(0);
    }

    public String getCurrentChatId(){
        return currentChatId;
    }

    /**
     * The type argument is not used. Only the info and group pages reload; the chat room header is
     * not refreshed here.
     */
    @Override
    public void onCacheUpdated(String type){
        try {
            if (currentFragment instanceof ChatInfoFragment) {
                currentFragment.reloadContacts();
            }
            if (currentFragment instanceof ChatGroupFragment) {
                currentFragment.reloadContacts();
            }
        }catch(Exception e){}
    }

    public void showProfile(){
        if(infoFragment!=null) {
            infoFragment.setChatUserId(AuthManager.getUserEmail());
            infoFragment.reloadContacts();
        }
        viewPager.setCurrentItem(3);
    }
    /**
     * Subtitle names are joined with ", ", and empty names are skipped. The own email is shown
     * with the own name. For example, the own name "Ana", a member with no name and "Luis" give
     * "Ana, Luis".
     */
    public void openChatRoom(String chatId, String title){
         setCurrentChatId(chatId);
         if(chatRoomFragment!=null){
             chatRoomFragment.updateChatTarget(chatId,title);
         }
         ChatDatabase db = ChatDatabase.getInstance(this);
         ArrayList<String> items = db.getMembers(chatId);
         String names = "";
         for(String item:items){
             String name = item.equals(AuthManager.getUserEmail())?db.getOwnName():db.getDisplayName(item).trim();
             if(!name.equals("")){
                 if(!names.equals("")){
                     names += ", ";
                 }
                 names += name;
             }
         }
         setSubtitle(names);
         viewPager.setCurrentItem(2);
    }

    /**
     * The exit animation is set after super.finish, so it applies to this close.
     */
    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }
    /**
     * The cache listener is registered only between onStart and onStop, so a stopped activity
     * receives no cache updates.
     */
    @Override protected void onStart() {
        super.onStart();
        try {
            PhotoCache.addListener(this);
        } catch (Exception e) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            PhotoCache.removeListener(this);
        } catch (Exception e) {}
    }


    /**
     * updateHeader and updateMenuVisibility read currentFragment, so they run after the assignment.
     */
    public void setCurrentFragment(BaseFragment fragment){
         updateMenuVisibility();
         currentFragment = fragment;
         updateMenuVisibility();
         updateHeader();
    }

    public void setCurrentChatId(String id){
        currentChatId = id;
    }

    /**
     * Elements are copied into the activity's own list, which is the instance handed to the info
     * fragment. A null argument throws after the clear, leaving the list empty.
     */
    public void setMembers(ArrayList<ChatMember> members){
        try {
            this.members.clear();
            for (ChatMember item : members) {
                this.members.add(item);
            }
            if (infoFragment != null) {
                infoFragment.setChatMembers(this.members);
            }
        }catch(Exception ignored){}
    }


    /**
     * The up arrow is tinted with colorAccent using SRC_ATOP, which keeps the icon's shape.
     */
    public void setHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if(enabled){
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_back2);
            upArrow.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        else{
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }
    public void setSubtitle(String s){
        subtitleText.setText(s);
    }
    public void setHeaderTitle(String s){
        titleText.setText(s);
    }
    public void setToolbarTitle(String s){
        actionBarTitleView.setText(s);
    }
    /**
     * Default back handling runs only when handleBack did not consume the event.
     */
    @Override
    public void onBackPressed(){
        try {
            if(!handleBack()) {
                super.onBackPressed();
            }
        }
        catch(Exception e){}
    }

    @Override
    public void onBackPressed2() {

    }

    /**
     * true is returned even when handleBack handled nothing.
     */
    @Override
    public boolean onSupportNavigateUp() {
        handleBack();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView. It lets the Slide transitions set in setupTransitions
        // take effect.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_main);
        setupTransitions();
        IconDownloader.init(this.getApplicationContext());
        PhotoCache.init(this.getApplicationContext());
        session = ServiceManager.getInstanceOrRedirect(this);
        ServiceManager.setAutoUpdate(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
           // If anything in this block throws, every view after that point stays null. Later
           // methods that use those views then fail inside their own try blocks.
           if( toolbar != null) {
               setSupportActionBar(toolbar);
               getSupportActionBar().setTitle(getResources().getString(R.string.familychat_title));
           }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            View decorView = getWindow().getDecorView();
            final int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(uiOptions);


            ActionBar actionBar = getSupportActionBar();
            actionBarTitleView = new TextView(this);
            ViewGroup.MarginLayoutParams layoutParams2 = new ActionBar.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            actionBarTitleView.setLayoutParams(layoutParams2);
            actionBarTitleView.setText(getString(R.string.mensajes));
            actionBarTitleView.setTextColor(getResources().getColor(R.color.colorAccent));
            actionBarTitleView.setGravity(Gravity.LEFT);
            // This is a 30 dp margin using the system display density. For example, at density 3.0
            // it is 90 px.
            layoutParams2.rightMargin = (int) (30 * Resources.getSystem().getDisplayMetrics().density);
            actionBarTitleView.setLayoutParams(layoutParams2);
            actionBarTitleView.setTextSize(24);
            actionBarTitleView.setMaxLines(1);
            actionBarTitleView.setEllipsize(TextUtils.TruncateAt.END);
            Typeface tf2 = AppUtils.getBarlowBoldFont(this);
            actionBarTitleView.setTypeface(tf2);
            // setDisplayOptions with a single flag replaces all display options, which hides the
            // default title in favour of the custom view. It also clears home-as-up, which is why
            // it is enabled again below.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarTitleView);
            avatarImage = (ImageView) toolbar.findViewById(R.id.logoBar);
            titleText = (TextView) toolbar.findViewById(R.id.logoTitle);
            subtitleText = (TextView) toolbar.findViewById(R.id.logoSubTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            viewPager = (CustomViewPager) findViewById(R.id.viewpager);
            appBase = (CoordinatorLayout) findViewById(R.id.appBase);
            mainBase = findViewById(R.id.mainBase);
            loadingIndicator = new LoadingIndicator(this,this);

        }catch(Exception e){}
        setupTabs();
        // The launch intent goes through the same path as re-delivered intents, so shared text and
        // the "id" extra are handled on first start too.
        onNewIntent(getIntent());
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu_main, menu);
        profileMenuItem = menu.findItem(R.id.mnuProfile);
        changeAvatarMenuItem = menu.findItem(R.id.mnuChangeAvatar);
        clearAvatarMenuItem = menu.findItem(R.id.mnuClearAvatar);
        cameraAvatarMenuItem = menu.findItem(R.id.mnuCameraAvatar);
        // Visibility is applied as soon as the menu exists, since setCurrentFragment may have run
        // before the items were found.
        updateMenuVisibility();
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            FirebaseSync.unsubscribe(sendListener);
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * Only an ACTION_SEND of type text/plain queues shared text. A missing EXTRA_TEXT is
     * normalised to "" and schedules nothing.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
            final String action = intent.getAction();
            final String type = intent.getType();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("id")) {
                    intentId = extras.getString("id");
                }
            }
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    try {
                        pendingSharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if(pendingSharedText==null) pendingSharedText ="";
                        if (!pendingSharedText.equals("")) {
                            schedulePendingSend();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
    }

    /**
     * A null current focus makes the keyboard hide throw. That is ignored and back handling still
     * runs. Avatar items act only while the info page is current.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.home:
                case android.R.id.home:
                case R.id.homeAsUp: {
                    try {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    catch(Exception ignored){}
                    handleBack();
                }
                break;
                case R.id.mnuProfile:
                    showProfile();
                    break;
                case R.id.mnuChangeAvatar: {
                    if(currentFragment instanceof ChatInfoFragment){
                        ((ChatInfoFragment)currentFragment).showGalleryDialog();
                    }
                }
                break;
                case R.id.mnuCameraAvatar: {
                    if(currentFragment instanceof ChatInfoFragment){
                        ((ChatInfoFragment)currentFragment).showCameraDialog();
                    }
                }
                break;
                case R.id.mnuClearAvatar: {
                    if(currentFragment instanceof ChatInfoFragment){
                        ((ChatInfoFragment)currentFragment).showClearAvatarDialog();
                    }
                }
                break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }catch(Exception e){}
        return true;
    }

    /**
     * Any shared text not yet delivered is dropped here, together with the pending retry.
     */
    @Override
    public void onPause() {
        try {
            pendingSharedText = "";
            handler.removeCallbacks(pendingSendTask);
        }
        catch(Exception e){}
        super.onPause();

    }

    /**
     * Menu items are null until onCreateOptionsMenu has run. The profile item shows only on the
     * group page, and the avatar items only on the info page.
     */
    public void updateMenuVisibility() {
        try {
            if(profileMenuItem!=null){
                if(currentFragment instanceof ChatGroupFragment){
                    profileMenuItem.setVisible(true);
                }
                else{
                    profileMenuItem.setVisible(false);
                }
            }
            if(changeAvatarMenuItem!=null){
                if(currentFragment instanceof ChatInfoFragment){
                    changeAvatarMenuItem.setVisible(true);
                }
                else{
                    changeAvatarMenuItem.setVisible(false);
                }
            }
            if(clearAvatarMenuItem!=null){
                if(currentFragment instanceof ChatInfoFragment){
                    clearAvatarMenuItem.setVisible(true);
                }
                else{
                    clearAvatarMenuItem.setVisible(false);
                }
            }
            if(cameraAvatarMenuItem!=null){
                if(currentFragment instanceof ChatInfoFragment){
                    cameraAvatarMenuItem.setVisible(true);
                }
                else{
                    cameraAvatarMenuItem.setVisible(false);
                }
            }
        }
        catch(Exception torino){}
    }
}
