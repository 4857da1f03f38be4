/*
 * Tests the local score store on the device, with no server involved. It saves scores, reads them
 * by mode, ordering and index range with ranks, updates and deletes them, and deletes a whole
 * mode. A second test writes scores through the older persistence store, then opens the newer
 * store on the same data and reads them back. A last check round-trips a Ranking with rank 0
 * through its own JSON.
 */
package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.scoreloop.client.android.core.model.Ranking;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.core.model.ScoreOrdering;
import com.scoreloop.client.android.core.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalScoreStoreTest {

	private final User	user	= new User("user-1");

	@Test
	public void keepsScoresOrderedAndPaged() throws Exception {
		// Every score read back carries the User given here.
		final LocalScoreStore store = new LocalScoreStore(RuntimeEnvironment.getApplication(), "t3stS3cret", "user-1", user);
		final Score a = score("a", 10, 1);
		store.saveScore(a);
		store.saveScore(score("b", 30, 1));
		store.saveScore(score("c", 20, 1));
		store.saveScore(score("d", 50, 2));
		final ScoreOrdering ordering = new ScoreOrdering();

		// The default ordering is highest result first: mode 1 holds a 10, b 30, c 20, so indices
		// 0 up to 2 give b and c.
		final List<Score> first = store.getScores(1, ordering, 0, 2);
		assertEquals(Arrays.asList("b", "c"), ids(first));
		assertSame(user, first.get(0).getUser());
		// Indices 1 up to 2 (end exclusive) give only c, ranked 2, one past its index.
		final List<Score> second = store.getScores(1, ordering, 1, 2);
		assertEquals(Arrays.asList("c"), ids(second));
		assertEquals(Integer.valueOf(2), second.get(0).getRank());
		// Ascending order gives a 10, c 20, b 30.
		assertEquals(Arrays.asList("a", "c", "b"), ids(store.getScores(1, new ScoreOrdering("result=asc"), 0, 10)));
		// A null mode reads scores of every mode: all 4.
		assertEquals(4, store.getScores(null, ordering, 0, 10).size());

		a.fromJSON(new JSONObject().put("result", 40));
		// a now has result 40 and moves to the top of mode 1.
		store.updateScore(a);
		assertEquals(Arrays.asList("a", "b", "c"), ids(store.getScores(1, ordering, 0, 10)));
		// With a limit of 1 under this ordering, the 2 scores ranked after a are deleted and
		// counted.
		assertEquals(2, store.deleteScores(1, 1, ordering));
		assertEquals(Arrays.asList("a"), ids(store.getScores(1, ordering, 0, 10)));
		// Removes d, the only mode 2 score.
		store.deleteScoresByMode(2);
		assertTrue(store.getScores(2, ordering, 0, 10).isEmpty());
	}

	@Test
	public void olderStoreKeepsScoresAndNewStoreUpgradesItsDatabase() throws Exception {
		final com.scoreloop.client.android.core.persistence.LocalScoreStore old = new com.scoreloop.client.android.core.persistence.LocalScoreStore(
				RuntimeEnvironment.getApplication(), "t3stS3cret", "user-1", user);
		old.replaceScore(score("a", 10, 1));
		old.replaceScore(score("b", 30, 1));
		// A second replace with local id a overwrites the earlier a, result 10, with 15.
		old.replaceScore(score("a", 15, 1));
		final Score b = score("b", 5, 1);
		// b drops from 30 to 5.
		old.updateScore(b);
		old.replaceScore(score("c", 20, 2));
		assertEquals(Arrays.asList(5.0, 15.0), results(old.getScores(1)));
		// Across all modes there are three scores: a, b and c.
		assertEquals(3, old.getScores(null).size());

		final LocalScoreStore store = new LocalScoreStore(RuntimeEnvironment.getApplication(), "t3stS3cret", "user-1", user);
		// The newer store reads all rows the older one wrote, highest first: c 20, a 15, b 5.
		assertEquals(Arrays.asList("c", "a", "b"), ids(store.getScores(null, new ScoreOrdering(), 0, 10)));
	}

	@Test
	public void aRankingWithoutRankReadsBackItsOwnJSON() throws Exception {
		final Ranking ranking = new Ranking();
		ranking.fromJSON(new JSONObject().put("rank", 0).put("total", 3));
		final Ranking copy = new Ranking();
		copy.fromJSON(ranking.toJSON());
		// A rank of 0 reads back as no rank, while the total of 3 is kept.
		assertNull(copy.getRank());
		assertEquals(Integer.valueOf(3), copy.getTotal());
	}

	/**
	 * Builds a score from JSON with the given result and mode; the local id is what the tests
	 * identify scores by.
	 */
	private static Score score(final String localId, final double result, final int mode) throws Exception {
		final Score score = new Score(new JSONObject().put("result", result).put("mode", mode));
		score.setLocalId(localId);
		return score;
	}

	private static List<String> ids(final List<Score> scores) {
		final List<String> ids = new ArrayList<String>();
		for (final Score score : scores) {
			ids.add(score.getLocalId());
		}
		return ids;
	}

	/** The results, sorted: the older store lists in no order. */
	private static List<Double> results(final List<Score> scores) {
		final List<Double> results = new ArrayList<Double>();
		for (final Score score : scores) {
			results.add(score.getResult());
		}
		Collections.sort(results);
		return results;
	}
}
