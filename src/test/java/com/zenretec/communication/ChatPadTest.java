/*
 * Drives the chat screen against a second logged-in peer, user 1002, on the stub server. The first
 * test sends a face, a recorded voice clip and a picture. It checks what the peer receives and how
 * the peer's replies are drawn as image rows, then opens the picture gallery. The second test
 * checks that asking for the location twice in one chat reaches the peer twice. Each test starts
 * from the service test's reset with external storage reported as mounted. Each test ends by
 * dropping the fake microphone and stopping the service.
 */
package com.zenretec.communication;

import static kszj.kwt.FromStart.threads;
import static kszj.kwt.FromStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import kszj.kwt.FromStart;
import kszj.kwt.KWTApp;
import kszj.kwt.MainActivity;
import kszj.kwt.Peer;
import kszj.kwt.R;
import kszj.kwt.RealTabs;
import kszj.kwt.TServiceTest;
import stubserver.StubRunner;

@RunWith(StubRunner.class)
public class ChatPadTest {
    @Before
    public void clean() {
        new TServiceTest().clean();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void logout() throws Exception {
        // The audio source is held statically by the shadow, so it is cleared here; otherwise a
        // later test's recording would read through this test's sleeping source.
        ShadowAudioRecord.clearSource();
        TServiceTest.stop();
    }

    /** Feeds the screen the answer to the activity it started for a result. */
    static void answer(ChatPad_Chat chat, Intent data) {
        // This takes the next queued for-result request off the queue, so each call answers one
        // request in the order the screen made them. The result code -1 is Activity.RESULT_OK.
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(asked.intent, -1, data);
    }

    /** The drawing a message row shows in place of its text (face, voice icon or picture). */
    static ImageSpan image(ChatPad_Chat chat, int row) {
        // The row is built fresh from the adapter rather than taken from laid-out children, so
        // this works without measuring the list. The method returns null unless the text holds
        // exactly one ImageSpan.
        ListView lv = chat.findViewById(R.id.lv_chat);
        TextView tv = lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_chatcontent);
        ImageSpan[] spans = ((Spanned) tv.getText()).getSpans(0, tv.getText().length(), ImageSpan.class);
        return spans.length == 1 ? spans[0] : null;
    }

