/*
 * Shows a pull-to-refresh list of chats and starts new or existing chats from it. With groupID 0
 * it lists all of the user's chats; with a groupID above 0 it lists one group's conversations.
 * Each network step runs through a SyncHandler that reports to syncDone, which tells requests
 * apart by comparing the handler with the fields that hold them, then fills the list, opens a chat
 * screen or removes a row. Context menus on the menu button, the empty-list text and the list
 * drive the new-chat, member and delete actions, and they stay empty while progessDialog is
 * showing.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.activities.MainActivity;
import com.ixtevo.weride.adapters.ChatsAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Chat;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddChat;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteChat;
import com.ixtevo.weride.sync.SyncHandlerGetChatByUser;
import com.ixtevo.weride.sync.SyncHandlerGetChatInfo;
import com.ixtevo.weride.sync.SyncHandlerGetGenericChatList;

import java.util.ArrayList;

public class ChatsFragment extends BaseFragment implements SyncHandlerDelegate, OnValueSelectedListener {

    private ImageButton btnMenu = null;
    private TextView tvNoRecordsFound = null;
    private PullToRefreshListView listView = null;
    private ChatsAdapter adapter = null;
    /**
     * Created once in loadData and only cancelled, never cleared, in onPause, so every reload
     * reuses this one handler.
     */
    private SyncHandlerGetGenericChatList handlerGetChats = null;
    private SyncHandlerGetChatByUser handlerGetChat = null;
    private SyncHandlerAddChat handlerAddChat = null;
    private SyncHandlerDeleteChat handlerDelChat = null;
    private SyncHandlerGetChatInfo handlerGetChatInfo = null;
    private ProgressDialog progessDialog = null;
    /**
     * 0 selects the list of all chats; a value above 0 selects one group's conversations and
     * changes the layout, title, menus and analytics name. Set it before onCreate, because the
     * adapter takes it at construction.
     */
    private int groupID = 0;
    private String groupName = "";
    /**
     * Kept from onValueSelected so that syncDone can still read its ID and name after the get-chat
     * or add-chat request returns.
     */
    private User selectedUser = null;
    /**
     * Row picked by a long click, waiting for deletion. It is cleared when the user answers no,
     * and after the delete request ends.
     */
    private Chat delChat = null;
    /**
     * When this is non-empty, onViewCreated fetches that chat's details, and syncDone then opens
     * the chat directly.
     */
    private String ChatID = "";

    /**
     * Set when the group menu button builds its menu and never reset. It enables the group-only
     * item handling in onContextItemSelected.
     */
    private boolean isPrivateGroupConversationsList = false;

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    String getChatID() {
        return ChatID;
    }

    public void setChatID(String chatID) {
        this.ChatID = chatID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is kept across view re-creation; only the first onCreate builds it, with the
        // groupID in effect at that moment.
        if (adapter == null) {
            adapter = new ChatsAdapter(getActivity(), groupID);
        }
    }

    private int getLayoutId() {
        // The group layout provides tvTitle and btnMenu, which onViewCreated looks up only when
        // groupID is above 0.
        return groupID > 0 ? R.layout.fragment_conversas : R.layout.fragment_chats;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvNoRecordsFound = (TextView) view.findViewById(R.id.tvNoRecordsFound);
        listView = (PullToRefreshListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setEmptyView(tvNoRecordsFound);

        // The empty-list text doubles as the anchor for the new-chat menu that onShowOptionsMenu
        // opens in the all-chats list.
        registerForContextMenu(tvNoRecordsFound);
        registerForContextMenu(listView);

        if (groupID > 0) {
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            btnMenu = (ImageButton) view.findViewById(R.id.btnMenu);

            tvTitle.setText(Globals.getSpannableColor(getString(R.string.groupChatsChatsOf), groupName, getResources().getColor(R.color.xdarkGray), 23));

            registerForContextMenu(btnMenu);

            // The button opens its context menu on a plain tap, so no long press is needed.
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().openContextMenu(btnMenu);
                }
            });

        } else if (!UserManagerWeRide.getInstance().isUserSuscribed()) {
            LinearLayout lay = (LinearLayout) view.findViewById(R.id.mainContent);
            super.loadGoogleAdsBanner(lay, "ca-app-pub-0000000000000000/0000000000");
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions run one ahead of adapter positions, so the item at position 1 is
                // adapter item 0. Position 0 becomes -1, which doItemClick rejects.
                doItemClick(position - 1);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });

        listView.setLongClickable(true);
        // The long-click listener goes on the inner ListView returned by getRefreshableView. It
        // stores the row and opens the delete menu only for rows that can be removed. Returning
        // true while visible consumes the press.
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (isVisible()) {
                    delChat = adapter.getItem(position - 1);
                    if (delChat != null && delChat.getCanBeRemoved()) {
                        getActivity().openContextMenu(listView);
                    }
                    return true;
                }

                return false;
            }
        });

        // Load chat data from chatID given
        if (getChatID() != null && getChatID().length() > 0) {
            handlerGetChatInfo = new SyncHandlerGetChatInfo(getActivity(), this);
            handlerGetChatInfo.setChatID(getChatID());
            handlerGetChatInfo.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (groupID > 0) {
            WRAnalytics.trackScreenView("And_WeChat-group-conversations-list");
        } else {
            WRAnalytics.trackScreenView("And_WeChat-chats-list");
        }

        // Every resume reloads the list and shows the refreshing indicator, unless a load is
        // already running: the first show resumes twice, and two runs of the one handler would
        // fill its list at once.
        if (!listView.isRefreshing()) loadData();
        // Called even when a load is already running, so the indicator shows on every resume.
        listView.setRefreshing();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Delegates straight to onResume, so this path also tracks the screen view and reloads.
        onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The handlers below are cleared after cancelling, so the next request builds fresh ones;
        // handlerGetChats is kept for reuse by loadData.
        if (handlerGetChats != null) handlerGetChats.cancel();
        if (handlerGetChat != null) {
            handlerGetChat.cancel();
            handlerGetChat = null;
        }
        if (handlerAddChat != null) {
            handlerAddChat.cancel();
            handlerAddChat = null;
        }

        // Stops the indicator, since a cancelled load may never complete it.
        listView.onRefreshComplete();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        if (!hidden) {
            // On becoming visible the list reloads unless a load is in progress, and MainActivity
            // is asked to check for new messages.
            if (!listView.isRefreshing()) {
                loadData();
            }

            //CHECK CHATS
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).checkChatMessages();
            }
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    public void onShowOptionsMenu() {
        // In group mode this opens the view-members and new-chat menu; otherwise it opens the
        // friend-or-group new-chat menu anchored to the empty-list text.
        if (groupID > 0) {
            getActivity().openContextMenu(btnMenu);
        } else {
            getActivity().openContextMenu(tvNoRecordsFound);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // While a spinner dialog shows a request in progress, no items are added, so no second
        // action can start.
        if (progessDialog == null) {
            if (v == btnMenu) {
                isPrivateGroupConversationsList = true;
                menu.add(0, 18, 0, R.string.weChatWithGroupOptionButtonTitle);
                menu.add(0, 3, 1, R.string.groupChatsSeeGroupMembersOptionButtonTitle);
            } else if (v == tvNoRecordsFound) {
                menu.add(0, 5, 0, R.string.weChatWithFriendOptionButtonTitle);
                menu.add(0, 6, 1, R.string.weChatWithGroupOptionButtonTitle);
            } else if (v == listView) {
                // A long click on a row that cannot be removed, or a stale call with no row
                // picked, leaves the menu empty.
                if (delChat == null || !delChat.getCanBeRemoved()) {
                    return;
                }

                menu.add(0, 7, 0, R.string.delete);
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;

        // Item 3 opens the friends list for a group built from this fragment's ID and name. Item
        // 18 breaks instead of returning, so it still reaches super.onContextItemSelected below.
        if (isPrivateGroupConversationsList) {
            switch (item.getItemId()) {
                case 2:
                    if (groupID > 0) doNewChat();
                    return true;

                case 3:
                    if (groupID > 0) {
                        Group group = new Group();
                        group.setGroupID(String.valueOf(groupID));
                        group.setGroupName(groupName);

                        FriendsFragment fr = new FriendsFragment();
                        fr.setGroup(group);
                        fr.setShowTitle(true);

                        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-friends", true);

                    }
                    return true;

                case 18:
                    if (groupID > 0) {
                        ChatNewFragment fr = new ChatNewFragment();
                        fr.setGroupID(groupID);

                        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-chat-create", true);
                    }
                    break;

                default:
                    break;
            }
        }

        // Deletion needs confirmation: "yes" shows a spinner and starts the delete request, and
        // syncDone removes the row; "no" only forgets the picked chat.
        if (item.getItemId() == 7 && delChat != null) {
            Globals.showDialogWithTwoButtons(getActivity(), R.string.delete, R.string.weChatDeleteChatConfimationAlertMessage, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);

                    handlerDelChat = new SyncHandlerDeleteChat(getActivity(), ChatsFragment.this);
                    handlerDelChat.setChatID(delChat.getChatID());
                    handlerDelChat.start();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    delChat = null;
                }
            });

            handled = true;
        } else {

            // Items 5 and 6 open a friend or group picker with this fragment as listener. The pick
            // comes back through onValueSelected.
            if (item.getItemId() == 5) {

                SelectFriendFragment fr = new SelectFriendFragment();
                fr.setListener(ChatsFragment.this);

                WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-select-friend", true);

            }

            if (item.getItemId() == 6) {

                SelectGroupFragment fr = new SelectGroupFragment();
                fr.setListener(ChatsFragment.this);
                // The "0" filter is passed to the group picker as it stands.
                fr.setPublicFilter("0");

                WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-select-group", true);

            }

            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    public void loadData() {

        if (handlerGetChats == null) {
            handlerGetChats = new SyncHandlerGetGenericChatList(getActivity(), this);
        }

        // The existing comment's temporary item is removed again right after setRefreshing, so the
        // adapter ends up empty before the request starts.
        if (adapter.getCount() == 0) {
            // a temporary item lets the list show the refreshing state while empty
            adapter.add(new Chat());
            listView.setRefreshing(true);
            adapter.clear();
        } else {
            listView.setRefreshing(true);
        }

        // The group ID is set only above 0, so an all-chats list never sends one.
        if (groupID > 0) {
            handlerGetChats.setGroupID(groupID);
        }

        handlerGetChats.start();
    }

    @Override
    public void onValueSelected(Object value) {
        // A picked user first needs a lookup for an existing chat; syncDone then either opens it
        // or creates one. Popping the back stack removes the picker screen.
        if (value instanceof User) {

            selectedUser = (User) value;

            progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);

            if (handlerGetChat == null) {
                handlerGetChat = new SyncHandlerGetChatByUser(getActivity(), this);
            }

            handlerGetChat.setToUserID(selectedUser.getUserID());
            handlerGetChat.start();

            getActivity().getSupportFragmentManager().popBackStack();

        } else if (value instanceof Group) {

            getActivity().getSupportFragmentManager().popBackStack();

            ChatNewFragment fr = new ChatNewFragment();
            // The group's ID is stored as text and must parse as an int, or parseInt throws
            // NumberFormatException.
            fr.setGroupID(Integer.parseInt(((Group) value).getGroupID()));

            WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-chat-create", true);

        }
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {

        // Results that arrive after the fragment is detached are dropped entirely, including the
        // cleanup below.
        if (isAdded()) {

            if (success) {

                if (handler == handlerGetChats) {

                    // The list is replaced, not merged, and the unread total is pushed to the user
                    // manager and to the main fragment's counter if that fragment exists.
                    adapter.clear();

                    ArrayList<Chat> chats = handlerGetChats.getChats();
                    loadChats(chats);

                    UserManagerWeRide.getInstance().setPendingChats(getNotReadMessagesNumber(chats));

                    MainFragment fr = (MainFragment) getActivity().getSupportFragmentManager().findFragmentByTag("fragment-main");
                    if (fr != null) fr.updateNonReadChatMessagesCounter();

                } else if (handler == handlerGetChat) {

                    // An empty ID or "0" means no chat with this user exists yet, so one is
                    // created with the same user, and its result comes back as handlerAddChat.
                    if (handlerGetChat.getChatID().length() == 0 || handlerGetChat.getChatID().equals("0")) {

                        if (handlerAddChat == null) {
                            handlerAddChat = new SyncHandlerAddChat(getActivity(), this);
                        }

                        handlerAddChat.setToUserID(selectedUser.getUserID());
                        handlerAddChat.start();

                    } else {

                        Chat chat = new Chat();
                        chat.setChatID(handlerGetChat.getChatID());
                        // Type 1 is the type used here for one-to-one chats opened with the picked
                        // user's name.
                        chat.setChatType(1);
                        chat.setUserName(selectedUser.getUserName());

                        ChatFragment fr = new ChatFragment();
                        fr.setChat(chat);

                        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-chat", true);

                    }

                } else if (handler == handlerAddChat) {

                    Chat chat = new Chat();
                    chat.setChatID(handlerAddChat.getChatID());
                    chat.setChatType(1);
                    chat.setUserName(selectedUser.getUserName());

                    ChatFragment fr = new ChatFragment();
                    fr.setChat(chat);

                    WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-chat", true);

                } else if (handler == handlerDelChat) {

                    adapter.remove(delChat);
                    adapter.notifyDataSetChanged();

                    Toast.makeText(getActivity(), R.string.deletedCorrectly, Toast.LENGTH_SHORT).show();

                } else if (handler == handlerGetChatInfo) {

                    Chat chat = handlerGetChatInfo.getChat();

                    ChatFragment fr = new ChatFragment();
                    fr.setChat(chat);

                    WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-chat", true);

                }
            } else {
                // Cancelled requests end silently; other failures show the server's message when
                // there is one, else a generic connection error.
                if (!handler.getCancelled()) {
                    if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                        Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                    } else {
                        Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                    }
                }
            }

            // Every finished request, successful or not, ends the refresh indicator and the
            // spinner. Only the one-shot handlers are cleared.
            listView.onRefreshComplete();

            if (handler == handlerGetChat) {
                handlerGetChat = null;
            } else if (handler == handlerAddChat) {
                handlerAddChat = null;
            } else if (handler == handlerDelChat) {
                handlerDelChat = null;
                delChat = null;
            }

            if (progessDialog != null) {
                progessDialog.dismiss();
                progessDialog = null;
            }

        }

    }

    void doItemClick(int pos) {
        if (pos < 0 || pos >= adapter.getCount()) {
            return;
        }

        Chat chat = adapter.getItem(pos);

        // A type-0 row in the all-chats list opens a nested ChatsFragment for that group; for
        // example, a row with group 12 opens the group layout titled with its name. Every other
        // row, and every row inside a group list, opens the chat itself.
        if ((chat.getChatType() == 0) && (groupID <= 0)) {

            ChatsFragment fr = new ChatsFragment();
            fr.setGroupID(chat.getGroupID());
            fr.setGroupName(chat.getGroupName());

            WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-converses", true);

        } else {

            ChatFragment fr = new ChatFragment();
            fr.setChat(chat);

            WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-chat", true);

        }
    }

    private void doNewChat() {
        ChatNewFragment fr = new ChatNewFragment();
        fr.setGroupID(groupID);

        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-chat-create", true);

    }

    /**
     * Sums getNumComments over all chats; for chats with 2, 0 and 5 the result is 7, and an empty
     * list gives 0.
     */
    private int getNotReadMessagesNumber(ArrayList<Chat> chats) {
        int notReadedMessages = 0;
        for (Chat chat : chats) {
            notReadedMessages += chat.getNumComments();
        }
        return notReadedMessages;
    }

    private void loadChats(ArrayList<Chat> arr) {
        // Notifications are paused while adding, so the list redraws once for the whole batch
        // instead of once per chat.
        adapter.setNotifyOnChange(false);

        for (Chat c : arr) {
            adapter.add(c);
        }

        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
    }

}
