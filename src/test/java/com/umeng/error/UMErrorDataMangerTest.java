/*
 * Tests how UMErrorDataManger turns errors recorded in umexecption.json into stored envelopes at
 * start. Each test writes the errors file, then startAndSend calls init and then EnvelopeData and
 * reads back files/umpx_errors. The tests pin down grouping by the ap field, spreading over
 * several envelopes by size, dropping an oversize error, keeping errors while storing fails,
 * recovering from a truncated file, and sending .dmp files.
 */
package com.umeng.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UMErrorDataMangerTest {

	private Context context;

	@Before
	public void prepareDevice() throws Exception {
		context = DeviceState.prepare();
		// each start is a new process, which holds no list yet
		Field errorList = UMErrorDataManger.class.getDeclaredField("errorList");
		// errorList is private, so it must be made accessible; if the field is renamed,
		// getDeclaredField throws and every test here fails.
		errorList.setAccessible(true);
		// A null target works because the field is static.
		errorList.set(null, null);
	}

	@Test
	public void recordedErrorsShareAnEnvelopePerAppVersion() throws Exception {
		// Two errors for ap 1 and one for ap 2 should give two envelopes, one per ap value.
		record(error("1", "a"), error("1", "b"), error("2", "c"));

		List<JSONObject> envelopes = startAndSend();

		assertEquals(2, envelopes.size());
		List<List<String>> sent = new ArrayList<>();
		for (JSONObject envelope : envelopes) {
			// The stub's buildSLBaseHeader sets no e_sdk_v, so this expected value must come from
			// the library's own header step.
			assertEquals("1.0.0", envelope.getJSONObject("header").getString("e_sdk_v"));
			JSONArray errors = envelope.getJSONObject("body").getJSONArray("errors");
			for (int i = 0; i < errors.length(); i++) {
				// ap is used for grouping and is expected to be stripped from each sent error.
				assertFalse(errors.getJSONObject(i).has("ap"));
			}
			sent.add(contexts(envelope));
		}
		// Envelope order is not fixed, so only membership is checked; the toString is the failure
		// message.
		assertTrue(sent.toString(), sent.contains(Arrays.asList("a", "b")));
		assertTrue(sent.toString(), sent.contains(Collections.singletonList("c")));
		// Sent errors are expected to be removed, leaving an empty array in the file.
		assertEquals(0, DeviceState.pending(context).length());
	}

	@Test
	public void errorsThatNeedTwoPacketsEachReachOneEnvelope() throws Exception {
		// Two contexts of a million characters each are expected not to fit in one packet
		// together, so the three errors spread over several envelopes; only the combined contents
		// are checked.
		String big1 = text('1', 1000000);
		String big2 = text('2', 1000000);
		record(error("1", "a"), error("1", big1), error("1", big2));

		List<String> sent = new ArrayList<>();
		for (JSONObject envelope : startAndSend()) {
			sent.addAll(contexts(envelope));
		}

		// Exactly three shows that none was sent twice or lost.
		assertEquals(3, sent.size());
		assertTrue(sent.containsAll(Arrays.asList("a", big1, big2)));
		assertEquals(0, DeviceState.pending(context).length());
	}

	@Test
	public void anErrorOverTheLimitIsDroppedUnsent() throws Exception {
		// A context of 1991681 characters is expected to exceed the limit, so only "a" reaches an
		// envelope, yet the oversize error still leaves the file.
		record(error("1", text('x', 1991681)), error("1", "a"));

		List<JSONObject> envelopes = startAndSend();

		assertEquals(1, envelopes.size());
		assertEquals(Collections.singletonList("a"), contexts(envelopes.get(0)));
		assertEquals(0, DeviceState.pending(context).length());
	}

	@Test
	public void errorsStayUntilTheEnvelopeCanBeStored() throws Exception {
		record(error("1", "a"), error("1", "b"));
		// a file where the envelopes' folder should be
		File blocker = new File(context.getFilesDir(), "umpx_errors");
		// With a plain file in its place, mkdirs cannot make the folder and the stub's
		// createTempFile throws, so buildSLEnvelope returns an exception object and stores
		// nothing.
		DeviceState.write(blocker, "");

		startAndSend();

		JSONArray pending = DeviceState.pending(context);
		assertEquals(2, pending.length());
		assertEquals("a", pending.getJSONObject(0).getString("context"));
		// Unsent errors stay whole in their recorded order, with ap kept.
		assertEquals("1", pending.getJSONObject(0).getString("ap"));

		// Once the blocker is gone, the next start stores both errors in one envelope and empties
		// the file.
		blocker.delete();
		List<JSONObject> envelopes = startAndSend();

		assertEquals(1, envelopes.size());
		assertEquals(Arrays.asList("a", "b"), contexts(envelopes.get(0)));
		assertEquals(0, DeviceState.pending(context).length());
	}

	@Test
	public void aTruncatedErrorFileStartsAnEmptyList() throws Exception {
		// An array cut off mid-object is expected to be read as empty and the file left holding a
		// valid empty array.
		DeviceState.write(new File(context.getFilesDir(), "umexecption.json"), "[{\"ap\":\"1\"");

		assertEquals(0, startAndSend().size());
		assertEquals(0, DeviceState.pending(context).length());
	}

	@Test
	public void dumpFileIsSentAndDeleted() throws Exception {
		// A .dmp file is expected to be sent as a type 1 error whose uuid is the name without .dmp
		// and whose context is the file's Base64 content.
		File dump = new File(context.getFilesDir(), "1234-abcd.dmp");
		DeviceState.write(dump, "native dump");

		List<JSONObject> envelopes = startAndSend();

		assertEquals(1, envelopes.size());
		JSONObject error = envelopes.get(0).getJSONObject("body").getJSONArray("errors").getJSONObject(0);
		assertEquals("1", error.getString("type"));
		assertEquals("1234-abcd", error.getString("uuid"));
		assertEquals("native dump", new String(Base64.decode(error.getString("context"), Base64.NO_WRAP)));
		// The dump is expected to be deleted once it has been sent.
		assertFalse(dump.exists());
	}

	private void record(JSONObject... errors) throws Exception {
		// Overwrites umexecption.json with the errors as one JSON array, as a crash would have
		// left them.
		DeviceState.write(new File(context.getFilesDir(), "umexecption.json"), new JSONArray(Arrays.asList(errors)).toString());
	}

	private List<JSONObject> startAndSend() throws Exception {
		UMErrorDataManger.init(context);
		UMErrorDataManger.EnvelopeData();
		// Reads every envelope file in the folder, including any stored by an earlier start in the
		// same test.
		return DeviceState.envelopes(context);
	}

	private static JSONObject error(String ap, String context) throws Exception {
		// Type 4 matches what a recorded Java crash carries in UMErrorTest.
		return new JSONObject().put("ap", ap).put("type", "4").put("context", context);
	}

	private static List<String> contexts(JSONObject envelope) throws Exception {
		JSONArray errors = envelope.getJSONObject("body").getJSONArray("errors");
		List<String> contexts = new ArrayList<>();
		for (int i = 0; i < errors.length(); i++) {
			contexts.add(errors.getJSONObject(i).getString("context"));
		}
		return contexts;
	}

	private static String text(char c, int length) {
		char[] chars = new char[length];
		Arrays.fill(chars, c);
		return new String(chars);
	}

}