    @Test
    public void voicePictureAndFaceGoOutAndComeBackShown() throws Exception {
        // try-with-resources closes the peer when the test ends, even if an assertion fails first.
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            FriendList tab = TServiceTest.friendTab();
            TServiceTest.login();
            // This waits until the friend list shows 1002 online by phone, so the chat opens on an
            // online friend.
            until(() -> FriendList.isFriendPhoneOnline(1002));
            ChatPad_Chat chat = TServiceTest.chat(TServiceTest.openChat(tab, 0));

            chat.findViewById(R.id.facebutton).performClick();
            // The face picker is started for a result, so it is built by hand from the peeked
            // Intent. Peeking leaves the request queued for answer() to consume below.
            FaceView faces = Robolectric.buildActivity(FaceView.class, shadowOf(chat).peekNextStartedActivityForResult().intent).setup().get();
            GridView grid = faces.findViewById(R.id.gridview);
            until(() -> grid.getAdapter() != null);
            // Position 5 and id 5 produce the code asserted in the text field on the next lines.
            grid.performItemClick(null, 5, 5);
            answer(chat, shadowOf(faces).getResultIntent());
            assertEquals("[/005]", ((EditText) chat.findViewById(R.id.et_text)).getText().toString());
            TServiceTest.type(chat, "[/005]");
            // text(4) waits for the peer's next message under the same type number that the peer
            // later uses with send.
            assertEquals("[/005]", lisi.text(4));
            // Row offsets below are counted from this size. Row sent-1 is the outgoing face, sent
            // is the outgoing voice, and sent+1 is the outgoing picture. Rows sent+2 and sent+3
            // are the two messages the peer sends back.
            int sent = TServiceTest.shown(chat).size();
            assertNotNull(image(chat, sent - 1));

            chat.findViewById(R.id.textorvoice_voice).performClick();
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                    try {
                        Thread.sleep(size / 16); // reads block as a microphone's do: 16000 bytes a second at 8000 Hz
                    } catch (InterruptedException e) {
                        // An interrupted read reports zero bytes instead of throwing out of the
                        // shadow.
                        return 0;
                    }
                    return size;
                }
            });
            // The long click starts recording, and the 300 ms sleep lets roughly 4800 bytes be
            // read. The ACTION_UP touch then ends the recording, which is what keeps the clip
            // under the 3-second bound checked below.
            chat.findViewById(R.id.speekbutton).performLongClick();
            Thread.sleep(300);
            chat.findViewById(R.id.speekbutton).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            String voice = lisi.text(4);
            assertTrue(voice, voice.matches("https://chat\\.example/api/media\\?id=\\d+&type=voice&formate=3gp"));
            // The message carries the public host, so it is rewritten to the local stub server
            // over plain http to fetch the stored clip.
            try (InputStream in = new URL(voice.replace("https://chat.example", "http://127.0.0.1")).openStream()) {
                byte[] wav = in.readAllBytes();
                assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
                assertTrue(wav.length + " bytes", wav.length < 3 * 16000); // under 3 s of 8000 16-bit samples a second
            }

            chat.findViewById(R.id.actionbutton).performClick();
            // The sheet choice leads to two for-result requests, answered in order. The first is a
            // content Uri for an existing image. The second is a 150x150 bitmap in the "data"
            // extra.
            FromStart.sheet("选择已有图片或视频");
            answer(chat, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            answer(chat, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
            String picture = lisi.text(4);
            assertTrue(picture, picture.matches("https://chat\\.example/api/media\\?id=\\d+&icon=1"));

            // The peer sends back the voice and picture URLs it just received, which adds rows
            // sent+2 and sent+3.
            lisi.send(4, 1001, voice);
            lisi.send(4, 1001, picture);
            until(() -> TServiceTest.shown(chat).size() == sent + 4);
            assertEquals("1000", image(chat, sent + 2).getSource());
            assertEquals(picture, image(chat, sent + 3).getSource());

            ListView lv = chat.findViewById(R.id.lv_chat);
            // Tapping the received picture starts the gallery without a result, so it is built
            // from the next started Intent.
            lv.performItemClick(null, sent + 3, sent + 3);
            ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class,
                    shadowOf(chat).getNextStartedActivity()).setup().get();
            ImageGallery g = gallery.findViewById(R.id.gallery);
            until(() -> g.getAdapter() != null && g.getAdapter().getItem(0) != null);
            assertEquals(1, g.getAdapter().getCount());
            // This waits for the gallery's worker threads to finish so they do not run into the
            // next test.
            until(() -> threads(ImageGalleryActivity.class, true) == 0);
        }
    }

    @Test
    @Config(shadows = {RealTabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Local.class})
    public void aSecondLocationAskInTheSameChatAsksAgain() throws Exception {
        // Both clicks must each produce a new message at the peer, so the second next(6) only
        // passes if the repeat request is sent again.
        try (Peer lisi = new Peer(1002, "654321")) {
            assertTrue(lisi.loggedIn());
            TServiceTest.login();
            until(() -> KWTApp.friendlist != null); // the service's list has come, so the chat tab that MainActivity opens has it
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.chat).performClick();
            // With the RealTabs shadows the tab activities really run. Tab "2" is the chat tab,
            // and its inner tab "1" is the friend list.
            FriendChat tab = (FriendChat) main.getLocalActivityManager().getActivity("2");
            FriendList friends = (FriendList) tab.getLocalActivityManager().getActivity("1");
            until(() -> FriendList.isFriendOnline(1002));
            FromStart.tap(friends.findViewById(R.id.lvContact), 0);
            ChatPad pad = FromStart.next(friends);
            pad.findViewById(R.id.currentlocation).performClick();
            lisi.next(6);
            pad.findViewById(R.id.currentlocation).performClick();
            lisi.next(6);
            // This stops MainActivity's timer so it does not keep running after the test.
            RealTabs.stopTimer(main);
        }
    }
}
