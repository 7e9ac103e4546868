/* Stand-in for the Google Drive Android API's Filters: builds the filters that the local Drive stand-in applies to each item's metadata. */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableCollectionMetadataField;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

import java.util.Collection;

public class Filters {

    public static Filter and(final Filter filter, final Filter... additionalFilters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                if (!filter.matches(metadata)) {
                    return false;
                }
                for (Filter other : additionalFilters) {
                    if (!other.matches(metadata)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                T actual = metadata.get(field);
                return actual != null && actual.equals(value);
            }
        };
    }

    public static <T> Filter in(final SearchableCollectionMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                Collection<T> values = metadata.get(field);
                return values != null && values.contains(value);
            }
        };
    }

    public static Filter contains(final SearchableMetadataField<String> field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                String actual = metadata.get(field);
                return actual != null && actual.contains(value);
            }
        };
    }
}
