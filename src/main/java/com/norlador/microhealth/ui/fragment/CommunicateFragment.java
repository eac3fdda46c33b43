/*
 * Shows the user's one-to-one chat conversations, read from the EMChatManager SDK and sorted so
 * the most recent last message comes first. conversationList is the single list shared with
 * ChatHistoryAdapter: it is filled once in onActivityCreated and then refilled in place by
 * refresh(), which runs whenever the fragment is shown or resumed while visible. Tapping a row
 * opens ChatActivity with the peer's id, nickname and avatar taken from the last message. A long
 * press opens a menu whose choice deletes that conversation both in the SDK and on screen. The
 * options menu opens friend search or the friend list.
 */
package com.norlador.microhealth.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlador.microhealth.R;
import com.norlador.microhealth.ui.ChatActivity;
import com.norlador.microhealth.ui.FocusActivity;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.SearchFriendActivity;
import com.norlador.microhealth.ui.adapter.ChatHistoryAdapter;
import com.norlador.microhealth.ui.common.ViewInject;
import com.easemob.applib.utils.EMMsgUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * 主页的沟通（单聊历史记录）界面
 * 
 */
public class CommunicateFragment extends BaseFragment{

	/**
	 * Bound by autoInjectAllField in onCreateView, so it is null until then.
	 */
	@ViewInject(R.id.list)
	private ListView mCommunicateListView;
	
	/**
	 * The same instance is handed to the adapter, which is why refresh() clears and refills it
	 * rather than assigning a new list.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	
	private ChatHistoryAdapter mAdapter;
	
	private static final int REQUEST_FRIENDS = 100;
    
    /**
     * Starts false, so the first onResume refreshes even if onHiddenChanged has not yet been
     * called.
     */
    private boolean hidden;//标志Fragment隐藏还是显示
    
    /**
     * Keeps adapter and listener setup to the first onActivityCreated call.
     */
    private boolean isInit = false;
    
    private AlertDialog mDeleteDialog;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_communicate, container, false);
		// Must run before onActivityCreated, which uses mCommunicateListView.
		autoInjectAllField(rootView);
		return rootView;
	}	
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	if(!isInit){
    		setHasOptionsMenu(true);
    		// The cast requires the host to be HomeActivity, whose options field is passed to the
    		// adapter.
    		final HomeActivity activity = (HomeActivity) getActivity();
    		/*获得聊天列表历史记录*/
    		conversationList.addAll(loadConversationsWithRecentChat());
    		mAdapter = new ChatHistoryAdapter(activity, conversationList, activity.options);
    		mCommunicateListView.setAdapter(mAdapter);
    		
    		mCommunicateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					String nickName = null;
					String avatar = null;
					// Empty conversations are filtered out when the list is loaded, so at load
					// time each one has a last message.
					EMMessage lastMsg = conversationList.get(position).getLastMessage(); 
					// The peer's profile sits on the other side of the last message: the sender's
					// fields if it was received, the receiver's if it was sent. For any other
					// direction both stay null.
					if (lastMsg.direct == EMMessage.Direct.RECEIVE) {
						nickName = EMMsgUtils.getSenderNickName(lastMsg);
						avatar = EMMsgUtils.getSenderAvatar(lastMsg);
					} else if (lastMsg.direct == EMMessage.Direct.SEND) {
						nickName = EMMsgUtils.getReceiverNickName(lastMsg);
						avatar = EMMsgUtils.getReceiverAvatar(lastMsg);
					}
					intent.putExtra("user_id", conversationList.get(position).getUserName());
					intent.putExtra("nickName",nickName );
					intent.putExtra("avatar", avatar);
					intent.putExtra("chatType", 1);
					startActivity(intent);
				}
			});
    		
    		mCommunicateListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {
					// A new dialog each time, so it deletes the row pressed now.
						mDeleteDialog = new AlertDialog.Builder(getActivity()).
						setItems(R.array.communicate_menu, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Uses the position captured when this dialog was built.
								EMConversation conversation = conversationList.get(position);
								EMChatManager.getInstance().deleteConversation(conversation.getUserName());
								// Removes the row locally as well, although refresh() then reloads
								// the whole list from the SDK.
								conversationList.remove(position);
								refresh();
							}
						}).create();
					mDeleteDialog.show();
					// Returning true consumes the long press, so the item click listener does not
					// fire too.
					return true;
				}
			});
    		isInit = true;
    	}
    }
    
    /**
     * 获得与其聊天的数组，已经按最近的信息时间排序
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
		// 获取所有会话，包括陌生人
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		// 过滤掉messages size为0的conversation
		/**
		 * 如果在排序过程中有新消息收到，lastMsgTime会发生变化
		 * 影响排序过程，Collection.sort会产生异常
		 * 保证Conversation在Sort过程中最后一条消息的时间不变 
		 * 避免并发问题
		 */
		List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
		// Locking the Hashtable blocks its synchronized methods, such as puts from incoming
		// messages, during iteration. Each Pair freezes the last-message time so the sort key
		// cannot change while sorting.
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				// Skipping conversations with no messages keeps getLastMessage non-null for the
				// snapshot below.
				if (conversation.getAllMessages().size() != 0) {
					sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
				}
			}
		}
		// If sorting throws, the trace is printed and the list is returned in its unsorted order.
		try {
			sortConversationByLastChatTime(sortList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (Pair<Long, EMConversation> sortItem : sortList) {
			list.add(sortItem.second);
		}
		logger.i("=======conversation size===="+list.size());
		return list;
	}
    
    /**
	 * 根据最后一条消息的时间排序
	 * 
	 * @param conversationList
	 */
	private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
		Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
			@Override
			public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

				// Sorts in descending order. For times 100 and 200, con2 > con1 returns 1, so 200
				// is placed first. Equal times return 0 and keep their order.
				if (con1.first.longValue() == con2.first.longValue()) {
					return 0;
				} else if (con2.first > con1.first) {
					return 1;
				} else {
					return -1;
				}
			}

		});
	}
    
    public void refresh() {
		// Before onActivityCreated the adapter does not exist, so an early onHiddenChanged or
		// onResume does nothing.
		if (mAdapter == null) {
			return;
		}
		conversationList.clear();
		conversationList.addAll(loadConversationsWithRecentChat());
		mAdapter.setListAgain(conversationList);
		logger.i("======refresh");
		mAdapter.notifyDataSetChanged();
	}

    /*Fragment的隐藏与显示*/
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	this.hidden = hidden;
    	// Show and hide transactions do not call onResume, so showing the fragment reloads the
    	// list here.
    	if(!hidden){
    		refresh();
    	}
    	logger.i("hidden===="+hidden);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// A hidden fragment skips the reload; it is refreshed when it is shown instead.
    	if(!hidden){
    		logger.i("onResume==");
    		refresh();
    	}
    	logger.i("onResume=22222");
    	logger.i("hidden==2222=="+hidden);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.menu_communicate, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean isHandle = true;
	    switch (item.getItemId()) {
	        case R.id.add_friends:
	            Intent intent = new Intent(getActivity(), SearchFriendActivity.class);
	            intent.putExtra("type", 4);
	            startActivity(intent);
	            break;
	        case R.id.friends_list:
	        	Intent intent2 = new Intent(getActivity(), FocusActivity.class);
	        	intent2.putExtra("option_type", FocusActivity.OPTION_TYPE_CHAT);
			    // REQUEST_FRIENDS tags the result this launch returns.
			    startActivityForResult(intent2, REQUEST_FRIENDS);
	            break;
	        default:
	            isHandle = super.onOptionsItemSelected(item);
	            break;
	    }
	    return isHandle;
    }
    
}
