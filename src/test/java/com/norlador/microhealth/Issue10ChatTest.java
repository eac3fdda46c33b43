/*
 * Drives the chat screens end to end against StubServer and the chat SDK singleton. setUp signs in
 * c, b, then a, so a is the current user when each test starts. send signs in the sender before it
 * sends, so a test must sign the reader back in before it opens any screen. openChat,
 * conversations and lastRow build ChatActivity, open the home screen's chat tab, and wait until
 * list rows are really shown. The state the tests share is the SDK's conversations and whichever
 * session signIn set last.
 */
package com.norlador.microhealth;

import static com.norlador.microhealth.AppTestSupport.signIn;
import static com.norlador.microhealth.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.applib.utils.EMMsgUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.ui.ChatActivity;
import com.norlador.microhealth.ui.FocusActivity;
import com.norlador.microhealth.ui.HomeActivity;
import com.norlador.microhealth.ui.SchemaDetailActivity;
import com.norlador.microhealth.ui.ShareActivity;
import com.norlador.microhealth.ui.ShowBigImageActivity;
import com.norlador.microhealth.ui.fragment.CommunicateFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import stubserver.StubServer;

/** Issue 10: conversations, one-to-one chat, chat pictures, voice and schema cards. */
@RunWith(RobolectricTestRunner.class)
public class Issue10ChatTest {
    /**
     * Each user is filled from signIn in setUp and is later used for both the SDK name and the
     * expected nick names.
     */
    private UserModel a;
    private UserModel b;
    private UserModel c;

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server per test, stopped in tearDown.
        server = AppTestSupport.startServer();
        // The order matters because the last signIn becomes the current user. Signing in a last
        // makes every test start as a.
        c = signIn("86", "13900000103", "pass1234");
        b = signIn("86", "13900000102", "pass1234");
        a = signIn("86", "13900000101", "pass1234");
    }

    @After
    public void tearDown() {
        AppTestSupport.stop(server);
    }

    /**
     * The SDK name built from zone and user name. It is used as the user_id extra and as the
     * conversation key.
     */
    private static String em(UserModel u) {
        return EMMsgUtils.getEMName(u.zone, u.userName);
    }

    /** Signs from in and sends body to to through the chat SDK, as the other user's device would. */
    private static EMMessage send(UserModel from, UserModel to, EMMessage.Type type, MessageBody body) throws Exception {
        // Signs in the sender so the SDK sends as that user. This leaves from signed in, so
        // callers must switch back before reading.
        signIn("86", from.userName, "pass1234");
        // Puts both sides' nick names and avatars on the message, which the tests later read back
        // with getSenderNickName and getReceiverNickName.
        EMMessage m = EMMsgUtils.getYssMsg(type, from.nickName, from.avatar, to.nickName, to.avatar);
        m.addBody(body);
        // Addresses the message to the receiver's SDK name. The receiver's conversation with the
        // sender is keyed by the sender's SDK name.
        m.setReceipt(em(to));
        // The callback does nothing; tests wait on message status or list rows instead.
        EMChatManager.getInstance().sendMessage(m, new EMCallBack() {
            @Override public void onSuccess() {
            }

            @Override public void onError(int code, String message) {
            }

            @Override public void onProgress(int progress, String status) {
            }
        });
        // Pauses at least 5 ms between consecutive sends.
        Thread.sleep(5);
        return m;
    }

    private static ChatActivity openChat(UserModel with) {
        // Carries the same user_id and nickName extras that the conversation list is checked to
        // send when it opens a chat.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("user_id", em(with)).putExtra("nickName", with.nickName).putExtra("avatar", with.avatar).putExtra("chatType", 1);
        // setup runs create, start and resume, so the screen is live when returned.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** The row of the last message, once the list shows it. */
    private static View lastRow(ChatActivity chat, int count) {
        ListView list = chat.getListView();
        // Child views exist only for visible rows. Waiting until the last position is visible
        // makes the last child the newest message's row.
        waitFor(() -> list.getCount() == count && list.getLastVisiblePosition() == count - 1);
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** The conversation list of the home screen's chat tab. */
    private static ListView conversations(HomeActivity home) {
        ((RadioGroup) home.findViewById(R.id.home_tabs)).check(R.id.tab_communicate);
        // Checking the tab swaps fragments asynchronously, so this waits until the chat fragment
        // has a view.
        waitFor(() -> home.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CommunicateFragment && f.getView() != null));
        // The fragment's root view is the conversation ListView itself.
        return (ListView) home.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommunicateFragment).findFirst().get().getView();
    }

    private static File png() throws Exception {
        // nanoTime in the name gives each call a new file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pic" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 by 40 bitmap saved as PNG gives a real image file for the picker result
            // and for image message bodies.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void conversationsListOpenDeleteAndFriends() throws Exception {
        // b sends once, then c sends twice. c's conversation then holds the newest message and two
        // unread ones, so it is expected first.
        send(b, a, EMMessage.Type.TXT, new TextMessageBody("from b"));
        send(c, a, EMMessage.Type.TXT, new TextMessageBody("c one"));
        send(c, a, EMMessage.Type.TXT, new TextMessageBody("c two"));
        // Back to a, the receiver, before the home screen reads the conversations.
        signIn("86", a.userName, "pass1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = conversations(home);
        // A null convertView makes the adapter build a fresh row for position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("c two", ((TextView) row.findViewById(R.id.msg)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.unread_count)).getText().toString());
        assertEquals(b.nickName, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.nickname)).getText().toString());

        // Opening the top row should start ChatActivity with c's SDK name and nick name.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(em(c), chat.getStringExtra("user_id"));
        assertEquals(c.nickName, chat.getStringExtra("nickName"));

        // Deleting the second row and then the first leaves none (the dialog once kept the first row).
        for (int position : new int[]{1, 0}) {
            // Each pass opens the row's dialog and picks its first item. Going 1 then 0 keeps the
            // first row at position 0 when it is deleted.
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        }
        assertEquals(0, list.getAdapter().getCount());
        // Deleting from the list must also remove the SDK conversations.
        assertTrue(EMChatManager.getInstance().getAllConversations().isEmpty());

        // Runs as a, so a subscribes to b, which puts b in the list opened from the friends menu.
        AppTestSupport.call("POST", "/controller/fans/subscribe", "targetId=" + b.userId);
        shadowOf(home).clickMenuItem(R.id.friends_list);
        Intent friends = shadowOf(home).getNextStartedActivity();
        assertEquals(2, friends.getIntExtra(FocusActivity.OPTION_TYPE, 0));
        FocusActivity focus = Robolectric.buildActivity(FocusActivity.class, friends).setup().get();
        ListView friendList = ((PullToRefreshListView) focus.findViewById(R.id.list)).getRefreshableView();
        // Waits for at least one row beyond the header and footer rows.
        waitFor(() -> friendList.getAdapter().getCount() > friendList.getHeaderViewsCount() + friendList.getFooterViewsCount());
        friendList.performItemClick(null, 1, 1);
        // Picking b from that list should open a chat keyed by b's SDK name.
        assertEquals(em(b), shadowOf(focus).getNextStartedActivity().getStringExtra("user_id"));
    }

    /**
     * True while the avatar still shows the default resource, meaning no loaded picture has
     * replaced it.
     */
    private static boolean defaultAvatar(ImageView avatar) {
        return shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.icon_default_avatar;
    }

    @Test
    public void aRecycledConversationRowShowsOnlyItsOwnPeersAvatar() throws Exception {
        // Gives c an avatar on the server and in the local model, so c's messages carry it. b has
        // none.
        signIn("86", c.userName, "pass1234");
        AppTestSupport.call("PUT", "/controller/user/info/", "avatar=avatar_1.png");
        c.avatar = "avatar_1.png";
        send(b, a, EMMessage.Type.TXT, new TextMessageBody("from b"));
        // Sent after b's message, so c is row 0 and b is row 1.
        send(c, a, EMMessage.Type.TXT, new TextMessageBody("from c"));
        signIn("86", a.userName, "pass1234");
        ListView list = conversations(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // Waits for the first image loads to end, then empties the memory cache so c's avatar must
        // load again later, during the rebinding below.
        AppTestSupport.waitForImages();
        ImageLoader.getInstance().clearMemoryCache();
        // A row bound to c and rebound to b (no avatar) before c's avatar arrives; then one bound to c after.
        View early = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        AppTestSupport.waitForImages();
        View row = list.getAdapter().getView(0, null, list);
        // Waits until this freshly bound row shows c's loaded avatar.
        waitFor(() -> !defaultAvatar((ImageView) row.findViewById(R.id.avatar)));
        list.getAdapter().getView(1, row, list);
        // After the row is rebound to b, which has no avatar, it must show the default and not
        // keep c's picture.
        assertTrue(defaultAvatar((ImageView) row.findViewById(R.id.avatar)));
        // The early view was rebound to b before c's avatar arrived, so the late load must not
        // land on it.
        assertTrue(defaultAvatar((ImageView) early.findViewById(R.id.avatar)));
    }

    @Test
    public void chatSendsTextAndPictureAndTheOtherAnswers() throws Exception {
        // Runs as a, chatting with b.
        ChatActivity chat = openChat(b);
        ((EditText) chat.findViewById(R.id.edit_msg)).setText("hello b");
        chat.findViewById(R.id.send_btn).performClick();
        chat.findViewById(R.id.picture_btn).performClick();
        // The picture button starts a picker. Feeding its intent back with RESULT_OK and the PNG's
        // URI acts as if a picture was chosen.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        EMConversation conversation = EMChatManager.getInstance().getConversation(em(b));
        // Waits for both messages and for the image, sent last, to finish sending.
        waitFor(() -> conversation.getMsgCount() == 2 && conversation.getLastMessage().status == EMMessage.Status.SUCCESS);
        EMMessage text = conversation.getAllMessages().get(0);
        assertEquals("hello b", ((TextMessageBody) text.getBody()).getMessage());
        assertEquals(EMMessage.Status.SUCCESS, text.status);
        assertEquals(a.nickName, EMMsgUtils.getSenderNickName(text));
        assertEquals(b.nickName, EMMsgUtils.getReceiverNickName(text));
        assertEquals(EMMessage.Type.IMAGE, conversation.getLastMessage().getType());

        // As b, the conversation with a holds the text and the picture, both unread.
        signIn("86", b.userName, "pass1234");
        EMConversation bSide = EMChatManager.getInstance().getConversation(em(a));
        assertEquals(2, bSide.getUnreadMsgCount());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = conversations(home);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(a.nickName, ((TextView) row.findViewById(R.id.nickname)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.unread_count)).getText().toString());
        list.performItemClick(null, 0, 0);
        ChatActivity answer = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Once the chat shows both messages, opening it should have marked them read.
        lastRow(answer, 2);
        assertEquals(0, bSide.getUnreadMsgCount());
        ((EditText) answer.findViewById(R.id.edit_msg)).setText("hello a");
        answer.findViewById(R.id.send_btn).performClick();
        // A third message, b's reply, must finish sending before the test switches users.
        waitFor(() -> bSide.getMsgCount() == 3 && bSide.getLastMessage().status == EMMessage.Status.SUCCESS);
        signIn("86", a.userName, "pass1234");
        EMMessage reply = EMChatManager.getInstance().getConversation(em(b)).getLastMessage();
        assertEquals("hello a", ((TextMessageBody) reply.getBody()).getMessage());
        // Seen from a, the reply is an incoming message.
        assertEquals(EMMessage.Direct.RECEIVE, reply.direct);
    }

    @Test
    public void receivedPictureOpensBig() throws Exception {
        // b sends a picture to a.
        send(b, a, EMMessage.Type.IMAGE, new ImageMessageBody(png()));
        signIn("86", a.userName, "pass1234");
        ChatActivity chat = openChat(b);
        // Incoming messages show on the left side of the row.
        ImageView picture = (ImageView) lastRow(chat, 1).findViewById(R.id.left_imge);
        // Waits until the row has attached a click listener to the picture.
        waitFor(picture::hasOnClickListeners);
        picture.performClick();
        Intent big = shadowOf(chat).getNextStartedActivity();
        assertEquals(ShowBigImageActivity.class.getName(), big.getComponent().getClassName());
        ShowBigImageActivity show = Robolectric.buildActivity(ShowBigImageActivity.class, big).setup().get();
        ImageView image = (ImageView) show.findViewById(R.id.image);
        // The big image loads asynchronously, so this waits for a drawable.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void voicePlaysOnTapAndIsListened() throws Exception {
        // An empty file is enough because the media player is a Robolectric shadow.
        File voice = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice.amr");
        voice.createNewFile();
        // The shadow player needs media info registered for this data source: a 1000 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the sent message so its id can be compared with the one being played.
        EMMessage sent = send(b, a, EMMessage.Type.VOICE, new VoiceMessageBody(voice, 1));
        signIn("86", a.userName, "pass1234");
        ChatActivity chat = openChat(b);
        View row = lastRow(chat, 1);
        // Tapping the bubble starts playback of this message.
        row.findViewById(R.id.left_content_layout).performClick();
        EMMessage received = EMChatManager.getInstance().getConversation(em(b)).getLastMessage();
        // Both sides share the message id, so playMsgId should equal the sent message's id.
        assertEquals(sent.getMsgId(), chat.playMsgId);
        assertTrue(received.isListened());
        // The marker for an unheard voice message is hidden once it has been played.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.left_voice_status_imge).getVisibility());
    }

    @Test
    public void schemaSharedIntoChatOpensTheSchema() throws Exception {
        // a follows b so that b shows up in the share list.
        AppTestSupport.call("POST", "/controller/fans/subscribe", "targetId=" + b.userId);
        SchemaDetailActivity detail = Robolectric.buildActivity(SchemaDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SchemaDetailActivity.class).putExtra("schemaId", 402)).setup().get();
        // The detail screen hides its progress layout when the schema has loaded.
        waitFor(() -> detail.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        detail.findViewById(R.id.options_share).performClick();
        Intent shareIntent = shadowOf(detail).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
        share.findViewById(R.id.share_chat).performClick();
        // Hands ShareActivity's result back to the detail screen, which should then open
        // FocusActivity in share mode.
        shadowOf(detail).receiveResult(shareIntent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        Intent friends = shadowOf(detail).getNextStartedActivity();
        assertEquals(FocusActivity.OPTION_TYPE_SHARE, friends.getIntExtra(FocusActivity.OPTION_TYPE, 0));
        FocusActivity focus = Robolectric.buildActivity(FocusActivity.class, friends).setup().get();
        ListView friendList = ((PullToRefreshListView) focus.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> friendList.getAdapter().getCount() > friendList.getHeaderViewsCount() + friendList.getFooterViewsCount());
        // Picking the friend starts a chat with b, where the schema card is sent.
        friendList.performItemClick(null, 1, 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(focus).getNextStartedActivity()).setup().get();
        View row = lastRow(chat, 1);
        EMMessage card = EMChatManager.getInstance().getConversation(em(b)).getLastMessage();
        // Waits until the card has finished sending before checking it.
        waitFor(() -> card.status == EMMessage.Status.SUCCESS);
        assertEquals("402", EMMsgUtils.getSchemaId(card));
        // Sent messages show on the right, and the card shows the schema's name.
        assertEquals("酸枣仁安神汤", ((TextView) row.findViewById(R.id.right_msg_tv)).getText().toString());
        row.findViewById(R.id.right_content_layout).performClick();
        // Tapping the card should reopen the detail screen for schema 402.
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(SchemaDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(402, open.getIntExtra("schemaId", -1));
    }
}
