/*
 * Checks that a client started from the formats variant installs score and money formats from its
 * properties, and how ScoreComparator orders scores.
 */
package com.scoreloop.client.android.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.scoreloop.client.android.core.ServerTestCase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class FormattersTest extends ServerTestCase {

	@Test
	public void clientInstallsTheFormatsOfItsProperties() throws Exception {
		new Client(variant("formats"), null, null, this);
		final Score named = new Score(new JSONObject("{\"result\": 219.6, \"minor_result\": 3.5, \"level\": 1, \"mode\": 0}"));
		// 219.6 rounds to 220 points, and level 1 and mode 0 are named in the properties, so their
		// words replace the numbers.
		assertEquals("220 pts for Level Hills Mode Sprint", ScoreFormatter.format(named));
		final Locale locale = Locale.getDefault();
		// Under the German locale the laps still keep a dot as decimal sign; finally restores the
		// old default for the other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			// 219.6 seconds shows as 0:03:39: 180 for the 3 minutes plus 39, with the .6 dropped.
			assertEquals("0:03:39 (3.5 laps) 100%", ScoreFormatter.format(named, ScoreFormatter.ScoreFormatKey.ScoresOnlyFormat));
		} finally {
			Locale.setDefault(locale);
		}
		final Score numbered = new Score(new JSONObject("{\"result\": 3725, \"minor_result\": 0, \"level\": 2, \"mode\": 1}"));
		assertEquals("3725 pts for Level 2 Mode 1", ScoreFormatter.format(numbered));
		// 3725 seconds is 3600 for the hour plus 120 for the minutes plus 5, giving 1:02:05.
		assertEquals("1:02:05 (0.0 laps) 100%", ScoreFormatter.format(numbered, ScoreFormatter.ScoreFormatKey.ScoresOnlyFormat));
		assertEquals("Mode 1", ScoreFormatter.format(numbered, ScoreFormatter.ScoreFormatKey.ModeOnlyFormat));
		assertEquals("Level 2 Mode 1", ScoreFormatter.format(numbered, ScoreFormatter.ScoreFormatKey.LevelAndModeFormat));
		assertEquals("3725 pts for Mode 1", ScoreFormatter.format(numbered, ScoreFormatter.ScoreFormatKey.NoLevelFormat));
		final ScoreFormatter times = new ScoreFormatter("ResultTimeConversion=\"%0m:%0s.%0q\"; ScoresOnlyFormat=\"%T (%.1q)\"");
		// %0 pads to two digits: 65.07 gives minute 01, second 05 and hundredths 07, and the
		// missing minor_result shows as 0.0.
		assertEquals("01:05.07 (0.0)", times.formatScore(new Score(new JSONObject("{\"result\": 65.07}")), ScoreFormatter.ScoreFormatKey.ScoresOnlyFormat));

		// Amounts are in hundredths: 100 CNS is 1.0, named in the singular, and 250 is 2.5 Coins.
		assertEquals("1.0 Coin", MoneyFormatter.format(new Money("CNS", new BigDecimal(100))));
		assertEquals("2.5 Coins", MoneyFormatter.format(new Money("CNS", new BigDecimal(250))));
		assertTrue(MoneyFormatter.format(new Money("EUR", new BigDecimal(199))).contains("1.99"));
		assertEquals("Coins", Money.getApplicationCurrencySymbol());
	}

	@Test
	public void scoreComparatorOrdersByResultThenMinorResultThenSubmitted() throws Exception {
		final Score submitted = new Score(new JSONObject("{\"id\": \"s\", \"result\": 29.75, \"minor_result\": 1}"));
		final Score local = new Score(new JSONObject("{\"result\": 29.75, \"minor_result\": 1}"));
		final Score slow = new Score(new JSONObject("{\"result\": 30, \"minor_result\": 0.9}"));
		final Score fast = new Score(new JSONObject("{\"result\": 30, \"minor_result\": 0.2}"));
		final List<Score> scores = new ArrayList<Score>(Arrays.asList(submitted, slow, local, fast));
		// With these flags a higher result sorts first (30 before 29.75), then a lower minor
		// result (0.2 before 0.9), and on a full tie the score without an id comes before the one
		// with an id.
		Collections.sort(scores, new ScoreComparator(false, true));
		assertEquals(Arrays.asList(fast, slow, local, submitted), scores);
	}
}
