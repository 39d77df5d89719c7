package app.common;

/**
 * Theme attribute ids used by the shared code; colorPrimary is appcompat's attribute.
 */
public final class AttrIds {
    public static final int colorPrimary = androidx.appcompat.R.attr.colorPrimary;

    private AttrIds() {
    }
}
