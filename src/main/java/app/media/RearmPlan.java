/*
 * Immutable value holding a reason string and three flags. Equality, hashing and the printed
 * "Plan(...)" form all use every field, so two plans with the same reason and flags compare equal
 * and hash alike.
 */
package app.media;

public final class RearmPlan {
    public final String reason;
    public final boolean alwaysRearm;
    public final boolean updateCheckSoon;
    public final boolean packageUpdated;

    public RearmPlan(String reason, boolean alwaysRearm, boolean updateCheckSoon, boolean packageUpdated) {
        this.reason = reason;
        this.alwaysRearm = alwaysRearm;
        this.updateCheckSoon = updateCheckSoon;
        this.packageUpdated = packageUpdated;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RearmPlan)) return false;
        RearmPlan other = (RearmPlan) obj;
        // reason must not be null, because equals and hashCode call methods on it directly.
        if (!this.reason.equals(other.reason)) return false;
        if (this.alwaysRearm != other.alwaysRearm) return false;
        if (this.updateCheckSoon != other.updateCheckSoon) return false;
        if (this.packageUpdated != other.packageUpdated) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the four fields in declaration order with the usual multiplier of 31, matching
        // the fields compared in equals.
        int result = reason.hashCode();
        result = result * 31 + Boolean.hashCode(alwaysRearm);
        result = result * 31 + Boolean.hashCode(updateCheckSoon);
        result = result * 31 + Boolean.hashCode(packageUpdated);
        return result;
    }

    @Override
    public final String toString() {
        return "Plan(reason=" + reason + ", alwaysRearm=" + alwaysRearm + ", updateCheckSoon=" + updateCheckSoon + ", packageUpdated=" + packageUpdated + ")";
    }
}
