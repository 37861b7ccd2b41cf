/*
 * Filters regular-expression matches against excluded text ranges: find keeps asking the parent
 * matcher for its next match and returns true only for one that lies in no exclusion scope. After
 * that, start, end and the parent's other accessors describe that accepted match.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.RegExpMatcher;

import java.util.List;
import java.util.regex.Pattern;

public class RegExpMatcherWithExclusions extends RegExpMatcher {
	private final List<ExclusionScope> exclusions;

	public RegExpMatcherWithExclusions(String pattern, int replaceGroup,
                                       List<ExclusionScope> exclusions, String content) {
		this(Pattern.compile(pattern), replaceGroup, exclusions, content);
	}

	public RegExpMatcherWithExclusions(Pattern pattern, int replaceGroup,
                                       List<ExclusionScope> exclusions, String content) {
		super(pattern, replaceGroup, content);
		this.exclusions = exclusions;
	}

	@Override
	public boolean find() {
		while (super.find()) {
			if (!isMatchExcluded(start(), end())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true at the first scope that claims the range. A null or empty list excludes
	 * nothing.
	 */
	private boolean isMatchExcluded(int startIndex, int endIndex) {
		if (getExclusions() != null && !getExclusions().isEmpty()) {
			for (ExclusionScope scope : getExclusions()) {
				if (scope.isMatchInScope(startIndex, endIndex)) {
					return true;
				}
			}

		} else {
			return false;
		}

		return false;
	}

	public List<ExclusionScope> getExclusions() {
		return exclusions;
	}
}
