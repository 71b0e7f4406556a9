/*
 * Pairs a nugget with its author and a refresh time. Its identity comes from the nugget's key
 * alone, so two entries for the same key match in sets and maps even when author or refreshedAt
 * differ.
 */
package com.renrirel.knownuggetssdk.modelClasses;

public class NuggetData {
    private Nugget nugget;
    private User author;
    /**
     * Zero until setRefreshedAt is called.
     */
    private long refreshedAt = 0;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NuggetData) {
            return ((NuggetData) obj).getNugget().getKey().equals(getNugget().getKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: based only on the nugget key.
        if (getNugget() == null || getNugget().getKey() == null) {
            return 0;
        }
        return getNugget().getKey().hashCode();
    }

    public User getAuthor() {
        return author;
    }

    public Nugget getNugget() {
        return nugget;
    }

    public long getRefreshedAt() {
        return refreshedAt;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public void setNugget(Nugget nugget) {
        this.nugget = nugget;
    }

    public void setRefreshedAt(long refreshedAt) {
        this.refreshedAt = refreshedAt;
    }
}
