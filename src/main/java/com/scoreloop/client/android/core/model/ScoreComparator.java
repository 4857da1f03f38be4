package com.scoreloop.client.android.core.model;

import com.scoreloop.client.android.core.PublishedFor__2_3_0;

import java.util.Comparator;

/**
 * Orders scores by result, then by minor result, and last puts scores without an identifier before
 * those with one.
 */
public class ScoreComparator implements Comparator<Score> {

  private boolean ascendingResult;
  private boolean ascendingMinorResult;

  /**
   * Constructs a {@link ScoreComparator ScoreComparator} object.<br/>
   * Note that for each of the parameters an ascending or descending order can be passed.
   * 
   * @param ascendingResult whether results are ordered ascending
   * @param ascendingMinorResult whether minor results are ordered ascending
   */
  @PublishedFor__2_3_0
  public ScoreComparator(boolean ascendingResult, boolean ascendingMinorResult) {
    this.ascendingResult = ascendingResult;
    this.ascendingMinorResult = ascendingMinorResult;
  }

  @Override
  public int compare(Score s1, Score s2) {
    double resultDifference = s1.getResult() - s2.getResult();
    double minorResultDifference = 0;

    // If either minor result is null, minor results are ignored and minorResultDifference stays 0.
    if (s1.getMinorResult() != null && s2.getMinorResult() != null) {
      minorResultDifference = s1.getMinorResult() - s2.getMinorResult();
    }

    if (resultDifference != 0) {
      return (int) Math.signum(ascendingResult ? resultDifference : -resultDifference);
    }

    if (minorResultDifference != 0) {
      return (int) Math.signum(ascendingMinorResult ? minorResultDifference : -minorResultDifference);
    }

    Integer identifierRank1 = identifierRank(s1);
    Integer identifierRank2 = identifierRank(s2);

    // Rank 0 for no identifier and 1 for an identifier, so unsubmitted scores sort first among
    // ties.
    return identifierRank1.compareTo(identifierRank2);
  }

  private Integer identifierRank(Score s) {
    return (s.getIdentifier() != null) ? 1 : 0;
  }
}
