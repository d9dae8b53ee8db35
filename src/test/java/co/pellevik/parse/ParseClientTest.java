/*
 * Runs the Parse client under Robolectric against the local backend to pin down the behaviour the
 * background jobs rely on. The tests cover partial updates, query options, state kept across
 * failed requests and the decoding of error codes.
 */
package co.pellevik.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.pellevik.parse.request.BLPObjectRequest;
import co.pellevik.protest.Backend;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the Parse client the jobs rest on, against the local backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseClientTest {

	@Test
	public void updateSendsOnlyChangedAndRemovedKeysWithIncrementsAndPointers() throws Exception {
		BLPObject target = new BLPObject("ClientTarget").put("name", "t").save();
		BLPObject object = new BLPObject("ClientObject").put("a", 1).put("b", "kept").put("c", "gone").save();
		// isNew is true after the save that created the object.
		assertTrue(object.isNew());
		String id = object.getObjectId();

		// Built from class and id alone, the update sends only its changes: removing c, adding 2
		// to a (1 + 2 = 3) and a pointer to target. b stays "kept" on the server.
		BLPObject update = new BLPObject("ClientObject", id).remove("c").increment("a", 2).put("target", target);
		update.save();
		// The merged answer gives the incremented value locally without a fetch.
		assertEquals(3, update.getInt("a"));
		assertFalse(update.isNew());

		BLPObject fetched = new BLPObject("ClientObject", id).fetch();
		assertEquals(3, fetched.getInt("a"));
		assertEquals("kept", fetched.getString("b"));
		assertFalse(fetched.has("c"));
		// fetch fills in the object returned by getBLPObject, so the next line reads name from it
		// without another request.
		assertEquals(target.getObjectId(), fetched.getBLPObject("target").fetch().getObjectId());
		assertEquals("t", fetched.getBLPObject("target").getString("name"));

		// A second instance raises hits from 1 to 2. Saving counter afterwards must send only b,
		// not its stale hits of 1, or the fetched value would fall back to 1.
		BLPObject counter = new BLPObject("ClientObject").put("hits", 1).save();
		new BLPObject("ClientObject", counter.getObjectId()).increment("hits").save();
		counter.put("b", "again").save();
		assertEquals(2, new BLPObject("ClientObject", counter.getObjectId()).fetch().getInt("hits"));
	}

	@Test
	public void queryAppliesWhereOrderLimitIncludeAndCount() throws Exception {
		// A fresh group value keeps rows from other runs out of the where clause.
		String group = Backend.uniqueLogin("g");
		BLPObject target = new BLPObject("ClientTarget").put("name", group).save();
		for (int i = 1; i <= 4; i++)
			new BLPObject("ClientRow").put("group", group).put("n", i).put("target", target).save();

		// Rows n = 1..4; n > 1 leaves 2, 3 and 4, the order puts 4 first, and the limit keeps 4
		// and 3.
		BLPQuery query = new BLPQuery("ClientRow").whereEqualTo("group", group).whereGreaterThan("n", 1)
				.addOrder("n", true).setLimit(2).addInclude("target");
		List<BLPObject> rows = query.getList();
		assertEquals(2, rows.size());
		assertEquals(4, rows.get(0).getInt("n"));
		assertEquals(3, rows.get(1).getInt("n"));
		assertEquals(group, rows.get(0).getBLPObject("target").getString("name"));
		// count gives 3 although the list held 2, so the limit does not apply to counting.
		assertEquals(Integer.valueOf(3), query.count());

		// whereLessThan adds to the same query, so 1 < n < 4 gives 3 and 2, and the count is 2.
		rows = query.whereLessThan("n", 4).getList();
		assertEquals("3 2", rows.get(0).getInt("n") + " " + rows.get(1).getInt("n"));
		assertEquals(Integer.valueOf(2), query.count());
	}

	@Test
	public void failedRequestsKeepPendingChangesAndTheLimitOfTheQuery() throws Exception {
		String group = Backend.uniqueLogin("f");
		BLPObject row = null;
		for (int i = 1; i <= 3; i++)
			row = new BLPObject("ClientRow").put("group", group).put("n", i).save();
		BLPQuery query = new BLPQuery("ClientRow").whereEqualTo("group", group);
		// A user with a made-up token, set as current, makes every request carry an invalid
		// session, and each must fail with 209.
		BLPUser expired = new BLPUser();
		expired.put(BLPUser.FIELD_SESSION_TOKEN, "r:expired");
		BLParse.setCurrentUser(expired);
		// A pending change that has to survive the failed save.
		row.put("n", 30);
		for (Callable<?> request : new Callable<?>[] { row::save, query::getFirst, query::count }) {
			try {
				request.call();
				// Reached only if call did not throw; AssertionError is not a BLPException, so it
				// escapes the catch.
				throw new AssertionError("a request with an invalid session");
			} catch (BLPException expected) {
				assertEquals(209, expected.getCode());
			}
		}
		BLParse.setCurrentUser(null);
		// The failed getFirst must not have left a limit of one on the query, so all 3 rows come
		// back.
		assertEquals(3, query.getList().size());
		// Sends the change to 30 that the failed save kept pending.
		row.save();
		assertEquals(30, new BLPObject("ClientRow", row.getObjectId()).fetch().getInt("n"));
	}

	@Test
	public void errorBodiesGiveTheirCodeAndStatusCodesDependOnTheMethod() throws Exception {
		// A Parse error body gives its own code and message. An HTML body falls back to code -1.
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 400, "Bad Request");
		response.setEntity(new StringEntity("{\"code\":202,\"error\":\"Account already exists\"}"));
		BLPException e = new BLPException(response);
		assertEquals(202, e.getCode());
		assertEquals("Account already exists", e.getMessage());
		response.setEntity(new StringEntity("<html>"));
		assertEquals(-1, new BLPException(response).getCode());

		BLPObjectRequest post = new BLPObjectRequest(RestMethod.POST, "C");
		// A POST accepts both 201 and 200, a GET accepts only 200, and a PUT does not accept 201.
		assertTrue(post.isAnyExpectedCode(201) && post.isAnyExpectedCode(200));
		BLPObjectRequest get = new BLPObjectRequest(RestMethod.GET, "C");
		assertTrue(get.isAnyExpectedCode(200) && !get.isAnyExpectedCode(201));
		assertFalse(new BLPObjectRequest(RestMethod.PUT, "C", "id").isAnyExpectedCode(201));
		// A PUT without an id fails at construction with the method-not-allowed code 904.
		try {
			new BLPObjectRequest(RestMethod.PUT, "C");
			throw new AssertionError("PUT without an id");
		} catch (BLPException expected) {
			assertEquals(904, expected.getCode());
		}
	}
}
