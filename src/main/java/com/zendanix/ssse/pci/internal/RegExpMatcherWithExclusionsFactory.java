/*
 * Builds exclusion-aware matchers for one content string. Each exclusion factory's matcher is
 * first run over the content until it finds nothing more. Every non-empty hit becomes an
 * ExclusionScope, and the collected scopes go with the main pattern into a new
 * RegExpMatcherWithExclusions. A new scope list is built on every createMatcher call.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.util.Matcher;
import com.zendanix.ssse.pci.util.MatcherFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

public class RegExpMatcherWithExclusionsFactory implements MatcherFactory {

	private List<? extends MatcherFactory> exclusionPatterns;
	private int replaceGroup = 0;
	private Pattern pattern;

	public RegExpMatcherWithExclusionsFactory(Pattern pattern, int replaceGroup,
                                              List<? extends MatcherFactory> exclusionPatterns) {
		Validate.notNull(pattern, "pattern must not be null");
		Validate.isTrue(replaceGroup >= 0, "replaceGroup must be >= 0");
		Validate.notNull(exclusionPatterns, "exclusionPatterns must not be null");
		Validate.noNullElements(exclusionPatterns,
				"exclusionPatterns must not contain null elements");
		
		this.pattern = pattern;
		this.replaceGroup = replaceGroup;
		this.exclusionPatterns = exclusionPatterns;
		
	}

	@Override
	public Matcher createMatcher(String content) {
		List<ExclusionScope> exclusions = new ArrayList<>(exclusionPatterns.size());

		for (MatcherFactory matcherFactory : exclusionPatterns) {
			Matcher matcher = matcherFactory.createMatcher(content);

			while (matcher.find()) {
				int exclusionFirstIndex = matcher.start();
				// ExclusionScope takes an inclusive last index, so end() is reduced by one: a hit
				// with start 5 and end() 10 yields scope (5, 9).
				int exclusionLastIndex = matcher.end() - 1; 

				// A zero-length hit, for example start 3 and end 3, gives last index 2 and is
				// dropped here.
				if (exclusionFirstIndex <= exclusionLastIndex) { 
					ExclusionScope scope = new ExclusionScope(exclusionFirstIndex, exclusionLastIndex);

					exclusions.add(scope);
				}
			}
		}

		return new RegExpMatcherWithExclusions(pattern, replaceGroup, exclusions, content);
	}

}
