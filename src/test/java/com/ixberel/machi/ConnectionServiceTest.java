/*
 * Integration tests that call ConnectionService's static request methods against the backend. They
 * check what the responses leave in Singleton's stores, in the local database, and in the server's
 * own view. Each request fills a Result asynchronously: the private helpers create one, start the
 * request and return it, and await waits for it to finish. apiAs calls a named API action as
 * another user to set up server state, and StubServer.setPoint seeds point balances. Order inside
 * each test matters, because paging flags, badges and lists depend on what earlier calls stored.
 */
package com.ixberel.machi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.StubServer;

/**
 * The network layer's families, each through ConnectionService and the handler classes it hands its
 * responses to, against the backend stand-in.
 */
public class ConnectionServiceTest extends AppTestCase {

    @Test
    public void messagesFromTheOtherSideBecomeThreadsWithBadgesUntilRead() throws Exception {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        // Two incoming messages from hua, plus the one sent below, put three messages in the
        // conversation on the server.
        apiAs(hua, "sendMessageAction", "receiverUserID", me, "type", "text", "content", "嗨", "messageID", "m1");
        apiAs(hua, "sendMessageAction", "receiverUserID", me, "type", "text", "content", "在嗎", "messageID", "m2");
        MessageObject mine = new MessageObject();
        // The local row is inserted first so that its database id goes into the message object
        // before sending.
        mine.initMessageObject(Singleton.dbManager.insertMessage(hua, "text", "你好"), "你好", "text", me, hua, 0, 1, 0, 2000000000);
        assertTrue(await(send(mine)).success);

        Result fetched = new Result();
        ConnectionService.getMessage(fetched);
        // The fetch returns all three, and all of them land in one thread keyed by hua. Only the
        // two incoming messages count toward the badge.
        assertEquals(3, await(fetched).data.get("COUNT"));
        ArrayList<ChatThreadObject> threads = Singleton.dbManager.getChatThreads();
        assertEquals(1, threads.size());
        assertEquals(hua, threads.get(0).userID);
        assertEquals(2, Singleton.dbManager.getChatTotalBadge());
        assertEquals(3, Singleton.dbManager.getAllChatMessages(hua).size());

        Result again = new Result();
        // A second fetch brings nothing new (COUNT 0) and leaves the badge at 2, so fetching alone
        // never clears unread state.
        ConnectionService.getMessage(again);
        assertEquals(0, await(again).data.get("COUNT"));
        assertEquals(2, Singleton.dbManager.getChatTotalBadge());

        Result read = new Result();
        // Marking as read takes two steps: sendMessageRead tells the server and updateMessageRead
        // clears the local badge. Only after both is the total 0.
        ConnectionService.sendMessageRead(hua, read);
        assertTrue(await(read).success);
        Singleton.dbManager.updateMessageRead(hua, me);
        assertEquals(0, Singleton.dbManager.getChatTotalBadge());
        // The first entry in hua's own view of the messages now carries isRead 1.
        JSONArray seenByHua = new JSONArray(apiAs(hua, "getMessage", "afterTime", "0", "count", "10"));
        assertEquals(1, seenByHua.getJSONObject(0).getInt("isRead"));
    }

    @Test
    public void postFeedsPageByTenAndCarryCommentsLikesAndNews() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        // Eleven posts are written so that a page of ten leaves exactly one for the next page.
        for (int i = 0; i < 11; i++) {
            assertTrue(await(post("第" + i + "篇")).success);
        }
        // refresh=true loads the first page of ten; noMorePost stays false because the page was
        // full.
        assertTrue(await(getPost("self", true)).success);
        assertEquals(10, Singleton.postDataObject.myPosts.size());
        assertFalse(Singleton.postDataObject.noMorePost("self"));
        // refresh=false appends the next page, here one post, and that short page sets noMorePost.
        assertTrue(await(getPost("self", false)).success);
        assertEquals(11, Singleton.postDataObject.myPosts.size());
        assertTrue(Singleton.postDataObject.noMorePost("self"));
        // Index 0 is the newest post, which is the last one written.
        PostObject newest = Singleton.postDataObject.getPostObject("self", 0);
        assertEquals("第10篇", newest.message);

