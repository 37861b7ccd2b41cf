/*
 * Holds a mutable index range of a string, with both ends inclusive, and tests whether a match
 * lies wholly inside it. Scopes sort by their first index.
 */
package com.zendanix.ssse.pci.internal;

public class ExclusionScope implements Comparable<ExclusionScope> {

    private int firstIndexInScope;
    private int lastIndexInScope;

    public ExclusionScope(int firstIndexInScope, int lastIndexInScope) {
        this.firstIndexInScope = firstIndexInScope;
        this.lastIndexInScope = lastIndexInScope;
    }

    public int getFirstIndexInScope() {
        return this.firstIndexInScope;
    }

    public void setFirstIndexInScope(int firstIndexInScope) {
        this.firstIndexInScope = firstIndexInScope;
    }

    public int getLastIndexInScope() {
        return this.lastIndexInScope;
    }

    public void setLastIndexInScope(int lastIndexInScope) {
        this.lastIndexInScope = lastIndexInScope;
    }

    @Override
    public int compareTo(ExclusionScope exclusionScope) {
        // Only the start decides order. Two scopes with the same start and different ends compare
        // as 0, even though equals returns false for them.
        return Integer.compare(this.firstIndexInScope, exclusionScope.firstIndexInScope);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ExclusionScope)) {
            return false;
        } else {
            ExclusionScope exclusionScope = (ExclusionScope) object;
            return exclusionScope.getFirstIndexInScope() == getFirstIndexInScope() && exclusionScope.getLastIndexInScope() == getLastIndexInScope();
        }
    }

    /**
     * endIndex is exclusive and lastIndexInScope inclusive. For scope 10..20, a match 12 to 21 is
     * in scope, but 12 to 22 is not.
     */
    public boolean isMatchInScope(int startIndex, int endIndex) {
        return (getFirstIndexInScope() <= startIndex && endIndex - 1 <= getLastIndexInScope());
    }
}
