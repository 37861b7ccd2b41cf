/*
 * Loads Masker service providers once through ServiceLoader at class initialization. Callers then
 * get a copy of that list, or the first entry of a requested type.
 */
package com.zendanix.ssse.pci.internal;

import com.zendanix.ssse.pci.api.Masker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.apache.commons.lang3.Validate;

public class MaskerLoader {

    private static final Collection<Masker> MASKERS;
    static {
        final Iterator<Masker> iterator = ServiceLoader.load(Masker.class).iterator();
        if (!iterator.hasNext()) {
            // With no provider registered, class initialization fails, so using MaskerLoader
            // raises an error instead of yielding an empty list.
            throw new IllegalStateException("No masker service available");
        }
        MASKERS = new ArrayList<>();
        while (iterator.hasNext()) {
            final Masker masker = iterator.next();
            MASKERS.add(masker);
        }
    }

    /**
     * Each call returns a new ArrayList that callers may change. The Masker instances in it are
     * still shared.
     */
    public static Collection<? extends Masker> getMaskers() {
        // return a new collection to avoid altering the list
        return new ArrayList<Masker>(MASKERS);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Masker> T getMasker(Class<T> maskerClass) {
        Validate.notNull(maskerClass, "maskerClass must not be null");
        final Iterator<? extends Masker> iterator = getMaskers().iterator();
        if (!iterator.hasNext()) {
            throw new IllegalStateException("No masker service available");
        }
        while (iterator.hasNext()) {
            final Masker masker = iterator.next();
            // The first masker in loading order whose class is maskerClass or a subtype wins. If
            // none qualifies, the method returns null.
            if (maskerClass.isAssignableFrom(masker.getClass())) {
                return (T) masker;
            }
        }
        return null;
    }

}
