/* Stand-in for the Google Drive Android API's MetadataBuffer: the items a query found. */
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return Collections.unmodifiableList(items).iterator();
    }
}
