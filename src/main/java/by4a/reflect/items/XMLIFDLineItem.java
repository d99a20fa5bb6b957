/*
 * Intent-filter data line. Clicking it toggles the launcher intent's data Uri and MIME type to
 * values built from this line. The fields this line lacks are filled from the intent's current
 * data when the filter matches it, else from the filter's first entries, else from fixed words. A
 * scheme-specific part is used first, then a path; lines that have neither do not change the
 * intent.
 */
package by4a.reflect.items;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import by4a.reflect.Reflect;

public class XMLIFDLineItem extends XmlIFLineItem {
    /**
     * Index order of parts: 0 MIME type, 1 scheme, 2 host, 3 port, 4 path, 7 ssp; the others are
     * named here but not read below.
     */
    public static final String[] PART_NAMES = { "mimeType", "scheme", "host", "port", "path", "pathPrefix", "pathPattern", "ssp", "sspPrefix", "sspPattern" };

    private final String[] parts;
    private final IntentFilter filter;

    public XMLIFDLineItem(final Reflect ctx, final ActLaunchItem launcher,
        final String[] parts, final IntentFilter filter,
        final CharSequence display) {
        super(ctx, launcher, display);
        this.parts = parts;
        this.filter = filter;
    }

    @Override protected void updateIntent(final Intent i) {
        // An ssp line builds an opaque Uri such as "tel:123" from the chosen scheme and the part.
        if (parts[7] != null)
            setOrResetDataAndType(i, Uri.fromParts(selectedOrArbitraryScheme(i),
                    parts[7], null), selectedOrArbitraryMime(i));
        else if (parts[4] != null) {
            final String au = selectedOrArbitraryAuthority(i);

            if (au != null)
                setOrResetDataAndType(i, new Uri.Builder()
                    .scheme(selectedOrArbitraryScheme(i))
                    .authority(au)
                    .path(parts[4])
                    .build(), selectedOrArbitraryMime(i));
        } else if ((parts[1] != null || parts[2] != null || parts[3] != null || parts[0] != null) && filter.countDataPaths() == 0 && countSsps() == 0)
            // Data lines without path or ssp leave the intent unchanged
            return;
    }

    /**
     * Scheme-specific parts only exist from KitKat on, so older systems count zero.
     */
    private int countSsps() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
            filter.countDataSchemeSpecificParts() : 0;
    }

    /**
     * Clicking a line whose Uri and type already match the intent clears both, so a second click
     * undoes the first.
     */
    private void setOrResetDataAndType(final Intent i, final Uri u,
        final String mt) {
        final Uri iu = i.getData();
        final String imt = i.getType();

        if (u.equals(iu) && (mt == null ? imt == null : mt.equals(imt)))
            i.setDataAndType(null, null);
        else
            i.setDataAndType(u, mt);
    }

    /**
     * The intent's own scheme is kept when the filter accepts it, so a click changes as little as
     * possible.
     */
    private String selectedOrArbitraryScheme(final Intent i) {
        if (parts[1] != null)
            return parts[1];

        final Uri u = i.getData();

        if (u != null && u.isAbsolute()) {
            final String s = u.getScheme();

            if (filter.hasDataScheme(s))
                return s;
        }

        // Falls back to the filter's first scheme, or the literal "scheme" when it has none.
        return filter.countDataSchemes() > 0 ? filter.getDataScheme(0) :
            "scheme";
    }

    private String selectedOrArbitraryAuthority(final Intent i) {
        final String h = parts[2];

        // A null host also takes this path, reusing a matching intent authority or the first
        // non-wildcard filter host.
        if (h == null || h.startsWith("*")) { // wildcard hosts are not used as they are
            final Uri u = i.getData();

            if (u != null && u.isAbsolute() && u.isHierarchical() &&
                filter.matchDataAuthority(u) != IntentFilter.NO_MATCH_DATA)
                return u.getAuthority();

            final int c = filter.countDataAuthorities();

            for (int n = 0; n < c; ++n) {
                final IntentFilter.AuthorityEntry e = filter.getDataAuthority(n);
                final String fh = e.getHost();

                if (fh != null && !fh.startsWith("*")) {
                    final int p = e.getPort();

                    // A negative port means none, so host "a.b" with port 80 gives "a.b:80" and
                    // with port -1 just "a.b".
                    return p < 0 ? fh : (fh + ':' + p);
                }
            }

            // Reached when every filter host is null or a wildcard.
            return "host";
        }

        // The line's own host is used, with its port when given.
        return parts[3] != null ? (h + ':' + parts[3]) : h;
    }

    /**
     * Without a MIME type on this line the filter's first type is used, or none.
     */
    private String selectedOrArbitraryMime(final Intent i) {
        if (parts[0] != null)
            return parts[0];

        return filter.countDataTypes() > 0 ? filter.getDataType(0) : null;
    }
}
