/*
 * Feeds server replies, written as JSON text, through JsonParser's generic getters and its model
 * builders, and checks the values and defaults that the app's screens read. The getters return 0
 * or a given fallback when a key is absent. The builders turn topic, message history,
 * subscription, language and user replies into model objects. The history and user tests also pin
 * down where a malformed entry stops the reading, unlike the language list, where only that entry
 * is skipped.
 */
package com.torderio.android.core.util;

import static org.junit.Assert.*;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    /** Single quotes stand for double quotes, to keep the replies readable. */
    private static JSONObject json(String text) throws Exception {
        // The swap replaces every apostrophe, so no value written through this helper can contain
        // one.
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * Sender block of a user message, spliced into the history entries; it ends with a comma so
     * that the type key can follow.
     */
    private static final String ANN = "'from':{'userId':'u1','avatar':'a','fullname':'Ann'},";

    @Test
    public void loginReplyAndItsErrorEnvelopeReadAsTheLoginScreensExpect() throws Exception {
        // A successful log-in reply: data holds one block per account, and the torderio block
        // carries the broker settings under subscription.
        JSONObject ok = json("{'status':true,'errorCode':0,'data':{'ralbetec':{'access_token':'r1'},"
                + "'torderio':{'access_token':'t1','userId':'u1','expires_in':3600,'fullname':'Ann',"
                + "'avatar':'http://h/a.png','subscription':{'host':'localhost','port':1883}}}}");
        assertTrue(JsonParser.getBoolean(ok, "status"));
        assertEquals(0, JsonParser.getInt(ok, "errorCode"));
        JSONObject torderio = JsonParser.getJsonObject(JsonParser.getJsonObject(ok, "data"), "torderio");
        assertEquals("t1", JsonParser.getStringOr(torderio, "access_token", ""));
        assertEquals(1883, JsonParser.getInt(JsonParser.getJsonObject(torderio, "subscription"), "port"));
        JSONObject failed = json("{'status':false,'error':'Wrong password'}");
        assertFalse(JsonParser.getBoolean(failed, "status"));
        // The refusal has no errorCode key, and getInt reads the absent key as 0, the same value a
        // success carries.
        assertEquals(0, JsonParser.getInt(failed, "errorCode"));
        assertEquals("Wrong password", JsonParser.getStringOr(failed, "error", "Error"));
        // Without an error key, the caller's fallback, Error, is returned.
        assertEquals("Error", JsonParser.getStringOr(json("{'status':false}"), "error", "Error"));
    }

    @Test
    public void topicReplyFillsItsOptionalBlocksAndDefaultsNotificationOn() throws Exception {
        // A topic with every optional block: creator, game and alias, plus a notification flag and
        // pathSub.
        TopicEntity full = JsonParser.parseTopic(json("{'data':{'topicId':'t1','name':'Clan','image':'i.png',"
                + "'notification':false,'type':'clan','pathPub':'pub/t1','options':{'qos':1},"
                + "'creator':{'userId':'u1','avatar':'c.png','fullname':'Ann'},'pathSub':'sub/t1',"
                + "'game':{'bundleId':'com.game','icon':'g.png','gameId':'g1','name':'Game'},"
                + "'alias':{'alias':'Fox','aliasId':'a1','avatar':'f.png'}}}"));
        assertEquals("sub/t1", full.getPathSub());
        assertEquals(1, full.getQos());
        assertFalse(full.getNotification());
        // The game block's bundleId is exposed as the game's package name.
        assertEquals("com.game", full.getGamePackageName());
        assertEquals("a1", full.getAliasId());
        // The plain topic leaves out notification, pathSub, creator, game and alias.
        TopicEntity plain = JsonParser.parseTopic(json("{'data':{'topicId':'t2','name':'Ann','image':'i.png',"
                + "'type':'user','pathPub':'pub/t2','options':{'qos':0}}}"));
        // An absent notification key reads as on, while absent game and alias blocks leave their
        // ids null.
        assertTrue(plain.getNotification());
        assertNull(plain.getGameId());
        assertNull(plain.getAliasId());
    }

    @Test
    public void historyIsReadNewestLastWithEachKindsFields() throws Exception {
        // Entries are listed newest first, T5 down to T0. Each type selects a message class:
        // voice, image, sticky for stickers, add_user and text, while the poll type matches none.
        List<Message> messages = JsonParser.parseMessages(json("{'data':{'messages':["
                + "{" + ANN + "'type':'voice','attachmentId':'v1','url':'v.3gp','timestamp':'T5','messageId':'m5','length':9},"
                + "{" + ANN + "'type':'image','thumb':'t.jpg','url':'i.jpg','timestamp':'T4','messageId':'m4'},"
                + "{'from':{'aliasId':'a1','avatar':'a','fullname':'Fox'},'type':'sticky','emojiId':'e1',"
                + "'timestamp':'T3','messageId':'m3'},"
                + "{'from':{'userId':'u9'},'type':'add_user','text':'Bob joined','timestamp':'T2'},"
                + "{" + ANN + "'type':'text','text':'hi','textColor':'#ff0000','timestamp':'T1','messageId':'m1'},"
                + "{'from':{'userId':'u1'},'type':'poll','timestamp':'T0'}]}}"));
        // Six entries go in and five come out: the poll entry is dropped, and the rest come back
        // last entry first, so T1 is at index 0 and T5 at index 4.
        assertEquals(5, messages.size());
        TextMessage text = (TextMessage) messages.get(0);
        assertEquals("hi", text.getText());
        // The colour written with a leading # comes back as 000000, while the bare 00ff00 below is
        // kept as sent.
        assertEquals("000000", text.getTextColor());
        assertEquals("add_user", messages.get(1).getType());
        // The add_user notice has no messageId key and keeps a null id.
        assertNull(messages.get(1).getMessageId());
        StickerMessage sticker = (StickerMessage) messages.get(2);
        assertEquals("e1", sticker.getStickerId());
        // A sender given by aliasId rather than userId is kept as the sticker's alias id.
        assertEquals("a1", sticker.getFromAliasId());
        ImageMessage image = (ImageMessage) messages.get(3);
        assertEquals("i.jpg", image.getUrl());
        // No width key is sent, so the image's width stays 0.
        assertEquals(0, image.getWidth());
        assertEquals(9, ((VoiceMessage) messages.get(4)).getLength());
        // A voice message without its length stops the reading there: only the later ones stay.
        List<Message> cut = JsonParser.parseMessages(json("{'data':{'messages':["
                + "{" + ANN + "'type':'text','text':'old','timestamp':'T1','messageId':'m1'},"
                + "{" + ANN + "'type':'voice','attachmentId':'v1','url':'v.3gp','timestamp':'T2','messageId':'m2'},"
                + "{" + ANN + "'type':'text','text':'new','textColor':'00ff00','timestamp':'T3','messageId':'m3'}]}}"));
        // Reading from the last entry, new is kept, then the voice entry without a length ends the
        // loop, so old is never reached.
        assertEquals(1, cut.size());
        assertEquals("00ff00", ((TextMessage) cut.get(0)).getTextColor());
        // A reply without data gives an empty list, not an exception.
        assertTrue(JsonParser.parseMessages(json("{'status':false}")).isEmpty());
    }

    @Test
    public void subscriptionReplyGivesBrokerCredentialsWillAndTopics() throws Exception {
        // A subscription reply: broker address, encryption mode, client id, credentials under
        // auth, the last-will message and the topics to subscribe to.
        Subscription subscription = JsonParser.parseSubscription(json("{'data':{'host':'localhost','port':1883,"
                + "'encrypt':'none','clientId':'c1','auth':{'username':'u','password':'p'},"
                + "'will':{'topic':'status/u1','payload':'offline','qos':1},"
                + "'subscriptions':[{'topic':'user/u1','qos':1},{'topic':'game/g1','qos':0}]}}"));
        assertEquals("localhost", subscription.host);
        assertEquals("none", subscription.encrypt);
        assertEquals("u", subscription.username);
        assertEquals("status/u1", subscription.will.topic);
        // Topics keep the order of the subscriptions array.
        assertEquals(2, subscription.topics.size());
        assertEquals("game/g1", subscription.topics.get(1).topicName);
    }

    @Test
    public void languagesSkipOnlyTheMalformedEntryAndUsersStopAtOne() throws Exception {
        // The middle language has no code and is the only one left out; the vi entry after it is
        // still read.
        List<Language> languages = JsonParser.parseLanguages(new JSONArray(("["
                + "{'flag':'en.png','code':'en','name':'English','data':'http://h/en.xml'},"
                + "{'flag':'xx.png','name':'No code','data':'http://h/xx.xml'},"
                + "{'flag':'vi.png','code':'vi','name':'Tieng Viet','data':'http://h/vi.xml'}]").replace('\'', '"')));
        assertEquals(2, languages.size());
        // The language's data URL is what getDownloadUrl returns.
        assertEquals("http://h/en.xml", languages.get(0).getDownloadUrl());
        assertEquals("vi", languages.get(1).getCode());
        List<UserEntity> users = JsonParser.parseUserEntities(json("{'data':{'users':["
                + "{'avatar':'a.png','fullname':'Ann','userId':'u1','role':'admin','level':5},"
                + "{'avatar':'f.png','fullname':'Fox','aliasId':'a1'},"
                + "{'fullname':'No avatar','userId':'u3'},"
                + "{'avatar':'d.png','fullname':'Dan','userId':'u4'}]}}"));
        // Ann and Fox are read, then the third user, who has no avatar, ends the reading, so Dan
        // after it is lost.
        assertEquals(2, users.size());
        assertEquals("admin", users.get(0).getRole());
        assertEquals(5, users.get(0).getLevel());
        // Fox is identified by aliasId only, so the user id stays null.
        assertEquals("a1", users.get(1).getAliasId());
        assertNull(users.get(1).getUserId());
    }
}
