/*
 * Shows a message inbox inside a single-fragment activity. The fragment opens two content-provider
 * queries keyed on the current account, one per section, and subscribes to each one. Every
 * emission replaces that section's list and refreshes the merged list view. A server fetch, run on
 * start, on retry and on refresh, stores its results in the provider. A click on the merged list
 * is translated into a section and a position and handed to that section's adapter, which opens
 * the conversation with the other party. The queries and the fetch subscriptions are released in
 * onDestroyView.
 */
package tv.shou.android.ui.profile.msg;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import tv.shou.android.R;
import tv.shou.android.api.MessageAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.MessageUser;
import tv.shou.android.util.CursorQuery;
import tv.shou.android.util.GemTextFormatter;
import tv.shou.android.util.RelativeTimeFormatter;
import tv.shou.android.util.VerifiedBadgeHelper;
import tv.shou.android.base.MergeContentFragment;
import tv.shou.android.base.SingleFragmentActivity;
import tv.shou.android.provider.NotificationProvider;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.msg.MessageDetailsActivity;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.widget.PinnedSectionListView;

public class MessageActivity extends SingleFragmentActivity {
	
	@Override
	protected Fragment createFragment() {
		return MessageFragment.newInstance();
	}
	
	/**
	 * Lists messages in two sections, following then strangers, each a MessageAdapter inside
	 * the merge adapter. The sections are filled only from the two provider queries; fetchMessages
	 * writes server results into the provider.
	 */
	public static class MessageFragment extends MergeContentFragment<Message> implements AdapterView.OnItemClickListener {
		
		private RelativeTimeFormatter mTimeFormatter;
		private MessageAPI mMessageAPI;
		private UserAPI mUserAPI;
		
		private MessageAdapter mFollowingAdapter;
		private MessageAdapter mStrangersAdapter;
		
		/**
		 * Kept as fields only so that onDestroyView can release them.
		 */
		private CursorQuery<List<Message>> mStrangersQuery;
		private CursorQuery<List<Message>> mFollowingQuery;
		
		/**
		 * Holds only the server fetch subscriptions added in fetchMessages; onDestroyView clears
		 * it.
		 */
		private final CompositeDisposable mDisposables = new CompositeDisposable();

