package app.chat.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.genio.R;

import java.util.ArrayList;

import app.chat.ChatNotifier;
import app.chat.PhotoCache;
import app.common.SettingsStore;
import app.data.ChatDatabase;
import app.message.Member;
import app.sync.AuthManager;
import app.util.ImageUtils;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Member> groups;
    private MainChatActivity activity;
    private ChatGroupFragment listener;
    private static Context appContext;

    public GroupAdapter(MainChatActivity activity, ArrayList<Member> groups, ChatGroupFragment chatGroupFragment) {
        this.activity = activity;
        this.listener = chatGroupFragment;
        this.appContext = activity.getApplicationContext();
        this.groups = groups;
    }

    @Override
    public int getItemCount() {
        try {
            return this.groups.size();
        } catch (Exception ee) {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(appContext)
                .inflate(R.layout.chat_rc_item_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        boolean activeChat = true;
        try {
            Context context = viewHolder.itemView.getContext();
            SettingsStore settingsStore = SettingsStore.getInstance(context);
            ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
            final GroupViewHolder holder = (GroupViewHolder) viewHolder;
            final Member userHeader = this.groups.get(position);
            final String roomUid = userHeader.id;
            String childAccountUid = settingsStore.getHijoUidReverse(roomUid);

            try {
                if (!childAccountUid.equals("")) {
                    activeChat = settingsStore.isExisteChat(childAccountUid);
                }
                final ArrayList<String> members = chatDatabase.getMembers(roomUid);
                activeChat = (activeChat && members.size() > 1) || settingsStore.isDemo();

                String name = chatDatabase.getGroupName(roomUid);
                if (name != null && !name.equals("") && name.length() > 0) {
                    int backgroundColor = 0;
                    if (activeChat) {
                        backgroundColor = holder.itemView.getContext().getResources().getColor(android.R.color.white);
                        holder.cardView.setEnabled(true);

                        if (holder.cardView instanceof CardView)
                            ((CardView) holder.cardView).setCardBackgroundColor(backgroundColor);
                    } else {
                        backgroundColor = holder.itemView.getContext().getResources().getColor(android.R.color.darker_gray);
                        holder.cardView.setEnabled(false);

                        if (holder.cardView instanceof CardView)
                            ((CardView) holder.cardView).setCardBackgroundColor(backgroundColor);
                    }


                    if (holder.membersView != null) {
                        String memberList = "";
                        for (String m : members) {
                            String memberName = "";
                            if (m.equals(AuthManager.getUserEmail())) {
                                memberName = chatDatabase.getOwnName();
                            } else {
                                String displayName = chatDatabase.getDisplayName(m).trim();
                                if (!displayName.equals(""))
                                    memberName = displayName;
                            }
                            if (!memberName.equals("") && !roomUid.equals(m)) {
                                if (!memberList.equals("")) {
                                    memberList += ", ";
                                }
                                memberList += memberName;
                            }
                        }
                        holder.membersView.setText(memberList);

                        if (memberList.equals("")) {
                            holder.membersView.setVisibility(View.GONE);
                        } else {
                            holder.membersView.setVisibility(View.VISIBLE);
                        }
                    }

                    holder.nameView.setText(name);


                    holder.avatarView.setTextSize(42);
                    int width = ImageUtils.dpToPx(64, holder.avatarView.getContext());
                    holder.avatarView.setWidth(width);
                    holder.avatarView.setHeight(width);


                    final boolean isUser = userHeader.kind == 0;
                    final BitmapDrawable rectDrawable = (BitmapDrawable) PhotoCache.getDrawable(holder.itemView.getContext(), roomUid, isUser, false);
                    final Bitmap avatar;

                    boolean freshInCache = PhotoCache.isCachedFresh(holder.itemView.getContext(), roomUid);

                    if (rectDrawable != null && !freshInCache) {
                        final int borderColor = holder.itemView.getContext().getResources().getColor(R.color.colorAccent2);
                        final int borderWidth = (int) holder.itemView.getContext().getResources().getDimension(R.dimen.avatar_circle);
                        final int avatarHeight = ImageUtils.dpToPx(64, holder.itemView.getContext());
                        Bitmap avatarTmp = rectDrawable.getBitmap();
                        avatarTmp = ImageUtils.scaleBitmap(avatarTmp, avatarHeight, avatarHeight);
                        avatar = ImageUtils.addBorder(holder.itemView.getContext(), avatarTmp, borderColor, borderWidth);

                        // Show the avatar bitmap as an image span inside the text view
                        final ImageSpan imageSpan = new ImageSpan(holder.itemView.getContext(), avatar);
                        String text = " ";
                        final SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append(text);
                        builder.setSpan(
                                imageSpan,
                                builder.length() - text.length(),
                                builder.length(),
                                0
                        );
                        holder.avatarView.setText(builder);

                        holder.avatarView.setPadding(0, 0, 0, 0);

                        holder.useDefaultAvatar = false;
                    } else {
                        String init = "" + name.charAt(0);
                        holder.avatarView.setText(init.toUpperCase());

                        Rect textBounds = new Rect();
                        holder.avatarView.getPaint().getTextBounds(init, 0, 1, textBounds);

                        int paddingBottom = ((width - textBounds.height()) / 2) - ImageUtils.dpToPx(6, holder.itemView.getContext());
                        holder.avatarView.setPadding(0, 0, 0, paddingBottom);
                        holder.useDefaultAvatar = true;
                    }

                    int unreadCount = ChatNotifier.getUnreadCount(roomUid);
                    if (unreadCount > 0) {
                        holder.countView.setText(String.valueOf(unreadCount));
                        holder.countView.setVisibility(View.VISIBLE);
                    } else {
                        holder.countView.setText("0");
                        holder.countView.setVisibility(View.INVISIBLE);
                    }


                }

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String selectedUid = GroupAdapter.this.groups.get(position).id;
                            Object tag = view.getTag();
                            int toState = 0;
                            if (tag!=null)
                                toState = (int) tag;
                            activity.handleMenuAction(selectedUid, toState);
                        } catch (Exception e) {
                        }
                    }
                });

                if (holder.leaveButton != null) {
                    holder.leaveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                String selectedUid = GroupAdapter.this.groups.get(position).id;
                                activity.handleMenuAction(selectedUid, 3);
                            } catch (Exception e) {
                            }
                        }
                    });
                }


                holder.deleteButton.setVisibility(View.INVISIBLE);
                if (holder.leaveButton != null) {
                    holder.leaveButton.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
            }

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String selectedUid = GroupAdapter.this.groups.get(position).id;
                        String pendingMessage = GroupAdapter.this.listener.pendingMessage;

                        // Cache the generated initial-letter avatar
                        if (holder.useDefaultAvatar) {
                            try {
                                Bitmap bitmap = ImageUtils.toBitmap(holder.avatarView);
                                PhotoCache.saveBitmap(view.getContext(), selectedUid, bitmap);
                            } catch (Exception ex) {

                            }
                        }

                        activity.openChatRoom(selectedUid, pendingMessage);

                        GroupAdapter.this.listener.pendingMessage = "";
                    } catch (Exception ee) {

                    }
                }
            });

        } catch (Exception e) {
        }
    }
}
