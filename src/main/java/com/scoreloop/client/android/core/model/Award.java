/*
 * Models one award as an immutable identity (its catalog and identifier), a counter range and a
 * reward, plus localized text and two bitmaps that package code fills in after construction
 * through the setters. Equality and hashing depend only on the catalog's key and the identifier.
 * Counter checks compare a value against the range's location (initial value) and end (achieving
 * value), so whether an award is reached is computed on demand rather than stored.
 */
package com.scoreloop.client.android.core.model;

import android.graphics.Bitmap;

import com.scoreloop.client.android.core.PublishedFor__1_1_0;
import com.scoreloop.client.android.core.PublishedFor__2_0_0;

/**
 * A single Award.
 */
public final class Award {
    /**
     * The catalog's key, not the catalog object, takes part in equals and hashCode. Two awards
     * from different catalog instances with the same key and identifier are therefore equal.
     */
    public interface AwardCatalog {
        public Award getAwardWithIdentifier(String identifier);

        public String getKey();
    }

    private Bitmap achievedImage = null;

    private final AwardCatalog catalog;

    private final Range counterRange;

    private final String identifier;

    /**
     * Starts as an empty string so the getter returns non-null text until setLocalizedDescription
     * runs.
     */
    private String localizedDescription = "";

    private String localizedTitle = "";

    private final Money rewardMoney;

    private Bitmap unachievedImage = null;

    // The trailing byte is ignored; this simply delegates to the main constructor.
    Award(final AwardCatalog catalog, final String identifier, final Range counterRange, final int rank, final Money rewardMoney, final byte unused) {
        this(catalog, identifier, counterRange, rank, rewardMoney);
    }

    Award(final AwardCatalog catalog, final String identifier, final Range counterRange, final int rank, final Money rewardMoney) {
        // Any null reference or a negative rank throws an IllegalArgumentException with no
        // message. Because catalog and identifier are checked here, equals and hashCode can
        // dereference them without null checks.
        if (catalog == null || identifier == null || counterRange == null || rank < 0 || rewardMoney == null) {
            throw new IllegalArgumentException();
        }

        this.catalog = catalog;
        this.identifier = identifier;
        this.counterRange = counterRange;
        this.rewardMoney = rewardMoney;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Award other = (Award) obj;
        if (!this.catalog.getKey().equals(other.catalog.getKey())) {
            return false;
        }
        if (!this.identifier.equals(other.identifier)) {
            return false;
        }
        return true;
    }

    @PublishedFor__1_1_0
    public final Bitmap getAchievedImage() {
        return this.achievedImage;
    }

    @PublishedFor__1_1_0
    public final int getAchievingValue() {
        return this.counterRange.getEnd();
    }

    public final AwardCatalog getCatalog() {
        return this.catalog;
    }

    @PublishedFor__1_1_0
    public final Range getCounterRange() {
        return this.counterRange;
    }

    @PublishedFor__2_0_0
    public final String getIdentifier() {
        return this.identifier;
    }

    @PublishedFor__1_1_0
    public final int getInitialValue() {
        return this.counterRange.getLocation();
    }

    @PublishedFor__1_1_0
    public final String getLocalizedDescription() {
        return this.localizedDescription;
    }

    @PublishedFor__1_1_0
    public final String getLocalizedTitle() {
        return this.localizedTitle;
    }

    @PublishedFor__1_1_0
    public final Money getRewardMoney() {
        return this.rewardMoney;
    }

    @PublishedFor__1_1_0
    public final Bitmap getUnachievedImage() {
        return this.unachievedImage;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // This mixes the same two values equals compares, so equal awards get equal hashes. With a
        // key hash k and an identifier hash i, the result is (31 + k) * 31 + i.
        result = prime * result + this.catalog.getKey().hashCode();
        result = prime * result + this.identifier.hashCode();
        return result;
    }

    @PublishedFor__1_1_0
    public final boolean isAchievedByValue(final int value) {
        // There is no upper bound on the value. For a range with location 0 and end 10, a value of
        // 12 counts as achieved here even though isValidCounterValue rejects it.
        return value >= getAchievingValue();
    }

    @PublishedFor__1_1_0
    public final boolean isValidCounterValue(final int value) {
        // Both ends are inclusive. For a range with location 0 and end 10, the values 0 and 10
        // pass, while -1 and 11 fail.
        return getInitialValue() <= value && value <= getAchievingValue();
    }

    /**
     * The setters are package-private, so the image and text fields can change after construction
     * only from within this package.
     */
    final void setAchievedImage(final Bitmap image) {
        this.achievedImage = image;
    }

    final void setLocalizedDescription(final String localizedDescription) {
        this.localizedDescription = localizedDescription;
    }

    final void setLocalizedTitle(final String localizedTitle) {
        this.localizedTitle = localizedTitle;
    }

    final void setUnachievedImage(final Bitmap image) {
        this.unachievedImage = image;
    }

    @Override
    public final String toString() {
        return "Award [id=" + getIdentifier() + "]";
    }
}