		public static MessageFragment newInstance() {
			return new MessageFragment();
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			mTimeFormatter = new RelativeTimeFormatter(getActivity());
			mMessageAPI = new MessageAPI();
			mUserAPI = new UserAPI();
			
			mListView.setOnItemClickListener(this);
			mListView.setDivider(new ColorDrawable(Color.parseColor("#1f000000")));
			mListView.setDividerHeight(1);
			View footerView = LayoutInflater.from(getContext()).inflate(R.layout.view_message_list_footer_view, null);
			// Passing false for isSelectable means the footer is not treated as a selectable row.
			mListView.addFooterView(footerView, null, false);
			
			setEmptyDrawable(R.drawable.ic_no_notification);
			setEmptyText(R.string.activity_no_message);
			setRetryListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showLoading();
					fetchMessages();
				}
			});
			
			// The following section is added first, so its rows come first in merged positions;
			// onItemClick walks the sections in this same order.
			mFollowingAdapter = new MessageAdapter(getActivity(), true);
			mStrangersAdapter = new MessageAdapter(getActivity(), false);
			
			adapter.addAdapter(mFollowingAdapter);
			adapter.addAdapter(mStrangersAdapter);
			
			String id = mUserAPI.getAccount().id;
			// The current account id fills every slot of the selection argument array, three slots
			// here and two for the strangers query.
			String args[] = new String[]{id, id, id};
			mFollowingQuery = new CursorQuery<List<Message>>(getActivity(), NotificationProvider.followingListUri, null, null, args, null, "datetime(created_at) <= datetime('now','-1 day')", true) {
				@Override
				protected List<Message> map(Cursor cursor) {
					List<Message> list = new ArrayList<Message>();
					if (cursor != null) {
						while (cursor.moveToNext()) {
							list.add(new Message(cursor));
						}
						cursor.close();
					}
					return list;
				}
				
			};
			loadFollowing(Observable.create(mFollowingQuery));
			
			String argss[] = new String[]{id, id};
			mStrangersQuery = new CursorQuery<List<Message>>(getActivity(), NotificationProvider.strangersListUri, null, null, argss, null, null, true) {
				@Override
				protected List<Message> map(Cursor cursor) {
					List<Message> list = new ArrayList<Message>();
					if (cursor != null) {
						while (cursor.moveToNext()) {
							list.add(new Message(cursor));
						}
						cursor.close();
					}
					return list;
				}
				
			};
			loadStrangers(Observable.create(mStrangersQuery));
			fetchMessages();
		}
		
		/**
		 * Whichever section emits first attaches the merge adapter, and later emissions only notify
		 * it. Each emission from either query calls showError(null), so it can run several times
		 * per load.
		 */
		public void loadFollowing(Observable<List<Message>> rxQueryResult) {
			if (mListView != null) {
				// Loading counts as the first load only while no adapter is attached yet; later
				// reloads keep the list on screen.
				isLoading = mListView.getAdapter() == null;
				
				showLoading();
				rxQueryResult.compose(applySchedulers()).subscribe(new Consumer<List<Message>>() {
					@Override
					public void accept(List<Message> listEntities) throws Exception {
						if (mListView instanceof ListView) {
							mFollowingAdapter.setMessages(listEntities);
							if (mListView.getAdapter() == null) {
								mListView.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
						}
						showError(null);
					}
	
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable e) throws Exception {
						ErrorHandler.handle(e);
						showError(e);
					}
				});
			}
		}
		
		/**
		 * Mirrors loadFollowing for the strangers section, writing into mStrangersAdapter instead.
		 */
		public void loadStrangers(Observable<List<Message>> rxQueryResult) {
			if (mListView != null) {
				isLoading = mListView.getAdapter() == null;
				
				showLoading();
				rxQueryResult.compose(applySchedulers()).subscribe(new Consumer<List<Message>>() {
					@Override
					public void accept(List<Message> listEntities) throws Exception {
						if (mListView instanceof ListView) {
							mStrangersAdapter.setMessages(listEntities);
							if (mListView.getAdapter() == null) {
								mListView.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
						}
						showError(null);
					}

				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable e) throws Exception {
						ErrorHandler.handle(e);
						showError(e);
					}
				});
			}
		}
		
		private void fetchMessages() {
			mDisposables.add(mMessageAPI.messages().compose(applySchedulers())
			.subscribe(new Consumer<List<Message>>() {
				
				@Override
				public void accept(List<Message> messages) throws Exception {
					// Each message is completed with the current account before the batch insert,
					// so the stored rows carry that account's data.
					for (Message message : messages) {
						message.fillUpMessage(mUserAPI.getAccount());
					}
					
					NotificationProvider.insertMessages(getActivity(), messages);
					
					for (Message message : messages) {
						// Runs once per fetched message after the batch insert has been called.
						NotificationProvider.updateFollowingStatusAsync(getActivity().getContentResolver(), message, mUserAPI.getAccount());
					}
					
					// Only an empty response ends loading here. A non-empty one relies on
					// showError(null) from the query callbacks.
					if (messages.size() == 0) {
						showError(null);
					}
				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable e) throws Exception {
					// A failed fetch shows the error state even if the provider queries have
					// already filled the list.
					showError(e);
					ErrorHandler.handle(e);
				}
			}));
		}
		
		@Override
		public void onRefresh() {
			super.onRefresh();
			// Only the server fetch is repeated; the sections change when the provider queries
			// emit again.
			fetchMessages();
		}
		
		/**
		 * Returns whichever party is not the current account. For example, if the account sent the
		 * message, the recipient is returned; otherwise the sender is returned.
		 */
		public MessageUser getOtherUser(Message message) {
			return mUserAPI.isMe(message.user.id) ? message.recipient : message.user;
		}
		
		private void bindHeader(View convertView, boolean isFollowing) {
			TextView title = convertView.findViewById(R.id.title);
			if (isFollowing) {
				title.setText(R.string.fragment_message_item_header_following_title);
			} else {
				title.setText(R.string.fragment_message_item_header_strangers_title);
			}
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			mDisposables.clear();
			
			if (mStrangersQuery != null) {
				mStrangersQuery.release();
				mStrangersQuery = null;
			}
			if (mFollowingQuery != null) {
				mFollowingQuery.release();
				mFollowingQuery = null;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int realPosition, long id) {
			// For example, with 3 following messages that section counts 4 rows, the header plus
			// 3. A real position of 5 is not below 4, so 4 is subtracted, giving position 1 in the
			// strangers section, which is its first message. A position past every section, such
			// as the footer, matches no section, and nothing is called.
			int sectionnedPosition = realPosition;

			// map the merged list position to the position inside its section adapter
			for (ListAdapter adapter : this.adapter.getAdapters()) {
				int itemCountInSection = adapter.getCount();
				if (sectionnedPosition < itemCountInSection) {
					((MessageAdapter)adapter).onItemClick(parent, view, sectionnedPosition, id);
					break;
				}
				sectionnedPosition -= itemCountInSection;
			}
		}
		
		public class MessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, PinnedSectionListView.PinnedSectionListAdapter {
			
			/**
			 * Replaced wholesale by setMessages; the adapter keeps the reference it is given.
			 */
			private List<Message> messages = new ArrayList<Message>();
			private Context context;
			private boolean isFollowing;
			
			public MessageAdapter(Context context, boolean isFollowing) {
				this.context = context;
				this.isFollowing = isFollowing;
			}
			
			public void setMessages(List<Message> results) {
				messages = results;
			}
			
			@Override
			public Object getItem(int position) {
				return getMessage(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getViewTypeCount() {
				// Type 1 is the header at position 0 and type 0 is a message row. Keeping two
				// types stops the list from recycling a header view into a message row or the
				// reverse.
				return 2;
			}
			
			@Override
			public int getItemViewType(int position) {
				return position == 0 ? 1 : 0;
			}

			@Override
			public int getCount() {
				// An empty section reports 0 so its header disappears as well; otherwise the
				// header adds one row, so 3 messages give 4.
				return messages.size() == 0 ? 0 : messages.size() + 1;
			}
			
			public Message getMessage(int position) {
				// Shifts by one to skip the header, so position 1 maps to messages.get(0).
				// Position 0 returns null, which callers avoid by checking the view type or the
				// position.
				return position == 0 ? null : messages.get(position - 1);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (getItemViewType(position) == 1) {
					if (convertView == null) {
						convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_notification_item_header, parent, false);
					}
					bindHeader(convertView, isFollowing);
				} else {
					if (convertView == null) {
						convertView = LayoutInflater.from(context).inflate(R.layout.fragment_notification_item, parent, false);
					}
					
					SimpleDraweeView icon = convertView.findViewById(R.id.icon);
					TextView name = convertView.findViewById(R.id.name);
					TextView msg = convertView.findViewById(R.id.message);
					TextView datetime = convertView.findViewById(R.id.createdat);
					
					Message msgEntity = getMessage(position);
					MessageUser from = getOtherUser(msgEntity);
					
					// Recycled rows are reset to a transparent background on every bind.
					convertView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));

					VerifiedBadgeHelper.apply(context, name, from.is_verified);
					icon.setImageURI(from.avatar_url);
					icon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// from is captured from this bind, so the click opens the profile of
							// the row's current other party.
							ProfileActivity.startOrFallback(context, from.id, from.username);							
						}
					});
					
					Drawable icond = null;
					// Checks run in order, so a message that is a like uses the like icon even if
					// a later check would also match. Any message matching none of them gets the
					// generic message icon.
					if (msgEntity.isLike()) {
						icond = ContextCompat.getDrawable(context, R.drawable.notification_like);
						icond.setBounds(0, 0, icond.getMinimumWidth(), icond.getMinimumHeight());
					} else if(msgEntity.isFollow()) {
						icond = ContextCompat.getDrawable(context, R.drawable.notification_follow);
					} else if(msgEntity.isGems()) {
						icond = ContextCompat.getDrawable(context, R.drawable.notification_tip);
					} else if(msgEntity.isLive() || msgEntity.isShareCast()) {
						icond = ContextCompat.getDrawable(context, R.drawable.notification_broadcast);
					} else {
						icond = ContextCompat.getDrawable(context, R.drawable.notification_msg);
					}
					// Bounds must be set before the drawable is used as a compound drawable,
					// because the relative setter uses the bounds it is given.
					icond.setBounds(0, 0, icond.getMinimumWidth(), icond.getMinimumHeight());
					// The icon goes in the end slot of the message text, and the other slots are
					// cleared.
					TextViewCompat.setCompoundDrawablesRelative(msg, null, null, icond, null);
					
					// Text messages show their raw text, and gem messages are formatted. Follows
					// and likes sent by the current account use the wording with the other party's
					// name. Any remaining case falls back to the message's own title and text.
					if (msgEntity.isText()) {
						name.setText(msgEntity.getDisplayName(from));
						msg.setText(msgEntity.text);
					} else if (msgEntity.isFollow() && mUserAPI.isMe(msgEntity.user.id)) {
						name.setText(msgEntity.getDisplayName(from));
						msg.setText(getString(R.string.notification_push_follow_description_me, msgEntity.getDisplayName(from)));
					} else if (msgEntity.isGems()) {
						name.setText(msgEntity.getDisplayName(from));
						msg.setText(GemTextFormatter.format(context, msgEntity.text));
					} else if (msgEntity.isLike() && mUserAPI.isMe(msgEntity.user.id)) {
						name.setText(msgEntity.getDisplayName(from));
						msg.setText(getString(R.string.notification_push_like_description_me, msgEntity.getDisplayName(from)));
					} else {
						name.setText(msgEntity.getContentTitle(context, false));
						msg.setText(msgEntity.getContentText(context));
					}
					
					// created_at is parsed as an ISO date-time and shown relative to now.
					datetime.setText(mTimeFormatter.format(DateTime.parse(msgEntity.created_at).getMillis()));
				}
				return convertView;
			}

			@Override
			public boolean isItemViewTypePinned(int position) {
				// Only the header row stays pinned while the section scrolls.
				return getItemViewType(position) == 1;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the section header and opens nothing.
				if (position != 0) {
					Message messageEntity = getMessage(position);
					
					MessageUser from = getOtherUser(messageEntity);
					
					MessageDetailsActivity.start(context, from.id, messageEntity.getDisplayName(from), messageEntity.conversation_id);
				}
			}
		}
	}
}