        // hua's like and comment are the two postNews entries counted below.
        apiAs(hua, "likePostAction", "postID", newest.postID);
        apiAs(hua, "commentAction", "postID", newest.postID, "comment", "讚喔");
        Result comments = new Result();
        ConnectionService.getComment(newest.postID, comments);
        await(comments);
        // The post keeps comment IDs, which getCommentObject resolves to the stored comments.
        assertEquals("讚喔", Singleton.postDataObject.getCommentObject(Singleton.postDataObject.getPostObject(newest.postID).comments.get(0)).comment);
        Result likes = new Result();
        ConnectionService.getPostLike(newest.postID, likes);
        await(likes);
        assertEquals(Arrays.asList(hua), Singleton.postDataObject.postLikes);
        Result news = new Result();
        ConnectionService.getPostNews(2000000000, news);
        assertEquals(2, ((ArrayList) await(news).data.get("postNews")).size());

        Result interested = getPost("interested", true);
        await(interested);
        // The interested feed is expected to come back with no posts, which noPost reports.
        assertTrue(Singleton.postDataObject.noPost("interested"));
        Result userPosts = new Result();
        // getUserPost for the user's own ID returns the first page of ten out of the eleven posts.
        ConnectionService.getUserPost(me, true, userPosts);
        await(userPosts);
        assertEquals(10, Singleton.postDataObject.userPosts.size());
    }

    @Test
    public void interestListsCarryTheirTimesAndMutualOnes() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        // Interest is added in hua and then in mei, so mei is the later entry.
        assertTrue(await(interest(hua)).success);
        assertTrue(await(interest(mei)).success);
        // mei adding interest back makes mei both a fan and mutual; hua only visits.
        apiAs(mei, "addInterestAction", "targetUserID", me);
        apiAs(hua, "visitAction", "visitedUserID", me);

        Result mine = new Result();
        ConnectionService.getMyInterestedIn(2000000000, mine);
        ArrayList<UserObject> myInterests = users(await(mine), "INTEREST_USER");
        // Lists come newest first: mei before hua, with interestTime strictly descending.
        assertEquals(Arrays.asList(mei, hua), ids(myInterests));
        assertTrue(myInterests.get(0).interestTime > myInterests.get(1).interestTime);
        Result fans = new Result();
        ConnectionService.getInterestedInMe(2000000000, fans);
        assertEquals(Arrays.asList(mei), ids(users(await(fans), "INTEREST_USER")));
        Result mutual = new Result();
        ConnectionService.getMutualInterested(2000000000, mutual);
        assertEquals(Arrays.asList(mei), ids(users(await(mutual), "INTEREST_USER")));
        Result visitors = new Result();
        ConnectionService.getVisitor(2000000000, visitors);
        ArrayList<UserObject> visitorUsers = users(await(visitors), "INTEREST_USER");
        assertEquals(Arrays.asList(hua), ids(visitorUsers));
        // For visitors, interestTime is expected to carry the visit time.
        assertTrue(visitorUsers.get(0).interestTime > 0);
    }

    @Test
    public void nearbyPagesByEighteenAndTheFocusListIsByBid() {
        registerApp("ming@mail.example", "小明", "male");
        // The app's own location, 25.04 and 121.51, sits next to the 19 neighbours placed at 25.05
        // and 121.52.
        Singleton.preferenceEditor.putFloat("latitude", 25.04f).putFloat("longitude", 121.51f).putString("SEARCH_GENDER_2", "").commit();
        for (int i = 0; i < 19; i++) {
            String user = createUser("u" + i + "@mail.example", "鄰居" + i, "female");
            apiAs(user, "updateUserInfoAction", "latitude", "25.05", "longitude", "121.52");
        }
        String far = createUser("far@mail.example", "遠方", "female");
        // far is placed at 35.0 and 139.0, well away, and must appear on neither page.
        apiAs(far, "updateUserInfoAction", "latitude", "35.0", "longitude", "139.0");

        assertTrue(await(nearby(true)).success);
        // Nineteen neighbours in pages of 18: the first page holds 18 and starts with 鄰居18, the
        // last one created. The second page adds the remaining one and sets noMoreNearbyUser.
        assertEquals(18, Singleton.nearbyUsers.size());
        assertEquals("鄰居18", Singleton.nearbyUsers.get(0).nickname);
        assertFalse(Singleton.noMoreNearbyUser);
        assertTrue(await(nearby(false)).success);
        assertEquals(19, Singleton.nearbyUsers.size());
        assertTrue(Singleton.noMoreNearbyUser);
        assertFalse(ids(Singleton.nearbyUsers).contains(far));

        String rich = Singleton.nearbyUsers.get(3).userID;
        String richer = Singleton.nearbyUsers.get(5).userID;
        // rich gets 50 points and bids 30, and richer gets 80 and bids 60. The focus list is
        // ordered by bid, so richer comes first.
        StubServer.setPoint(rich, 50);
        StubServer.setPoint(richer, 80);
        apiAs(rich, "bidAction", "bid", "30");
        apiAs(richer, "bidAction", "bid", "60");
        Result focus = new Result();
        ConnectionService.getNearbyBid(focus);
        assertTrue(await(focus).success);
        assertEquals(Arrays.asList(richer, rich), ids(Singleton.focusUsers));
    }

    @Test
    public void blockedUsersListWithTimesAndUnblock() {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        String mei = createUser("mei@mail.example", "小美", "female");
        Result block = new Result();
        // hua is blocked before mei, so mei is the later entry and is listed first.
        ConnectionService.sendBlockUser(hua, block);
        await(block);
        Result block2 = new Result();
        ConnectionService.sendBlockUser(mei, block2);
        await(block2);

        Result blocked = new Result();
        ConnectionService.getBlockedUser(2000000000, blocked);
        ArrayList<UserObject> blockedUsers = users(await(blocked), "BLOCKED_USER");
        assertEquals(Arrays.asList(mei, hua), ids(blockedUsers));
        // For blocked users, interestTime is expected to carry the block time.
        assertTrue(blockedUsers.get(1).interestTime > 0);

        Result unblock = new Result();
        // Unblocking hua removes it from the list and leaves only mei.
        ConnectionService.sendUnblockUser(hua, unblock);
        await(unblock);
        Result after = new Result();
        ConnectionService.getBlockedUser(2000000000, after);
        assertEquals(Arrays.asList(mei), ids(users(await(after), "BLOCKED_USER")));
        assertFalse(me.equals(hua));
    }

    @Test
    public void bidsAndGiftsSpendPointsAndRefuseWithoutThem() throws Exception {
        String me = registerApp("ming@mail.example", "小明", "male");
        String hua = createUser("hua@mail.example", "小華", "female");
        // Worked balance: starting from 100 points, a bid of 30 succeeds and leaves 70. A bid of
        // 500 is then refused for lack of points.
        StubServer.setPoint(me, 100);
        Result bid = new Result();
        ConnectionService.bidAction(30, bid);
        assertTrue(await(bid).success);
        Result tooMuch = new Result();
        ConnectionService.bidAction(500, tooMuch);
        assertFalse(await(tooMuch).success);

        final ArrayList<GiftObject> catalogue = new ArrayList<GiftObject>();
        // getGiftList reports through a callback instead of a Result, so the test polls until the
        // catalogue fills. The same call is expected to fill Singleton.giftObjectDict.
        ConnectionService.getGiftList(new ConnectionService.GiftCallback() {
            @Override
            public void onResult(boolean success, ArrayList<GiftObject> giftObjects) {
                catalogue.addAll(giftObjects);
            }
        });
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return !catalogue.isEmpty();
            }
        });
        GiftObject gift = catalogue.get(0);
        assertEquals(gift.name, Singleton.giftObjectDict.get(gift.giftID).name);
        Result sent = new Result();
        ConnectionService.sendGift(hua, gift.giftID, sent);
        assertTrue(await(sent).success);

        JSONObject self = new JSONObject(apiAs(me, "getSelfInfo"));
        // After the gift the balance is 70 minus its price, and hua's machiValue equals exactly
        // that price.
        assertEquals(70 - gift.price, self.getInt("point"));
        Result machi = new Result();
        ConnectionService.getMachiValue(hua, machi);
        assertEquals(gift.price, await(machi).data.get("machiValue"));
        JSONArray received = new JSONArray(apiAs(hua, "getReceivedGifts", "targetUserID", hua));
        // hua's received gifts list this user as the sender.
        assertEquals(me, received.getJSONObject(0).getString("userID"));
    }

    @Test
    public void aPictureUploadedToS3DownloadsBackUnchanged() throws Exception {
        registerApp("ming@mail.example", "小明", "male");
        // 3000 bytes following a repeating pattern of i*7 cut down to a byte give content that can
        // be compared exactly after the round trip.
        byte[] picture = new byte[3000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 7);
        }
        // Only the file name is passed on, so the file is written into the external media folder
        // under a new UUID name.
        String name = Singleton.getUUIDFileName("jpg");
        FileOutputStream output = new FileOutputStream(Singleton.getExternalMediaFolderPath() + name);
        output.write(picture);
        output.close();

        // Slot 0 marks completion and slot 1 failure. The wait ends on either one, and the
        // assertion then requires completion.
        final boolean[] uploaded = new boolean[2];
        new MultiFileUploader(new ArrayList<String>(Arrays.asList(name))).startUpload(new MultiFileUploader.MultiFileUploaderCallback() {
            @Override
            public void didComplete() {
                uploaded[0] = true;
            }

            @Override
            public void didFail() {
                uploaded[1] = true;
            }
        });
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return uploaded[0] || uploaded[1];
            }
        });
        assertTrue(uploaded[0]);

        File local = new File(Singleton.getExternalMediaFolderPath() + name);
        // Deleting the local copy forces the download to fetch the file again; the bytes read
        // afterwards must match the original array.
        assertTrue(local.delete());
        final String[] downloaded = new String[1];
        Singleton.startDownload(name, new DownloadObject.FileDownloadInterface() {
            @Override
            public void downloadCompletedCallback(String filename) {
                downloaded[0] = filename;
            }

            @Override
            public void downloadFailedCallback(String filename, boolean isWebFileNotExist) {
                // A failure stores a marker that differs from the UUID name, so the assertion on
                // the name catches it.
                downloaded[0] = "failed";
            }

            @Override
            public void downloadProgressCallback(String filename, double progress) {
            }
        });
        waitUntil(new Condition() {
            @Override
            public boolean met() {
                return downloaded[0] != null;
            }
        });
        assertEquals(name, downloaded[0]);
        assertArrayEquals(picture, Files.readAllBytes(local.toPath()));
    }

    /**
     * Each helper below starts one request with a fresh Result and returns it without waiting, so
     * the caller chooses when to await.
     */
    private static Result send(MessageObject message) {
        Result result = new Result();
        ConnectionService.sendMessage(message, result);
        return result;
    }

    private static Result post(String message) {
        Result result = new Result();
        ConnectionService.postAction(message, "", result);
        return result;
    }

    private static Result getPost(String mode, boolean refresh) {
        Result result = new Result();
        ConnectionService.getPost(mode, refresh, result);
        return result;
    }

    private static Result interest(String userID) {
        Result result = new Result();
        ConnectionService.sendAddInterest(userID, result);
        return result;
    }

    private static Result nearby(boolean refresh) {
        Result result = new Result();
        ConnectionService.getNearbyUser(refresh, result);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<UserObject> users(Result result, String key) {
        return (ArrayList<UserObject>) result.data.get(key);
    }

    /**
     * IDs are kept in list order, so assertions check both membership and ordering.
     */
    private static ArrayList<String> ids(ArrayList<UserObject> users) {
        ArrayList<String> ids = new ArrayList<String>();
        for (UserObject user : users) {
            ids.add(user.userID);
        }
        return ids;
    }
}
