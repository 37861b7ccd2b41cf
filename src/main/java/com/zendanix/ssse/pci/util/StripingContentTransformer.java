package com.zendanix.ssse.pci.util;

/**
 * Applies the inner transformer only to the pieces the matcher factory finds inside the content it is given; the
 * rest of that content is kept.
 */
public class StripingContentTransformer implements Transformer {

    private final CustomizableMasker inner;

    public StripingContentTransformer(MatcherFactory matcherFactory, Transformer transformer) {
        // No precondition, so every content is searched. Content with no changed piece comes back
        // as the same instance.
        this.inner = new CustomizableMasker(null, transformer, matcherFactory);
    }

    @Override
    public String transform(String content) {
        return inner.mask(content);
    }
}
